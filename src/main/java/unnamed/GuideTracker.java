/*
 * Sends analytics events and exceptions through one shared Google Analytics tracker. The single
 * instance comes from getInstance. setTrackingId has to be called before a hit can go out, because
 * the tracker is created lazily from that id on the first send and reused afterward. Each send
 * builds a hit and passes it to the tracker. Any Exception or Error is swallowed by printing its
 * stack trace, so callers never see a failure.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class GuideTracker {
    /**
     * Created on the first getInstance call and never replaced.
     */
    private static GuideTracker instance = null;
    private com.google.android.gms.analytics.Tracker tracker;
    private String trackingId;

    private GuideTracker() {
    }

    public static GuideTracker getInstance() {
        if (instance == null) {
            instance = new GuideTracker();
        }
        return instance;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    private com.google.android.gms.analytics.Tracker getTracker(Context context) {
        if (TextUtils.isEmpty(trackingId)) {
            return null;
        }

        // Built once with the application context; a later setTrackingId does not replace a
        // tracker that already exists.
        if (tracker == null) {
            tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
        }
        return tracker;
    }

    private boolean isSupported() {
        // Compares the running SDK level with ECLAIR; below it nothing is sent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    public void sendEvent(Context context, String category, String action, String label, Long value) {
        GuideTracker instance = getInstance();
        if (instance == null) {
            return;
        }
        if (!instance.isSupported()) {
            return;
        }
        try {
            com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                eventBuilder.setCategory(category);
                eventBuilder.setAction(action);
                eventBuilder.setLabel(label);

            instance.getTracker(context).send(eventBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();

        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Same as sendEvent with the same arguments.
     */
    public void logEvent(Context context, String category, String action, String label, Long value) {
            sendEvent(context, category, action, label,value);

    }

    public void sendException(Context context, String message, Throwable throwable, boolean isFatal) {
        GuideTracker instance = getInstance();
        if (instance == null) {
            return;
        }
        if (!instance.isSupported()) {
            return;
        }
        try {
            com.google.android.gms.analytics.HitBuilders.ExceptionBuilder exceptionBuilder = new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder();
            // The description joins both messages with a colon, e.g. "Load failed" and "timeout"
            // give "Load failed:timeout".
            exceptionBuilder.setDescription(message + ":" + throwable.getMessage());
            exceptionBuilder.setFatal(isFatal);
            instance.getTracker(context).send(exceptionBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

}
