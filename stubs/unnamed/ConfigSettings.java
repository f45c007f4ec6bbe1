// Stand-in for the remote-config service's settings (a hosted remote config that cannot be had
// here): holds the developer-mode flag.
package unnamed;

public class ConfigSettings {
    final boolean developerMode;

    private ConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public static class Builder {
        private boolean developerMode;

        public Builder setDeveloperMode(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(developerMode);
        }
    }
}
