// Own code with a stand-in part. Premium: the app's own logic, the flag BillingService writes.
// Ads: a stand-in for the ad SDK's manager (an ad service that cannot be had here); ads are off.
package com.torsavia.cast.xcast;

import android.content.Context;

import unnamed.Prefs;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public static boolean isPremium() {
        return Prefs.getBoolean("iab_state_web_cast", false);
    }

    /**
     * Premium users are ad-free.
     */
    public static boolean isAdFree() {
        return isPremium();
    }

    public void init(Context context) {
    }

    public boolean isAdEnabled() {
        return false;
    }
}
