/*
 * Forwards cast, click, screen and toggle analytics to AnalyticsTracker, using the application
 * context and value 1. start reports a cast and remembers its URL as pending, and finish reports
 * the outcome for that URL and clears it. timeout reports but keeps the URL pending, so a later
 * finish still reports.
 */
package unnamed;

import com.torsavia.cast.xcast.MyApplication;

import java.util.HashMap;

/**
 * Pairs a "Start" cast event with a matching outcome event.
 */
public class CastAnalytics {
    private static String pendingUrl = null;

    public static void start(String url) {
        sendCast("Start", url);
        pendingUrl = url;
    }

    /**
     * Reports the outcome for the pending cast and clears it. Returns
     * false when nothing was pending.
     */
    public static boolean finish(String outcome) {
        if (pendingUrl == null) {
            return false;
        }
        sendCast(outcome, pendingUrl);
        pendingUrl = null;
        return true;
    }

    public static boolean timeout() {
        if (pendingUrl == null) {
            return false;
        }
        sendCast("Timeout", pendingUrl);
        return true;
    }

    public static void clearPending() {
        // Drops the pending URL without sending anything, so finish and timeout then return false.
        pendingUrl = null;
    }

    public static void sendClick(String category, String action) {
        // The caller's category and action become the event's action and label under the category
        // "Click".
        AnalyticsTracker.trackEvent(
                MyApplication.getAppContext(),
                "Click", category, action, 1l);
    }

    private static void sendCast(String action, String label) {
        AnalyticsTracker.trackEvent(MyApplication.getAppContext(),
                "Cast", action, label, 1l);
    }

    public static void sendEvent(String category, String action, String label) {
        AnalyticsTracker.trackEvent(MyApplication.getAppContext(), category, action, label, 1l);
    }

    public static void sendToggleEvent(String category, String action, String label, boolean enabled) {
        HashMap<Integer, String> dimensions = new HashMap<Integer, String>();
        // The toggle state goes into custom dimension 1 as "on" or "off" and is sent to the
        // dimensions property.
        dimensions.put(1, enabled ? "on" : "off");
        AnalyticsTracker.trackEventWithDimensions(MyApplication.getAppContext(), category, action, label, 1l, dimensions);
    }

    public static void sendScreen(String screenName) {
        AnalyticsTracker.trackScreen(MyApplication.getAppContext(), screenName);
    }

    public static void sendFlag(String category, String action, boolean enabled) {
        AnalyticsTracker.trackToggle(MyApplication.getAppContext(),
                category, action, enabled);
    }
}
