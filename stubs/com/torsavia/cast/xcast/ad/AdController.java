// Stand-in for the ad SDK's start-up controller (an ad service that cannot be had here): sets up
// nothing.
package com.torsavia.cast.xcast.ad;

import android.content.Context;

public class AdController {
    private static final AdController INSTANCE = new AdController();

    public static AdController getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
