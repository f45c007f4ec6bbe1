// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// ServiceCommandError: the failure of a command or connection, with a message.
package com.torsavia.cast.core.service.command;

public class ServiceCommandError extends Error {
    public ServiceCommandError(String message) {
        super(message);
    }
}
