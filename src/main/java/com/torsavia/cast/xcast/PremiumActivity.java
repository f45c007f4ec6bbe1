/*
 * Ties the premium screen to BillingService through a bound connection: onCreate binds it,
 * onServiceConnected keeps the service and registers this screen as a purchase listener, and
 * onDestroy removes the listener and unbinds. A buy button calls the matching purchase method only
 * once the service is connected and ready, and results come back through onPurchase or onError
 * into the message line. updateState reads the premium flag through AdManager and disables all
 * three buy buttons while premium is owned.
 */
package com.torsavia.cast.xcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.iab.BillingBinder;
import com.torsavia.cast.xcast.iab.BillingService;

import unnamed.CastAnalytics;

/**
 * Offers the premium products (lifetime, month, year) through BillingService and shows whether
 * premium is owned. The "extra_action" extra tells which premium gate opened the screen.
 */
public class PremiumActivity extends BaseActivity
        implements ServiceConnection, View.OnClickListener, BillingService.PurchaseListener {
    private BillingService billingService;
    private TextView stateView;
    private TextView messageView;
    /**
     * The three buy buttons, which onClick tells apart by view id.
     */
    private View[] buyViews;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setTitle(R.string.premium);

        stateView = findViewById(R.id.premium_state);
        messageView = findViewById(R.id.premium_message);
        buyViews = new View[] {
                findViewById(R.id.buy_lifetime), findViewById(R.id.buy_month), findViewById(R.id.buy_year)
        };
        for (View view : buyViews) {
            view.setOnClickListener(this);
        }
        // The state shows from the stored flag at once, before the service is bound.
        updateState();

        // The extra defaults to 0 when absent, so a plain start reports "open/0".
        CastAnalytics.sendClick("premium", "open/" + getIntent().getIntExtra("extra_action", 0));
        bindService(new Intent(this, BillingService.class), this, BIND_AUTO_CREATE);
    }

    private void updateState() {
        boolean premium = AdManager.isPremium();
        stateView.setText(premium ? R.string.premium_owned : R.string.premium_not_owned);
        for (View view : buyViews) {
            view.setEnabled(!premium);
        }
    }

    @Override
    public void onClick(View v) {
        // Until the service connects and reports ready, a tap only shows a not-ready note and
        // starts no purchase.
        if (billingService == null || !billingService.isReady()) {
            messageView.setText(R.string.billing_not_ready);
            return;
        }
        // Clears the previous message before a new purchase.
        messageView.setText("");
        switch (v.getId()) {
            case R.id.buy_lifetime:
                billingService.purchaseLifetime(this);
                break;
            case R.id.buy_month:
                billingService.purchaseMonth(this);
                break;
            case R.id.buy_year:
                billingService.purchaseYear(this);
                break;
        }
    }

    @Override
    public void onPurchase(String sku) {
        messageView.setText(R.string.purchase_done);
        // Rereads the stored flag to refresh the state text and the buttons.
        updateState();
    }

    @Override
    public void onError(int errorCode, String message) {
        messageView.setText(getString(R.string.purchase_failed, message));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder type is ignored, leaving billingService null, so taps keep showing the
        // not-ready note.
        if (service instanceof BillingBinder) {
            billingService = ((BillingBinder) service).getService();
            billingService.addListener(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the reference dropped, onClick shows the not-ready note again.
        billingService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed only if the service had connected; unbinding follows in either
        // case.
        if (billingService != null) {
            billingService.removeListener(this);
        }
        unbindService(this);
    }
}
