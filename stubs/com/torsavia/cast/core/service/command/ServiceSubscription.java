// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// ServiceSubscription: the handle a subscribe call returns (the app keeps it and never unsubscribes).
package com.torsavia.cast.core.service.command;

public class ServiceSubscription<T> {
}
