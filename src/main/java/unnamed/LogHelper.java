/*
 * Small UI feedback helpers: short toasts, debug log lines under one tag, and long snackbars.
 */
package unnamed;

import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torsavia.cast.xcast.MyApplication;

public class LogHelper {
    private static final String TAG = "XCast";

    public static void showToast(int resId) {
        // The application context lets a toast appear without an activity.
        Toast.makeText(MyApplication.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void showSnackbar(View view, int messageRes, String action, View.OnClickListener listener) {
        // A long snackbar whose single action runs the listener.
        Snackbar.make(view, messageRes, Snackbar.LENGTH_LONG).setAction(action, listener).show();
    }
}
