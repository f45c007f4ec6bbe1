/*
 * Offers SonyGuide only a protect screen from a single candidate, shown with the shared common
 * layout and the "battery_sony" image; background and dialog guides are never offered, and
 * isSupported always returns true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.zjlib.permissionguide.R;

public class SonyGuide extends VendorGuide implements GuideProvider {
    public SonyGuide(Context context) {
        super(context, "Sony");
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        return null;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent;
        intent = protectIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            guideItem.layoutId = R.layout.pg_samsung_guide_common;
            guideItem.imageName = "battery_sony";
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            // The flag is added after the intent is stored, which still takes effect because
            // guideItem holds the same Intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else{
            return null;}
        return guideItem;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        return null;
    }
}
