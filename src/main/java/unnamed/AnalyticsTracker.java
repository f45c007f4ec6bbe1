/*
 * Sends screen views, events and toggle hits to Google Analytics through one tracker per property
 * id, created on first use and kept in a static map. The public track methods pick a property and
 * hand off to private senders. Each sender fetches the lazily created singleton, gets or creates
 * the tracker, builds the hit and sends it. Screen views and plain events go to the first
 * property, and events with custom dimensions go to the second.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class to track different app metrics through google analytics
 *
 */
class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private static AnalyticsTracker instance = null;

    /**
     * Shared by all calls and keyed by property id, so each property gets one tracker, built with
     * whichever context first asked for it.
     */
    private static Map<String, com.google.android.gms.analytics.Tracker> trackers = new HashMap<>();

    private static final String PROPERTY_CASTCOUNT = "UA-000000000-1";
    private static final String PROPERTY_FLAGS = "UA-000000000-2";

    private AnalyticsTracker() {
    }

    public static void trackScreen(Context applicationContext, String screenName) {
        sendScreenView(PROPERTY_CASTCOUNT, applicationContext, screenName);
    }

    private static void sendScreenView(String property,
            Context applicationContext, String screenName) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        if (analyticsTracker != null) {
            try {
                // Any Exception or Error thrown while building or sending is printed and not
                // rethrown to the caller.
                com.google.android.gms.analytics.Tracker tracker = analyticsTracker.getTracker(applicationContext, property);
                tracker.setScreenName(screenName);
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

    }

    public static void trackEvent(Context applicationContext,
            String category, String action, String label, Long value) {
        sendEvent(PROPERTY_CASTCOUNT, applicationContext,
                category, action, label, value, null);
    }

    public static void trackEventWithDimensions(Context applicationContext, String category,
            String action, String label, Long value, Map<Integer, String> dimensions) {
        sendEvent(PROPERTY_FLAGS, applicationContext, category, action, label, value, dimensions);
    }

    private static void sendEvent(String property, Context applicationContext,
            String category, String action, String label, Long value, Map<Integer, String> dimensions) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        if (analyticsTracker != null) {
            try {
                com.google.android.gms.analytics.Tracker tracker = analyticsTracker.getTracker(applicationContext, property);
                // Label and value are set as given. Each dimension entry becomes a custom
                // dimension at its integer index, e.g. {1: "on"} sets dimension 1 to "on". A null
                // map value is sent as the text "null" through String.valueOf.
                com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder(category, action);
                builder.setLabel(label);
                builder.setValue(value);
                if (dimensions != null) {
                    for (Map.Entry<Integer, String> entry : dimensions.entrySet()) {
                        int key = entry.getKey();
                        String valueStr = entry.getValue();
                        builder.setCustomDimension(key, String.valueOf(valueStr));
                    }
                }
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public static void trackToggle(Context applicationContext,
            String category, String action, boolean enabled) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        if (analyticsTracker != null) {
            com.google.android.gms.analytics.Tracker tracker = analyticsTracker.getTracker(applicationContext, PROPERTY_CASTCOUNT);
            // Sent as an exception hit whose description is "category:action" and whose fatal flag
            // carries the enabled boolean, e.g. ("Settings", "Popup", true) gives "Settings:Popup"
            // marked fatal.
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder().setDescription(category + ":" + action).setFatal(enabled).build());
        }
    }

    /**
     * Returns the cached tracker for the property; otherwise it asks the GoogleAnalytics singleton
     * for a new one and caches it.
     */
    private com.google.android.gms.analytics.Tracker getTracker(Context context,
            String propertyId) {
        com.google.android.gms.analytics.Tracker tracker = trackers.get(propertyId);
        if (tracker == null) {
            tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(propertyId);
            trackers.put(propertyId, tracker);
        }
        return tracker;
    }

    private static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

}
