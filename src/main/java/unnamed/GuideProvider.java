package unnamed;

import android.content.Context;

/**
 * One vendor's battery/background guides. Each getter answers null when the vendor's settings
 * screen for it is not on this device.
 */
public interface GuideProvider {
    boolean isSupported(Context context);

    GuideItem getBackgroundGuide(Context context);

    GuideItem getProtectGuide(Context context);

    GuideItem getDialogGuide(Context context);
}
