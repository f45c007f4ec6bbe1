package unnamed;

import com.torsavia.cast.core.device.ConnectableDevice;

/**
 * Told by the host activity when a cast device becomes ready or goes away.
 */
public interface CastListener {
    void onDeviceConnected(ConnectableDevice device);

    void onDeviceDisconnected(ConnectableDevice device);
}
