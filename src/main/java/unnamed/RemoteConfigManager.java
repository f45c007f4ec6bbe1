/*
 * Wraps the remote-config client with local XML defaults and developer mode turned on. It fetches
 * with a 60-second cache window, activates fetched values on success before notifying the
 * callback, and reads boolean flags from the client.
 */
package unnamed;

import com.torsavia.cast.xcast.R;

/**
 * Wrapper around the remote config. Flags are read through
 * {@link #getFlag(String)}; defaults come from res/xml/remote_config.xml.
 */
public class RemoteConfigManager {

    private final long cacheSeconds;
    private final RemoteConfigClient config;

    public RemoteConfigManager() {
        cacheSeconds = 60L;
        config = RemoteConfigClient.getInstance();
        config.setDefaults(R.xml.remote_config);
        config.setConfigSettings(new ConfigSettings.Builder().setDeveloperMode(true).build());
    }

    public void fetchConfig(final FetchCallback callback) {
        config.fetch(cacheSeconds).addCompletionListener(new CompletionListener<Void>() {
            @Override
            public void onComplete(PendingTask<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values are activated before onSuccess runs, so getFlag inside the
                    // callback sees them. A null callback is allowed on both paths.
                    config.activateFetched();
                    if (callback != null) {
                        callback.onSuccess(RemoteConfigManager.this);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public boolean getFlag(String key) {
        return config.getBoolean(key);
    }

    public interface FetchCallback {

        void onSuccess(RemoteConfigManager manager);

        void onFailure();
    }
}
