// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// DiscoveryManagerListener: devices found or lost, delivered on the main thread.
package com.torsavia.cast.core.discovery;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.service.command.ServiceCommandError;

public interface DiscoveryManagerListener {
    void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device);

    void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device);

    void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device);

    void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error);
}
