/*
 * Runs as a bound Android service that connects to the billing client on creation, launches
 * purchases of three premium products and records premium ownership in Prefs. onCreate registers
 * purchase callbacks and starts the connection, and the connection callback sets connected, which
 * isReady checks before any query or purchase launch. Purchase results reach callers two ways:
 * through PurchaseListener objects registered with addListener, and as PurchaseEvent posts on the
 * default EventBus. The last launched product is kept in pendingSku so that retryPurchase can
 * relaunch the same flow.
 */
package com.torsavia.cast.xcast.iab;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torsavia.cast.xcast.ProductIds;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import unnamed.Prefs;
import unnamed.PurchaseInfo;
import unnamed.BillingClientWrapper;
import unnamed.Purchase;

public class BillingService extends Service {
    private static final String TAG = BillingService.class.getSimpleName();

    /**
     * Set to null in onDestroy, and isReady and both callbacks in onCreate check for null so that
     * nothing runs against a released client.
     */
    private BillingClientWrapper billingClient = new BillingClientWrapper();
    private final List<PurchaseListener> listeners = new ArrayList<>();
    /**
     * Product id of the last launched flow; it stays null until a purchase launches, and only
     * clearPendingSku resets it.
     */
    private String pendingSku;
    /**
     * Only becomes true in the connection callback and is never reset, so isReady also requires a
     * non-null client.
     */
    private boolean connected;

    public interface PurchaseListener {
        void onPurchase(String sku);
        void onError(int errorCode, String message);
    }

    /**
     * Returns true as soon as any purchase matches the lifetime, monthly or yearly premium id; an
     * empty list gives false.
     */
    private boolean hasPremiumPurchase(List<Purchase> list) {
        for (Purchase purchase : list) {
            if ("castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime".equals(purchase.getSku()) || "castwebbrowsertotv.castwebvideo.webvideocaster.premium.month".equals(purchase.getSku()) || "castwebbrowsertotv.castwebvideo.webvideocaster.premium.year".equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }

    public void clearPendingSku() {
        pendingSku = null;
    }

    // Forgets the owned premium state (developer option in the settings).
    public void clearPurchases() {
        Prefs.putBoolean("iab_state_web_cast", false);
    }

    /**
     * Called from the billing error callback; every registered listener is told, in the order it
     * was added.
     */
    void notifyError(int errorCode, String errorMsg) {
        if (listeners != null) {
            for (PurchaseListener listener : listeners) {
                listener.onError(errorCode, errorMsg);
            }
        }
    }

    // Starts the purchase flow again for the last requested product.
    public void retryPurchase(Activity activity) {
        // Nothing to retry before the first launch or after clearPendingSku.
        if (pendingSku == null) {
            Log.i(TAG, "retry: failed with action :" + pendingSku);
            return;
        }
        // c starts at the char maximum, meaning no match, and each hash check is confirmed with
        // equals, so a different string with the same hash still reaches the default branch. For
        // example, a pending monthly id sets c to 1 and relaunches purchaseMonth.
        char c = 65535;
        int hashCode = pendingSku.hashCode();
        if (hashCode != -1511869307) {
            if (hashCode != 365920056) {
                if (hashCode == 1777069073 && pendingSku.equals("castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime")) {
                    c = 0;
                }
            } else if (pendingSku.equals("castwebbrowsertotv.castwebvideo.webvideocaster.premium.month")) {
                c = 1;
            }
        } else if (pendingSku.equals("castwebbrowsertotv.castwebvideo.webvideocaster.premium.year")) {
            c = 2;
        }
        switch (c) {
            case 0:
                purchaseLifetime(activity);
                return;
            case 1:
                purchaseMonth(activity);
                return;
            case 2:
                purchaseYear(activity);
                return;
            default:
                Log.i(TAG, "retry: failed with action :" + pendingSku);
                return;
        }
    }

    public void addListener(PurchaseListener purchaseListener) {
        listeners.add(purchaseListener);
    }

    /**
     * Called from the purchase success callback with the bought product id, before the EventBus
     * post.
     */
    void notifyPurchase(String sku) {
        if (listeners != null) {
            for (PurchaseListener listener : listeners) {
                listener.onPurchase(sku);
            }
        }
    }

    public void queryLifetimePurchase() {
        if (!isReady()) {
            return;
        }
        // Does nothing until connected, and the result callback discards whatever it receives.
        billingClient.queryProduct("castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime", purchaseInfo -> {});
    }

    public void purchaseLifetime(Activity activity) {
        if (!isReady()) {
            return;
        }
        // Lifetime is a one-time product, so it launches as inapp, while month and year launch as
        // subs. pendingSku is set only after the ready check passes, so a call before connection
        // leaves the previous value in place.
        billingClient.launchPurchase(activity, "castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime", "inapp");
        pendingSku = "castwebbrowsertotv.castwebvideo.webvideocaster.premium.lifetime";
    }

    public void removeListener(PurchaseListener purchaseListener) {
        listeners.remove(purchaseListener);
    }

    public String getPendingSku() {
        return pendingSku;
    }

    public void purchaseMonth(Activity activity) {
        if (!isReady()) {
            return;
        }
        billingClient.launchPurchase(activity, "castwebbrowsertotv.castwebvideo.webvideocaster.premium.month", "subs");
        pendingSku = "castwebbrowsertotv.castwebvideo.webvideocaster.premium.month";
    }

    public void purchaseYear(Activity activity) {
        if (!isReady()) {
            return;
        }
        billingClient.launchPurchase(activity, "castwebbrowsertotv.castwebvideo.webvideocaster.premium.year", "subs");
        pendingSku = "castwebbrowsertotv.castwebvideo.webvideocaster.premium.year";
    }

    public boolean isReady() {
        return connected && billingClient != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new BillingBinder holding this service.
        return new BillingBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        billingClient.setCallbacks(new BillingClientWrapper.BillingCallbacks() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                if (billingClient == null) {
                    return;
                }
                // Marks both that the user has bought at least once and that premium is active;
                // clearPurchases resets only the second flag.
                Prefs.putBoolean("subscribed_once", true);
                Prefs.putBoolean("iab_state_web_cast", true);
                notifyPurchase(purchase.getSku());
                // Event 1 signals a fresh purchase, unlike event 2, which is posted when the
                // connection finds an owned product.
                EventBus.getDefault().post(new PurchaseEvent(1));
            }

            @Override
            public void onError(PurchaseInfo purchaseInfo) {
                notifyError(purchaseInfo.getCode(), purchaseInfo.getMessage());
            }
        });
        billingClient.startConnection(ProductIds.getInstance(), (purchaseInfo, list) -> {
            if (billingClient == null) {
                return;
            }
            // Set before the list is examined, so purchases can be launched from this point
            // regardless of the returned purchaseInfo.
            connected = true;
            boolean isPremium = hasPremiumPurchase(list);
            // Overwritten on every connection, so when no premium id is in the returned list, a
            // flag left by an earlier purchase is cleared.
            Prefs.putBoolean("iab_state_web_cast", isPremium);
            if (isPremium) {
                EventBus.getDefault().post(new PurchaseEvent(2));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            // Nulling the field after release makes isReady false and turns any later callbacks
            // into no-ops.
            billingClient.release();
            billingClient = null;
        }
    }
}
