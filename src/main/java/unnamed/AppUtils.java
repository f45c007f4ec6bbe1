/*
 * Static helpers for the app's screens: they format playback times, read the package's version
 * name, start share and feedback-mail intents, show or hide the soft keyboard, tint text fields
 * and buttons with theme colours, and turn a stored language index into a Locale. The methods
 * share no state. Those without a Context argument read the process-wide one from MyApplication.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import java.util.Locale;

/**
 * Small app helpers: times, version, sharing, the keyboard, feedback mail and the chosen locale.
 */
public class AppUtils {
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long ms) {
        // Negative input counts as zero and the rest of a second is dropped, e.g. 3725999 ms gives
        // 3725 s, so 1 hour and "1:02:05".
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        // Under an hour the minutes stand alone, e.g. 125000 ms gives 125 s and "2:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getVersionName() {
        Context context = MyApplication.getAppContext();
        try {
            // The version name of this app's own installed package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup yields "" rather than null.
            return "";
        }
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser title comes from resources, and the user picks the receiving app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void toggleKeyboard(Activity activity, View view, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // The view takes the focus first, so the keyboard opens for it.
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes through the view's window token rather than the view itself.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tints the field's underline with the accent colour while it has the focus.
     */
    public static void setFocusStyle(Context context, EditText editText, boolean focused) {
        int color = ContextCompat.getColor(context, focused ? R.color.colorAccent : R.color.divider);
        // A single-colour tint list, so the underline has this colour in every state.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    public static void applyStyle(TextView button, Context context) {
        // A null button is ignored.
        if (button != null)
            button.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Opens the user's mail app with the feedback text and, below it, the report info.
     */
    public static void sendReport(Activity activity, String text, String info, String subject) {
        // A bare "mailto:" with no address limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // With null info the body is the text alone; otherwise a blank line separates the two.
        intent.putExtra(Intent.EXTRA_TEXT, info == null ? text : text + "\n\n" + info);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a mail app the user gets a toast instead of a crash.
            LogHelper.showToast(R.string.no_mail_app);
        }
    }

    /**
     * The locale of a language index; -1 (auto) or an unknown index gives the system locale.
     */
    public static Locale getLocale(Context context, int languageIndex) {
        // Languages.CODES holds only "en", so index 0 is the only one that maps; -1 or 1 falls
        // back to the locale of the system resources.
        if (languageIndex < 0 || languageIndex >= Languages.CODES.length)
            return android.content.res.Resources.getSystem().getConfiguration().locale;
        return new Locale(Languages.CODES[languageIndex]);
    }
}
