package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's page in the store, where the user rates it.
 */
public class RateHelper {
    private static Intent storeIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    /**
     * Opens the store page (the web page when no store app is installed) and counts the user as
     * having rated, so the rate prompts stop.
     */
    public static void open(Activity activity) {
        Prefs.putBoolean("hasRated", true);
        Intent intent = storeIntent(activity);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The automatic rate prompt is held back on devices without a store app to rate in.
     */
    public static boolean isRateBlocked(Context context) {
        return storeIntent(context).resolveActivity(context.getPackageManager()) == null;
    }
}
