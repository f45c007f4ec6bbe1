/*
 * Fallback provider that reports itself unsupported, has an empty brand, and returns null for
 * every guide kind, so callers receive no screen to open.
 */
package unnamed;

import android.content.Context;

public class NoOpGuide extends VendorGuide implements GuideProvider {
    public NoOpGuide(Context context) {
        super(context, "");
    }

    @Override
    public boolean isSupported(Context context) {
        return false;
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        return null;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        return null;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        return null;
    }
}
