package com.torsavia.cast.xcast.iab;

/**
 * Posted by BillingService on EventBus: type 1 = just bought, 2 = found owned at start.
 */
public class PurchaseEvent {
    public PurchaseEvent(int type) {
    }
}
