// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// LaunchSession: one launched media item on a receiver; close() ends it.
package com.torsavia.cast.core.service.sessions;

import com.torsavia.cast.core.service.capability.listeners.ResponseListener;

public abstract class LaunchSession {
    public abstract void close(ResponseListener<Object> listener);
}
