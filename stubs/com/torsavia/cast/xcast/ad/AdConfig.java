// Stand-in for the ad SDK's configuration (an ad service that cannot be had here): ads are off.
package com.torsavia.cast.xcast.ad;

public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }
}
