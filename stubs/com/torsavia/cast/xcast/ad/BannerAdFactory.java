// Stand-in for the ad SDK's banner factory (an ad service that cannot be had here): makes no
// banner, so the container stays empty.
package com.torsavia.cast.xcast.ad;

import android.view.ViewGroup;

public class BannerAdFactory {
    public static com.cc.promote.a createBanner(ViewGroup container) {
        return null;
    }
}
