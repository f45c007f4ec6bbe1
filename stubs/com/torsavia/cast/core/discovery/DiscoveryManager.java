// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// DiscoveryManager: instead of searching the network (it sends no discovery traffic), it reports
// the stand-in receivers on this machine: a "DLNA" one that takes SRT subtitles and a "Chromecast"
// one that takes WebVTT only. Null before init(Context). start() reports them to the listeners on
// the main thread; a listener added while started learns them too. getDevices() lists them.
package com.torsavia.cast.core.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsavia.cast.core.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscoveryManager {
    public enum PairingLevel {
        ON
    }

    private static DiscoveryManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new ArrayList<>();
    private final List<ConnectableDevice> devices = Arrays.asList(
            new ConnectableDevice("stand-in-dlna", "Stand-in DLNA receiver", "DLNA",
                    "MediaPlayer.Subtitle.SRT"),
            new ConnectableDevice("stand-in-chromecast", "Stand-in Chromecast receiver", "Chromecast",
                    "MediaPlayer.Subtitle.WebVTT"));
    private boolean started;

    /** Each init (once per app process) starts with fresh, unconnected receivers. */
    public static void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static DiscoveryManager getInstance() {
        return instance;
    }

    /** The stand-in receivers, the same objects the listeners get. */
    public List<ConnectableDevice> getDevices() {
        return devices;
    }

    public void registerDefaultDeviceTypes() {
    }

    public void setPairingLevel(PairingLevel level) {
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (started) {
                report(listener);
            }
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            for (DiscoveryManagerListener l : new ArrayList<>(listeners)) {
                report(l);
            }
        }
    }

    public void stop() {
        started = false;
    }

    private void report(final DiscoveryManagerListener listener) {
        main.post(() -> {
            for (ConnectableDevice device : devices) {
                if (listeners.contains(listener)) {
                    listener.onDeviceAdded(this, device);
                }
            }
        });
    }
}
