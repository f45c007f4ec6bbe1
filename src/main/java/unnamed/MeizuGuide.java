/*
 * Offers MeizuGuide protect and dialog screens, each from a single candidate, and no background
 * guide. Both found intents carry this app's package under the "packageName" extra; the dialog
 * guide also selects a dedicated layout. isSupported always returns true, so this class does not
 * filter by device.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.zjlib.permissionguide.R;

public class MeizuGuide extends VendorGuide implements GuideProvider{
    public MeizuGuide(Context context) {
        super(context, "Meizu");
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
        // Returns null when candidate 1 is unavailable; type 1 marks a protect guide.
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent;
        intent = protectIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(0);
            intent.putExtra("packageName", context.getPackageName());
            guideItem.intent = intent;
            guideItem.intentIndex = 1;
        } else{
        return null;}

        return guideItem;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
       // Type 0 marks a dialog guide; layoutId is set only when the candidate resolves.
       GuideItem guideItem = new GuideItem(0,brand);
       Intent intent;
       intent = dialogIntents.get(1);
       if (isIntentAvailable(context, intent)) {
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           intent.addFlags(0);
           intent.putExtra("packageName", context.getPackageName());
           guideItem.layoutId = R.layout.pg_dialog_pm_meizu_guide;
           guideItem.intent = intent;
           guideItem.intentIndex = 1;
       } else {
           return null;
       }

        return guideItem;
    }
}
