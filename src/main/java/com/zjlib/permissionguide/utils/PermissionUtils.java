package com.zjlib.permissionguide.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PermissionUtils {
    /**
     * True when the system does not restrict this app's background work for battery saving.
     * Battery optimisation exists only from Android 6.0, so older versions always answer true.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
