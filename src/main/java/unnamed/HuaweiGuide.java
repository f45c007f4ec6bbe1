/*
 * Chooses settings screens for HuaweiGuide by probing inherited candidate intents in a fixed order
 * and returning a GuideItem for the first one isIntentAvailable accepts, or null when none does.
 * The constructor stores the parsed emui version in a static field, so the value is shared by all
 * instances and reads 0 until one has been constructed; getBackgroundGuide consults it. A check of
 * Build.DEVICE against "hwmt7" swaps in custom layouts. Support is decided from the default
 * launcher package.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zjlib.permissionguide.R;
import com.zjlib.permissionguide.utils.DeviceUtils;

public class HuaweiGuide extends VendorGuide implements GuideProvider{
    // Reads the major EMUI version from the "EmotionUI_x.y" system property, 0 if it cannot be parsed.
    public static int getEmuiVersion() {
        int version = 0;
        String strEmuiVersion = DeviceUtils.getSystemProperty("ro.build.version.emui");
        String strEmuiVersionPre = "EmotionUI_";
        // Example: "EmotionUI_5.1" gives preIndex 0 and startIndex 10, so "5.1" is parsed and
        // truncated to 5; a value without the prefix, with nothing after it, or like "5.1.1" that
        // Float cannot parse leaves 0.
        int preIndex = strEmuiVersion.indexOf(strEmuiVersionPre);
        int startIndex = preIndex + strEmuiVersionPre.length();
        if (preIndex >= 0 && startIndex < strEmuiVersion.length()) {
            try {
                String strEmuiVersionCode = strEmuiVersion.substring(startIndex);
                version = (int) Float.parseFloat(strEmuiVersionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return version;
    }
    public HuaweiGuide(Context context) {
        super(context, "HuaWei");
        emuiVersion = getEmuiVersion();
    }
    /**
     * Static, so the last constructor call sets it for every instance; it is 0 before any
     * HuaweiGuide is built.
     */
    static int emuiVersion = 0;
    @Override
    public boolean isSupported(Context context) {
        String defaultHome = DeviceUtils.getDefaultLauncher(context);
        return defaultHome.equals("com.huawei.android.launcher") || defaultHome.equals
                ("com.huawei.android.internal.app");
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        // Candidate settings screens are tried in order; the first one that resolves is used.
        GuideItem guideItem = new GuideItem(2,brand);
        Intent intent = null;
        // Order is 1, 2, 3, 4; candidate 2 is skipped unless emuiVersion is at least 5, so an
        // emuiVersion of 4 goes straight from 1 to 3.
        intent = backgroundIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return guideItem;

        } else {
            intent = backgroundIntents.get(2);
            if (emuiVersion >= 5 && isIntentAvailable(context, intent)) {
                guideItem.intentIndex = 2;
                guideItem.intent = intent;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return guideItem;

            } else {
                intent = backgroundIntents.get(3);
                if (isIntentAvailable(context, intent)) {
                    guideItem.intentIndex = 3;
                    guideItem.intent = intent;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return guideItem;

                } else {
                    intent = backgroundIntents.get(4);
                    if (isIntentAvailable(context, intent)) {
                        // Only the last candidate attaches a custom layout and image, and only on
                        // the hwmt7 device.
                        if (isMate7Device()) {
                            guideItem.layoutId = R.layout.pg_samsung_guide_common;
                            guideItem.imageName = "huawei_mate7";
                        }
                        guideItem.intentIndex = 4;
                        guideItem.intent = intent;
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        return guideItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        // Type 1 marks a protect guide; only candidate 1 carries a dedicated layout, candidate 2
        // keeps the default layoutId of -1.
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent = null;
        intent = protectIntents.get(1);
        if (isIntentAvailable(context, intent)) {
            guideItem.layoutId = R.layout.pg_dialog_pm_huawei_protect_app_guide;
            guideItem.intentIndex = 1;
            guideItem.intent = intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return guideItem;

        } else {
            intent = protectIntents.get(2);
            if (isIntentAvailable(context, intent)) {
                guideItem.intentIndex = 2;
                guideItem.intent = intent;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return guideItem;
            }
        }
        return null;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        // Below API 23 only; on Android 6.0 and later no dialog guide is offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            GuideItem guideItem = new GuideItem(0,brand);
            Intent intent = null;
            intent = dialogIntents.get(1);
            if (isIntentAvailable(context, intent)) {
                if (isMate7Device()) {
                    guideItem.layoutId = R.layout.pg_dialog_pm_huawei_guide;
                }
                guideItem.intentIndex = 1;
                guideItem.intent = intent;
                return guideItem;
            }
        }
        return null;
    }

    private static boolean isMate7Device() {
        return "hwmt7".equals(Build.DEVICE);
    }
}
