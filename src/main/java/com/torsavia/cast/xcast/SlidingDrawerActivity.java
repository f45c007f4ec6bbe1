/*
 * Base activity that sets up a toolbar, a navigation drawer and its menu, and routes each drawer
 * selection to another screen while logging an analytics event. onCreate builds the views through
 * initViews, and onPostCreate then uses the drawerToggle field that step created. Each onResume
 * compares cached values (premium status, version code, rated flag) with current ones and hides or
 * rebuilds drawer menu items to match.
 */
package com.torsavia.cast.xcast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import castwebbrowsertotv.castwebvideo.webvideocaster.R;

import com.google.android.material.navigation.NavigationView;

import unnamed.AppInfo;
import unnamed.RateHelper;
import unnamed.Analytics;
import unnamed.VersionUtils;

public class SlidingDrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private androidx.appcompat.app.a drawerToggle;
    /**
     * Starts at 0, so the first onResume compares it with getVersionCode and normally rebuilds the
     * menu.
     */
    private int lastVersionCode;

    /**
     * Read from the default SharedPreferences key "hasRated" on every resume; false when the key
     * is absent.
     */
    private boolean hasRated;

    /**
     * Starts false, so the premium item is first hidden on the first resume where PremiumManager
     * reports true.
     */
    private boolean premium;

    /**
     * The toolbar must be set up before setupDrawerToggle, which passes the toolbar field to the
     * toggle's constructor.
     */
    private void initViews() {
        setupToolbar();
        setupNavigationView();
        setupDrawerToggle();
    }

    private void setupDrawerToggle() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new androidx.appcompat.app.a(this,
                drawerLayout, toolbar, R.string.navigation_drawer, R.string.navigation_drawer);
        drawerLayout.a(drawerToggle);
        drawerToggle.a(true);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        a(toolbar);
        r().e(true);
        r().d(true);
    }

    private void setupNavigationView() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Show the app version in every drawer header
        int headerCount = navigationView.getHeaderCount();
        // Every header must contain a view with id version, or findViewById returns null and
        // setText throws; a name of "1.4" shows as "v1.4".
        for (int i = 0; i < headerCount; i++) {
            View header = navigationView.a(i);
            TextView tv = header.findViewById(R.id.version);
            tv.setText("v" + AppInfo.getVersionName());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Closes the drawer before anything else, so it also closes when the tapped item is
        // already checked and nothing is launched.
        drawerLayout.a(GravityCompat.START);

        if (menuItem.isChecked()) {
            return true;
        }

        switch (menuItem.getItemId()) {
            case R.id.premium: {
                Analytics.logEvent("drawer_menu", "drawer_menu/premium");
                startActivity(new Intent(this, PremiumActivity.class));
            }
            break;
            case R.id.video: {
                Analytics.logEvent("drawer_menu", "drawer_menu/video");
                // The video, audio and image entries all open MainActivity and differ only in the
                // "nav_pos" extra: 0, 1 and 2.
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 0));
            }
            break;
            case R.id.audio: {
                Analytics.logEvent("drawer_menu", "drawer_menu/audio");
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 1));
            }
            break;
            case com.torsavia.cast.core.R.id.image: {
                Analytics.logEvent("drawer_menu", "drawer_menu/image");
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 2));
            }
            break;
            case R.id.bookmarks: {
                Analytics.logEvent("drawer_menu", "drawer_menu/bookmarks");
                startActivity(new Intent(this, BookmarkActivity.class));
            }
            break;
            case R.id.history: {
                Analytics.logEvent("drawer_menu", "drawer_menu/history");
                HistoryActivity.start(this);
            }
            break;
            case R.id.rate_us: {
                Analytics.logEvent("drawer_menu", "drawer_menu/rate_us");
                RateHelper.showRate(this);
                break;
            }
            case R.id.setting: {
                Analytics.logEvent("drawer_menu", "drawer_menu/setting");
                startActivity(new Intent(this, SettingActivity.class));
                break;
            }
            case R.id.help: {
                Analytics.logEvent("drawer_menu", "drawer_menu/help");
                startActivity(new Intent(this, WebActivity.class));
                break;
            }
            default: {
                break;
            }
        }
        // Returns true for every id, including unknown ones handled by default.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so drawerToggle has already been assigned by initViews.
        drawerToggle.b();
    }

    /**
     * Does nothing when the view, its menu or the item is missing; it can only hide an item, never
     * show it again.
     */
    private void hideMenuItem(int itemId) {
        if (navigationView == null || navigationView.getMenu() == null) {
            return;
        }
        MenuItem shareItem = navigationView.getMenu().findItem(itemId);
        if (shareItem != null && shareItem.isVisible()) {
            shareItem.setVisible(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean supportPremium = PremiumManager.isPremium();
        if (supportPremium != premium) {
            premium = PremiumManager.isPremium();
            hideMenuItem(R.id.premium);
        }

        // With a stored 0 and a VersionUtils value of 5, getVersionCode gives 6, the values differ
        // and the menu is rebuilt once; later resumes skip this until the value changes.
        if (lastVersionCode != getVersionCode()) {
            lastVersionCode = getVersionCode();

            refreshNavigationMenu();
        }

        // The rate-us item is hidden after any rebuild above, so a rebuild on this resume cannot
        // bring it back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        hasRated = sp.getBoolean("hasRated", false);
        if (hasRated) {
            hideMenuItem(R.id.rate_us);
        }
        invalidateOptionsMenu();
    }

    public int getVersionCode() {
        // Adds 1 to the value from VersionUtils before it is compared with lastVersionCode.
        return VersionUtils.getVersionCode(this) + 1;
    }

    /**
     * The listener is cleared, the menu emptied and R.menu.navigation_menu passed to c, then this
     * activity is set as the listener again.
     */
    protected void refreshNavigationMenu() {
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(null);
            navigationView.getMenu().clear();
            navigationView.c(R.menu.navigation_menu);
            navigationView.setNavigationItemSelectedListener(this);
        }
    }
}
