package com.torsavia.cast.xcast;

/**
 * The premium products BillingService hands the billing client when it connects.
 */
public class ProductIds {
    private static final ProductIds INSTANCE = new ProductIds();

    public static ProductIds getInstance() {
        return INSTANCE;
    }
}
