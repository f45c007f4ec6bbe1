// Stand-in for the ad SDK's view utility (an ad SDK that cannot be had here): detaches a view from
// its parent; a null view or one without a parent is left alone.
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;

public class Views {
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
