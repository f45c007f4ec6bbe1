/*
 * Supplies OppoGuide settings screens, declaring support only when the ro.build.version.opporom
 * property starts with "V3". Background tries two candidates in order; protect picks one candidate
 * by API level and is skipped entirely for one listed Build.MODEL; dialog is offered only below
 * API 23. Each returned intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zjlib.permissionguide.utils.DeviceUtils;

public class OppoGuide extends VendorGuide implements GuideProvider{
    public OppoGuide(Context context) {
        super(context, "Oppo");
    }

    @Override
    public boolean isSupported(Context context) {
        return DeviceUtils.getSystemProperty("ro.build.version.opporom").startsWith("V3");
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        GuideItem guideItem = new GuideItem(2,brand);
        Intent intent = backgroundIntents.get(1);

        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            guideItem.intent = intent;
            guideItem.intentIndex = 1;
        } else {
            intent = backgroundIntents.get(2);
            if (isIntentAvailable(context, intent)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                guideItem.intent = intent;
                guideItem.intentIndex = 2;
            } else {
                return null;
            }
        }
        return guideItem;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        // The model match ignores case, so any capitalisation of the listed name returns null
        // here.
        if (Build.MODEL.equalsIgnoreCase("OPPO R9tm")) {
            return null;
        } else{
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent = null;
        // Android 6.0+ opens the app details page for this package, older versions the earlier screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = protectIntents.get(1);
            if(intent != null) {
                // The data URI has the form "package:" followed by this app's package, so the
                // screen receives this app's package as its data.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);

                // The index is set before the availability check; if the intent does not resolve
                // the whole item is discarded, so the early index is never seen.
                guideItem.intentIndex = 1;
            }
        } else {
            intent = protectIntents.get(2);
            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                guideItem.intentIndex = 2;
            }
        }

        // Both API branches meet here; null is returned when the chosen candidate does not
        // resolve.
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            guideItem.intent = intent;
        } else {

            return null;
        }
        return guideItem;}
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        GuideItem guideItem = new GuideItem(0,brand);
        // From API 23 on, and whenever candidate 1 does not resolve, this returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = dialogIntents.get(1);
            if (isIntentAvailable(context, intent)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                guideItem.intent = intent;
                guideItem.intentIndex = 1;
            } else {
                return null;
            }
        }else{
            return null;
        }
        return guideItem;
    }
}
