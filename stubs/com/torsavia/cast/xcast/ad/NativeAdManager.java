// Stand-in for the ad SDK's native-ad manager (an ad service that cannot be had here): loads no
// ad, has none cached and never calls its listeners.
package com.torsavia.cast.xcast.ad;

public class NativeAdManager {
    private static final NativeAdManager INSTANCE = new NativeAdManager();

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public void preload() {
    }

    public void addListener(AdLoadListener<NativeAd> listener) {
    }

    public void removeListener(AdLoadListener<NativeAd> listener) {
    }

    public NativeAd getCachedAd() {
        return null;
    }

    public void onAdShown(NativeAd ad) {
    }
}
