// Stand-in for the ad SDK's ad-entry image view (an ad service that cannot be had here): a plain
// ImageView; AdHelper hides it, since there is no ad behind it.
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FunnyAdEntryImageView extends ImageView {
    public FunnyAdEntryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
