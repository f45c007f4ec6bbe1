// Stand-in for the ad SDK's ad-loaded callback (an ad service that cannot be had here). The
// stand-in ad managers never call it.
package com.torsavia.cast.xcast.ad;

public interface AdLoadListener<T> {
    void onAdLoaded(T ad);
}
