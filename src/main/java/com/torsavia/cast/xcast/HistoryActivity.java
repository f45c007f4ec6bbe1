/*
 * Lists saved history entries in a vertical RecyclerView and, for non-premium users, places a
 * native ad as the list header. The ad comes from the manager's cache at creation or later through
 * onAdLoaded, which this activity receives after registering in loadCachedAd and stops receiving
 * in onDestroy. Tapping an entry sends non-premium users to the premium page and otherwise opens
 * the entry's value in the in-app browser and closes this screen.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.xcast.ad.AdLoadListener;
import com.torsavia.cast.xcast.ad.NativeAd;
import com.torsavia.cast.xcast.ad.NativeAdManager;
import com.mopub.common.util.Views;

import unnamed.HistoryAdapter;
import unnamed.BaseItemAdapter;
import unnamed.KeyValue;
import unnamed.HistoryManager;

public class HistoryActivity extends BaseActivity implements BaseItemAdapter.ItemClickListener, View.OnClickListener, AdLoadListener<NativeAd> {
    private RecyclerView historyList;
    private HistoryAdapter historyAdapter;

    private View getMoreButton;
    private View emptyView;
    /**
     * Current native ad view, or null; onItemClick uses it to know whether a header row shifts
     * entry positions.
     */
    private View adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bookmarks);
        setupToolbar();
        setupList();
        loadCachedAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-premium users preload a native ad on each resume so one may be cached for later.
        if (!AdManager.isPremium())
            NativeAdManager.getInstance().preload();
    }

    private void loadCachedAd() {
        if (!AdManager.isPremium()) {
            // Registers first so an ad loaded later still reaches onAdLoaded; a cached ad is shown
            // at once and reported as shown.
            NativeAdManager.getInstance().addListener(this);
            NativeAd nativeAd = NativeAdManager.getInstance().getCachedAd();
            if (nativeAd != null) {
                adView = nativeAd.getAdView();
                showAdView(nativeAd.getAdView());
                NativeAdManager.getInstance().onAdShown(nativeAd);
            }
        }
    }

    private void showAdView(View adView) {
        // Does nothing before the adapter exists; the view is detached from any previous parent
        // first, since an Android view can have only one parent.
        if (historyAdapter != null) {
            Views.removeFromParent(adView);
            historyAdapter.setHeaderView(adView);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setupList() {
        historyList = findViewById(R.id.recyclerView);
        historyAdapter = new HistoryAdapter(this);
        // Fills the adapter from HistoryManager, passing 50 to loadHistory.
        historyAdapter.setItems(new HistoryManager().loadHistory(50));
        historyList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        historyList.setAdapter(historyAdapter);
        historyAdapter.setClickListener(this);

        getMoreButton = findViewById(R.id.get_more);
        // The get-more button stays hidden but keeps its click handler, which opens the premium
        // page.
        getMoreButton.setVisibility(View.GONE);
        getMoreButton.setOnClickListener(this);
        emptyView = findViewById(R.id.empty_view);
        updateEmptyView();
    }

    public void updateEmptyView() {
        // The empty view shows when the adapter or its item list is missing or empty.
        emptyView.setVisibility(historyAdapter == null ||
                historyAdapter.getItems() == null || historyAdapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_more) {
            // Go to pro page
            startActivity(new Intent(this, PremiumActivity.class));
        }
    }


    @Override
    public void onItemClick(View view, int itemPosition) {
        // Only entry rows (view type 1) open a page; the clear row and the ad header do not.
        if (historyAdapter.getItemViewType(itemPosition) != 1) return;
        if (!AdManager.isPremium()) {
            startActivity(new Intent(this, PremiumActivity.class).putExtra("extra_action", 1));
        } else {
            // Maps list position to item index: without an ad, position 3 gives item 2; with the
            // ad header, position 1 gives item 0 and position 3 gives item 1.
            KeyValue keyValue = historyAdapter.getItem(adView == null ? itemPosition - 1 : (itemPosition == 1 ? itemPosition - 1 : itemPosition - 2));
            if (keyValue != null) {
                Intent webIntent = new Intent(this, WebBrowser.class);
                // Concatenating with an empty string turns the value into text, giving "null" for
                // a null value.
                webIntent.putExtra("extra_url", "" + keyValue.getValue());
                startActivity(webIntent);
                finish();
            }
        }
    }

    public static void startHistoryActivity(Activity activity) {
        Intent intent = new Intent(activity, HistoryActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the ad manager stops calling back, and detaches the ad view from this
        // activity's list.
        NativeAdManager.getInstance().removeListener(this);
        Views.removeFromParent(adView);
    }

    @Override
    public void onAdLoaded(NativeAd nativeAd) {
        // Ignores ads arriving during teardown; otherwise replaces the header with the new ad and
        // reports it shown.
        if (!isFinishing() && !isDestroyed()) {
            adView = nativeAd == null ? null : nativeAd.getAdView();
            showAdView(adView);
            NativeAdManager.getInstance().onAdShown(nativeAd);
        }
    }
}
