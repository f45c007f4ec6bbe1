/*
 * Mutable public-field holder for app identity values and analytics tracking settings, with no
 * logic of its own.
 */
package unnamed;

public class AnalyticsConfig {
    public boolean enabled;
    public int appIcon;
    public String name;
    public String title;
    public String packageName;

    public String trackingId = "UA-000000000-0";
    public com.zjlib.permissionguide.utils.AnalyticsHelper.Tracker tracker;
}
