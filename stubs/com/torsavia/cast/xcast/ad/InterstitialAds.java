// Stand-in for the ad SDK's interstitial ads of the main screen (an ad service that cannot be had
// here): loads no ad.
package com.torsavia.cast.xcast.ad;

public class InterstitialAds {
    private static final InterstitialAds INSTANCE = new InterstitialAds();

    public static InterstitialAds getInstance() {
        return INSTANCE;
    }

    public void preload() {
    }
}
