/*
 * Provides an AlertDialog builder that applies the library's lib_v7_alert_dialog_theme style to
 * the dialogs it builds.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.rateus.lib.R;

public class ThemedAlertDialog extends AlertDialog {

    public static class ThemedBuilder extends AlertDialog.Builder {
        public ThemedBuilder(Context context) {
            super(context, R.style.lib_v7_alert_dialog_theme);
        }
    }

    protected ThemedAlertDialog() {
        super(null);
    }
}
