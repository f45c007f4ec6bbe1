/*
 * A GridLayoutManager that only forwards its constructor arguments and adds no behaviour of its
 * own.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
