/*
 * Supplies LenovoGuide settings screens: background has two candidates tried in order, protect has
 * one, and the dialog guide is never offered. Each found intent gets FLAG_ACTIVITY_NEW_TASK, which
 * allows launching from a non-Activity context, and its candidate index is recorded so events can
 * tell which screen was used.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.zjlib.permissionguide.utils.DeviceUtils;

public class LenovoGuide extends VendorGuide implements GuideProvider{

    public LenovoGuide(Context context) {
        super(context, "Lenovo");
    }

    @Override
    public boolean isSupported(Context context) {
        // Supported only when the default launcher package matches one of the two listed names.
        String defaultHome = DeviceUtils.getDefaultLauncher(context);
        return defaultHome.equals("com.lenovo.launcher") || defaultHome.equals("com.lenovo.security");
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        GuideItem guideItem = new GuideItem(2,brand);
        Intent intent = backgroundIntents.get(1);
        // Candidate 2 is tried only when candidate 1 is unavailable; if neither resolves, null
        // means no background guide.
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
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent = protectIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            guideItem.intent = intent;
            guideItem.intentIndex = 1;
        } else{
            return null;
        }
        return guideItem;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        return null;
    }
}
