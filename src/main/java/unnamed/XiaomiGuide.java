/*
 * Supplies XiaomiGuide settings screens: one background candidate, one protect candidate and three
 * dialog candidates tried in order. Each found intent gets FLAG_ACTIVITY_NEW_TASK and carries this
 * app's package in whichever form that screen's extras or data use. isSupported always returns
 * true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zjlib.permissionguide.R;

public class XiaomiGuide extends VendorGuide implements GuideProvider {
    public XiaomiGuide(Context context) {
        super(context, "XiaoMi");
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        // Returns null when the single background candidate does not resolve.
        GuideItem guideItem = new GuideItem(2,brand);
        Intent intent = backgroundIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
        } else {
            return null;
        }
        return guideItem;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent;
        intent = protectIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            // The same package goes under two extra keys, and the app's display label from the
            // PackageManager goes under "package_label".
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", context.getApplicationInfo().loadLabel(context.getPackageManager()));

            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return guideItem;
        } else {

            return null;
        }
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        GuideItem guideItem = new GuideItem(0,brand);
        // Order is 1, 2, 3: candidate 1 gets the package as an extra, 2 as a "package:" data URI
        // with a dedicated layout, 3 as both; null when none resolves.
        Intent intent = dialogIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(0);
            intent.putExtra("extra_pkgname", context.getPackageName());
            guideItem.intent = intent;
            guideItem.intentIndex = 1;
        } else{
            // Reached only when candidate 1 is unavailable; the data URI is "package:" followed by
            // context.getPackageName().
            intent = dialogIntents.get(2);
            if (isIntentAvailable(context, intent)) {
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                // Only candidate 2 sets a custom layout; the others keep layoutId -1.
                guideItem.layoutId = R.layout.pg_dialog_pm_xiaomi_guide;
                guideItem.intent = intent;
                guideItem.intentIndex = 2;
            } else {
                intent = dialogIntents.get(3);
                if (isIntentAvailable(context, intent)) {
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    guideItem.intent = intent;
                    guideItem.intentIndex = 3;
                } else {
                    return null;
                }
            }
        }

        return guideItem;
    }
}
