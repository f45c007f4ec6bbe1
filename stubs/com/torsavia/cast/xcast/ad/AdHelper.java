// Stand-in for the ad SDK's ad-entry helper (an ad service that cannot be had here): there is no
// ad to enter, so a bound entry view is hidden and clicks show nothing.
package com.torsavia.cast.xcast.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdHelper {
    public static void bindEntry(FunnyAdEntryImageView view) {
        view.setVisibility(View.GONE);
    }

    public static void unbindEntry(FunnyAdEntryImageView view) {
    }

    public static void pauseEntry(FunnyAdEntryImageView view) {
    }

    public static void resumeEntry(FunnyAdEntryImageView view) {
    }

    public static void onEntryClick(Context context) {
    }

    public static void showEntryAd(Activity activity, boolean force, String placement) {
    }
}
