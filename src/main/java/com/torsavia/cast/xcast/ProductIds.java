package com.torsavia.cast.xcast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The premium products BillingService asks the billing client about: lifetime, month and year.
 */
public class ProductIds {
    private static final ProductIds INSTANCE = new ProductIds();

    private final List<String> ids = Collections.unmodifiableList(Arrays.asList(
            "castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime",
            "castwebbrowsertotv.castwebvideo.webvideocaster.premium.month",
            "castwebbrowsertotv.castwebvideo.webvideocaster.premium.year"));

    public static ProductIds getInstance() {
        return INSTANCE;
    }

    public List<String> getIds() {
        return ids;
    }
}
