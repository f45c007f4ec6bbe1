// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// VolumeControl: a receiver's volume, 0..1. VolumeListener's value is a Float.
package com.torsavia.cast.core.service.capability;

import com.torsavia.cast.core.service.capability.listeners.ResponseListener;
import com.torsavia.cast.core.service.command.ServiceSubscription;

public interface VolumeControl {
    interface VolumeListener extends ResponseListener<Object> {
    }

    void setVolume(float volume, ResponseListener<Object> listener);

    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);
}
