// Stand-in for the ad SDK's native ad (an ad service that cannot be had here). The stand-in
// NativeAdManager never produces one.
package com.torsavia.cast.xcast.ad;

import android.view.View;

public interface NativeAd {
    View getAdView();
}
