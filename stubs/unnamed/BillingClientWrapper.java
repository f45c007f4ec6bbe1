// Stand-in for the billing library's client (Play billing cannot be had here). It answers unpaid:
// no purchase is owned, and a launched purchase ends in an error saying billing is unavailable.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.torsavia.cast.xcast.ProductIds;

import java.util.ArrayList;
import java.util.List;

public class BillingClientWrapper {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingCallbacks callbacks;

    public interface BillingCallbacks {
        void onPurchaseSuccess(Purchase purchase);

        void onError(PurchaseInfo purchaseInfo);
    }

    public interface ConnectionListener {
        void onConnected(PurchaseInfo purchaseInfo, List<Purchase> purchases);
    }

    public interface QueryListener {
        void onResult(PurchaseInfo purchaseInfo);
    }

    public void setCallbacks(BillingCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void startConnection(ProductIds productIds, final ConnectionListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected(new PurchaseInfo(OK, "no purchase owned"), new ArrayList<Purchase>());
            }
        });
    }

    public void queryProduct(final String sku, final QueryListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new PurchaseInfo(OK, sku + " is not owned"));
            }
        });
    }

    public void launchPurchase(Activity activity, final String sku, String type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null)
                    callbacks.onError(new PurchaseInfo(BILLING_UNAVAILABLE, "Billing is unavailable: " + sku + " cannot be bought"));
            }
        });
    }

    public void release() {
        callbacks = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
