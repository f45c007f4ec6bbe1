// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// ConnectableDevice: one stand-in receiver. connect() answers onDeviceReady at once; once a test
// has made it a TV that asks its user (setAccepts), connect() first reports
// onPairingRequired(FIRST_SCREEN), then the user's answer: onDeviceReady, onConnectionFailed, or
// nothing. disconnect() answers onDeviceDisconnected. All reach its listeners on the main thread. Its MediaPlayer, MediaControl and
// VolumeControl are one StandInReceiver (getCapability), which tests can read.
package com.torsavia.cast.core.device;

import android.os.Handler;
import android.os.Looper;

import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectableDevice {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ConnectableDeviceListener> listeners = new ArrayList<>();
    private final String id;
    private final String friendlyName;
    private final String serviceName;
    private final List<String> capabilities;
    private final StandInReceiver receiver = new StandInReceiver();
    private boolean connected;
    private Boolean accepts = true;
    private boolean asksUser;

    public ConnectableDevice(String id, String friendlyName, String serviceName, String... capabilities) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.serviceName = serviceName;
        this.capabilities = Arrays.asList(capabilities);
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getConnectedServiceNames() {
        return serviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public <T> T getCapability(Class<T> type) {
        return type.isInstance(receiver) ? type.cast(receiver) : null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /** What the TV's user answers a connection: accept, deny, or null for a TV that never answers. */
    public void setAccepts(Boolean accepts) {
        this.accepts = accepts;
        asksUser = true;
    }

    public void connect() {
        if (asksUser)
            main.post(() -> {
                for (ConnectableDeviceListener l : new ArrayList<>(listeners))
                    l.onPairingRequired(this, null, DeviceService.PairingType.FIRST_SCREEN);
            });
        if (accepts == null)
            return;
        main.post(() -> {
            connected = accepts;
            for (ConnectableDeviceListener l : new ArrayList<>(listeners)) {
                if (accepts)
                    l.onDeviceReady(this);
                else
                    l.onConnectionFailed(this, new ServiceCommandError("The TV's user denied access"));
            }
        });
    }

    public void disconnect() {
        connected = false;
        main.post(() -> {
            for (ConnectableDeviceListener l : new ArrayList<>(listeners)) {
                l.onDeviceDisconnected(this);
            }
        });
    }
}
