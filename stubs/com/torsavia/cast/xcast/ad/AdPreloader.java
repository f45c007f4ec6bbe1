// Stand-in for the ad SDK's ad preloader (an ad service that cannot be had here): loads no ad.
package com.torsavia.cast.xcast.ad;

public class AdPreloader {
    private static final AdPreloader INSTANCE = new AdPreloader();

    public static AdPreloader getInstance() {
        return INSTANCE;
    }

    public void preload() {
    }
}
