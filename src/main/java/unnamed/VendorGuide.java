/*
 * Holds, for one brand, three index-keyed intent sets (backgroundIntents, protectIntents and
 * dialogIntents) that the constructor fills once from the brand name. The fields are protected, so
 * subclasses read them and can also change them. Most entries name a fixed vendor component that
 * may be absent from a given device, and isIntentAvailable is the check this class offers before
 * starting one. getVendorConfig adds optional per-brand data loaded from an asset.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * Base of the vendor guides: the vendor's settings screens, by kind and index, that the guides try
 * in turn. Indexes are the ones the guides read; an index with no entry gives null.
 */
public abstract class VendorGuide implements GuideProvider {
    protected String brand;
    protected SparseArray<Intent> backgroundIntents = new SparseArray<>();
    protected SparseArray<Intent> protectIntents = new SparseArray<>();
    protected SparseArray<Intent> dialogIntents = new SparseArray<>();

    /**
     * brand must equal a case label exactly, so "huawei" or an unknown name leaves all three sets
     * empty, and a null brand makes the String switch throw NullPointerException. For every brand
     * the entries start at index 1 and have no gaps, so index 0 always gives null.
     */
    public VendorGuide(Context context, String brand) {
        this.brand = brand;
        switch (brand) {
            case "HuaWei":
                backgroundIntents.put(1, component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                backgroundIntents.put(2, component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                backgroundIntents.put(3, component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"));
                protectIntents.put(1, component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                protectIntents.put(2, component("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"));
                dialogIntents.put(1, component("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
                break;
            case "XiaoMi":
                backgroundIntents.put(1, component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                protectIntents.put(1, component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                // setAction returns the same Intent, so the stored entry keeps its explicit
                // component and also carries the action.
                dialogIntents.put(1, component("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                        .setAction("miui.intent.action.APP_PERM_EDITOR"));
                dialogIntents.put(2, component("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                dialogIntents.put(3, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                break;
            case "Oppo":
                backgroundIntents.put(1, component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                backgroundIntents.put(2, component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                // From Android 6.0 the guide opens the app's own details page.
                protectIntents.put(1, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                protectIntents.put(2, component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
                dialogIntents.put(1, component("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
                break;
            case "Samsung":
                protectIntents.put(1, component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                protectIntents.put(2, component("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                protectIntents.put(3, component("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity"));
                protectIntents.put(4, component("com.samsung.android.sm_cn", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity"));
                // The Samsung entries run from vendor battery screens to a general settings
                // action, so a caller trying indexes in ascending order reaches the general screen
                // last.
                protectIntents.put(5, new Intent(Settings.ACTION_SECURITY_SETTINGS));
                break;
            case "Sony":
                protectIntents.put(1, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                break;
            case "Lenovo":
                backgroundIntents.put(1, component("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity"));
                // The $ is the binary name of a nested class, which is the form ComponentName
                // needs for nested activities.
                protectIntents.put(1, component("com.lenovo.powersetting", "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
                break;
            case "Meizu":
                protectIntents.put(1, component("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
                // This entry is implicit: any activity declaring this action with the default
                // category answers it, not one fixed component.
                dialogIntents.put(1, new Intent("com.meizu.safe.security.SHOW_APPSEC").addCategory(Intent.CATEGORY_DEFAULT));
                break;
            case "ZTE":
                backgroundIntents.put(1, component("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager"));
                break;
        }
    }

    /**
     * An explicit intent with only the component set, so it resolves only when that exact package
     * and class are installed.
     */
    private static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    public String getBrand() {
        return brand;
    }

    /**
     * True when some activity on the device answers the intent; a null intent is not available.
     */
    public boolean isIntentAvailable(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        // With flags 0 the query does not require CATEGORY_DEFAULT on the matching activity. An
        // explicit intent matches only its named component.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Extra per-vendor data shipped as assets/permission_guide/<brand>.json (lower case), or null
     * when the app ships none for this vendor.
     */
    public JSONObject getVendorConfig(Context context, String brand) {
        // Locale.ENGLISH keeps lowercasing the same under every locale (the Turkish dotless i, for
        // example), so "HuaWei" always maps to permission_guide/huawei.json.
        String path = "permission_guide/" + brand.toLowerCase(Locale.ENGLISH) + ".json";
        try (InputStream in = context.getAssets().open(path)) {
            // The \A delimiter makes next() return the whole stream as one token. An empty asset
            // makes next() throw NoSuchElementException, which propagates to the caller. The
            // try-with-resources closes the stream in every case.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // A missing asset (IOException) and malformed JSON both end as null, so the result
            // does not tell them apart.
            return null;
        }
    }
}
