/*
 * Supplies ZteGuide a background screen and a dialog screen, each from a single candidate, and
 * never a protect screen. A candidate that isIntentAvailable rejects makes the method return null;
 * otherwise the item gets the intent, index 1 and FLAG_ACTIVITY_NEW_TASK. isSupported always
 * returns true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ZteGuide  extends VendorGuide implements GuideProvider{
    public ZteGuide(Context context) {
        super(context, "ZTE");
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        GuideItem guideItem = new GuideItem(2,brand);
        Intent intent = backgroundIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            return null;
        }
        return guideItem;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        return null;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        // Type 0 marks a dialog guide, matching the 2 that getBackgroundGuide uses for background
        // guides.
        GuideItem guideItem = new GuideItem(0,brand);
        Intent intent = dialogIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            return null;
        }
        return guideItem;
    }
}
