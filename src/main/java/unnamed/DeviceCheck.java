/*
 * Static checks of the platform version, the debuggable flag and the screen size class, plus
 * day-boundary helpers. Day boundaries come from a Calendar in the device's default time zone.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.torsavia.cast.xcast.MyApplication;

import java.util.Calendar;

public class DeviceCheck {
    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From KitKat on the status bar can be made transparent, so content needs its height as space.
     */
    public static boolean isTranslucentSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Battery optimisation only exists from Android 6.0, the level this guide needs.
     */
    public static boolean isBatteryGuideSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isDebugMode(Context context) {
        // The debuggable flag of the installed app.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTablet() {
        // The size constants rise in order, so both large and xlarge screens count as tablets.
        return (MyApplication.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Midnight of the local day that holds the time.
     */
    public static Long getDayStart(long time) {
        // Calendar.getInstance uses the default time zone, so midnight is local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isSameDay(long time1, long time2) {
        // The boxed values are compared with equals; 23:59 and 00:01 of the next day give
        // different starts.
        return getDayStart(time1).equals(getDayStart(time2));
    }
}
