/*
 * attach() registers a global layout listener on the activity's decor view. On every layout pass,
 * the listener compares the bottom of the visible display frame with the root height and reports
 * changes of the visible flag. detach() unregisters the listener. visible starts false, so the
 * first report happens only once the keyboard is judged shown.
 */
package com.torsavia.cast.xcast.view;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells its listener when the soft keyboard of the activity's window shows or hides, judged by
 * how much of the window's root view the keyboard covers. Only changes are reported.
 */
public class KeyboardVisibilityWatcher {

    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    private Listener listener;
    private View rootView;
    private boolean visible;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Once detach has cleared rootView, a callback that still arrives returns without
            // doing anything.
            if (rootView == null) {
                return;
            }
            Rect frame = new Rect();
            rootView.getWindowVisibleDisplayFrame(frame);
            int height = rootView.getRootView().getHeight();
            // Example: with a root 2000px high and a frame bottom at 1200, the gap of 800 exceeds
            // 300, so the keyboard counts as shown. A 120px navigation bar stays under the 15%
            // threshold. A height of 0 (before layout) never counts as shown.
            boolean shown = height > 0 && height - frame.bottom > height * 0.15f;
            if (shown != visible) {
                visible = shown;
                if (listener != null) {
                    listener.onVisibilityChanged(shown);
                }
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void attach(Fragment fragment) {
        // A fragment with no activity yet registers nothing.
        if (fragment.getActivity() != null) {
            attach(fragment.getActivity());
        }
    }

    public void attach(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Unregisters the listener from the stored root view and clears it, so a second detach does
     * nothing.
     */
    public void detach(Fragment fragment) {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            rootView = null;
        }
    }
}
