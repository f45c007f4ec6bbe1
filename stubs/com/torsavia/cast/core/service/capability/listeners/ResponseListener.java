// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// ResponseListener: the answer to one command, delivered on the main thread.
package com.torsavia.cast.core.service.capability.listeners;

import com.torsavia.cast.core.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
