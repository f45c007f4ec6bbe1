package com.torsavia.cast.xcast.iab;

import android.os.Binder;

/**
 * The binder BillingService hands to the screens that bind it.
 */
public class BillingBinder extends Binder {
    private final BillingService service;

    public BillingBinder(BillingService service) {
        this.service = service;
    }

    public BillingService getService() {
        return service;
    }
}
