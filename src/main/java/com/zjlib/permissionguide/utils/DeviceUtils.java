package com.zjlib.permissionguide.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Device facts the vendor guides decide on. Both methods answer "" rather than null when the value
 * is unknown, because the guides call string methods on the result.
 */
public class DeviceUtils {
    /**
     * A system property such as ro.build.version.emui, read through the hidden SystemProperties
     * class; "" when it is unset or cannot be read.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class, String.class).invoke(null, key, "");
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Package name of the home app that answers the HOME intent; "" when none resolves.
     */
    public static String getDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return "";
        }
        return info.activityInfo.packageName;
    }
}
