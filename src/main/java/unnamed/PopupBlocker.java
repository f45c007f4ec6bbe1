/*
 * Holds the popup-blocking switch as an eagerly created singleton; it is read from preferences at
 * startup, defaulting to on, and written back whenever it is set.
 */
package unnamed;

public class PopupBlocker {

    private static PopupBlocker instance = new PopupBlocker();
    private boolean enabled;

    private PopupBlocker() {
        enabled = Prefs.getBoolean("fjdfdlf", true);
    }

    public static PopupBlocker getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
        Prefs.putBoolean("fjdfdlf", flag);
    }
}
