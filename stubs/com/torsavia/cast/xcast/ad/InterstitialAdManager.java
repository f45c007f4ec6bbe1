// Stand-in for the ad SDK's interstitial-ad manager of the playback screen (an ad service that
// cannot be had here): loads no ad and holds nothing to release.
package com.torsavia.cast.xcast.ad;

public class InterstitialAdManager {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void load() {
    }

    public void release() {
    }
}
