/*
 * Runs the main screen of the casting app. A navigation drawer swaps the audio, photo and video
 * list fragments, the activity binds to PlayService, and it routes device picking, connecting and
 * playback. onCreate shows a permission fragment first; showDefaultFragment later puts up the list
 * for selectedNavId and sends any media from the launching intent through castPendingIntent. Once
 * bound, the PlayService binder supplies the current device and media, and the activity then
 * creates the CastLauncher. Taps in CastDeviceDialog connect a device through deviceListener, and
 * a main-looper handler holds a 10 s connection timeout that the device callbacks and onPause
 * cancel.
 */
package com.torsavia.cast.xcast;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.ConnectableDeviceListener;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.core.discovery.DiscoveryManagerListener;
import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.AdConfig;
import com.torsavia.cast.xcast.ad.AdHelper;
import com.torsavia.cast.xcast.ad.AdPreloader;
import com.torsavia.cast.xcast.ad.FunnyAdEntryImageView;
import com.torsavia.cast.xcast.ad.InterstitialAds;
import com.torsavia.cast.xcast.intent.IntentParser;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.view.BlockerDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConnectedDeviceDialog;
import unnamed.CastDeviceDialog;
import unnamed.DeviceBusHolder;
import unnamed.MediaItem;
import unnamed.AudioFragment;
import unnamed.MiniControllerFragment;
import unnamed.ImageFolderFragment;
import unnamed.PermissionFragment;
import unnamed.PermissionUtil;
import unnamed.VideoFragment;
import unnamed.Playable;
import unnamed.CastListener;
import unnamed.DeviceCheck;
import unnamed.DialogHelper;
import unnamed.MediaFactory;
import unnamed.LanguageHelper;
import unnamed.DimenUtil;
import unnamed.AppUtils;
import unnamed.CastAnalytics;
import com.squareup.otto.Subscribe;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, PlayServiceProvider {

    /**
     * Drawer item id of the list now shown. setupDrawer sets it from the "nav_pos" extra (1 gives
     * audio, 2 gives image, any other value gives video) and drawer taps update it.
     * showDefaultFragment and refreshDrawerMenu read it.
     */
    private int selectedNavId;
    /**
     * LanguageHelper index plus one, recorded in onCreate. onResume compares it again so the
     * drawer menu is rebuilt after a language change.
     */
    private int language;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * connectedDevice is the device reported by the service or by onDeviceReady. pendingDevice is
     * the last device passed to connectDevice, kept so onDestroy can detach deviceListener even if
     * that device never connected.
     */
    private ConnectableDevice connectedDevice, pendingDevice;
    /**
     * Stays null until PlayServiceConnection.onServiceConnected assigns the binder, so code that
     * can run earlier checks it first.
     */
    private PlayService.PlayBinder playService;
    private CastDeviceDialog castDeviceDialog;
    /**
     * Read from the "url_not_found" extra of the launching intent; false when there is no intent.
     */
    public boolean urlNotFound;
    /**
     * Assigned only for FIRST_SCREEN pairing; onDeviceReady and onConnectionFailed dismiss it if
     * it is still showing.
     */
    private AlertDialog pairingDialog;
    private Toolbar toolbar;
    /**
     * Media handed over by the launching intent. castPendingIntent sets it to null after sending,
     * so it is cast at most once.
     */
    private IntentParser.Results intentResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the content is laid out under a transparent status bar;
        // setupDrawer pads a placeholder view to make room for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        // Order matters here. setupToolbar must run before the getSupportActionBar calls below,
        // and parseIntent fills intentResults before the service is bound, so onServiceConnected
        // can find it.
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupDrawer();
        setupCastDeviceDialog();
        parseIntent();
        startPlayService();
        setupAd();
        // getIntent can only be null in rare cases; the flag then falls back to false.
        Intent intent = getIntent();
        if (intent != null) {
            urlNotFound = intent.getBooleanExtra("url_not_found", false);
        } else urlNotFound = false;

        Log.i("permission_crash", "main_activity_oncreate");
        // The permission screen comes first, titled accordingly. The media lists appear only when
        // showDefaultFragment is called. commitAllowingStateLoss keeps the commit from throwing if
        // the state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                new PermissionFragment()).commitAllowingStateLoss();

        getSupportActionBar().setTitle(R.string.permission);
        // Registration lets onFinishEvent receive DeviceEvent posts; onDestroy unregisters.
        DeviceBusHolder.getBus().register(this);

        // The discovery manager may not exist yet, in which case the cast icon is not refreshed on
        // device updates or removals.
        if (DiscoveryManager.getInstance() != null)
            DiscoveryManager.getInstance().addListener(discoveryListener);
        language = LanguageHelper.getLanguageIndex(this) + 1;

        // Premium users get no ad preloading.
        if (!AdManager.isPremium())
            AdPreloader.getInstance().preload();
    }

    /**
     * Reads the parcelable "extra_ref_or_stream" as intent results; the result may be null when
     * the intent carries no media.
     */
    private void parseIntent() {
        IntentParser parser = new IntentParser(getIntent());
        intentResults = (IntentParser.Results) parser.getParcelableExtra("extra_ref_or_stream");
    }

    /**
     * The home button enabled here is handled in onOptionsItemSelected, where it opens the drawer
     * only when the back stack is empty.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ad entry is paused in onPause and resumed here, and only while it is still bound.
        if (funnyAdView != null)
            AdHelper.resumeEntry(funnyAdView);
        // A different index means the locale changed while the activity was away, so the drawer
        // menu is re-inflated with the new strings.
        int current = LanguageHelper.getLanguageIndex(this) + 1;
        if (current != language) {
            language = current;
            refreshDrawerMenu();
        }
        // Rebuilds the options menu so the cast icon matches the current connection.
        invalidateOptionsMenu();
        if (null != navigationView) {
            // "Rate us" is hidden once the "hasRated" preference is true, and the premium entry is
            // hidden for premium users.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            boolean rated = prefs.getBoolean("hasRated", false);
            MenuItem rateUs = navigationView.getMenu().findItem(R.id.rate_us);
            rateUs.setVisible(!rated);

            MenuItem premium = navigationView.getMenu().findItem(R.id.premium);
            boolean visible = !AdManager.isPremium();
            premium.setVisible(visible);
        }

        if (AdManager.isPremium())
            hideFunnyAd();
    }

    /**
     * When the ad view is bound it is unbound, hidden and dropped, so onResume, onPause and
     * onDestroy skip it afterwards. Otherwise the layout's ad view is looked up and hidden.
     * Nothing happens while finishing.
     */
    private void hideFunnyAd() {
        if (isFinishing())
            return;
        if (funnyAdView != null) {
            AdHelper.unbindEntry(funnyAdView);
            funnyAdView.setVisibility(View.GONE);
            funnyAdView = null;
        } else {
            View holder = findViewById(R.id.funny_ad);
            holder.setVisibility(View.GONE);
        }
    }

    public int getLanguage() {
        return language;
    }

    /**
     * Clearing and re-inflating the menu loses the checked state, so the current item and its
     * title are restored. The device dialog is also rebuilt, and the old one is detached first so
     * it no longer calls back into the activity.
     */
    private void refreshDrawerMenu() {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        navigationView.setCheckedItem(selectedNavId);
        switch (selectedNavId) {
            case R.id.audio:
                getSupportActionBar().setTitle(R.string.audio);
                break;
            case R.id.image:
                getSupportActionBar().setTitle(R.string.photo);
                break;
            case R.id.video:
                getSupportActionBar().setTitle(R.string.video);
                break;
        }
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            setupCastDeviceDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //去除延迟任务
        handler.removeCallbacksAndMessages(null);

        // Only a bound ad entry is paused; after hideFunnyAd the field is null and this is
        // skipped.
        if (funnyAdView != null)
            AdHelper.pauseEntry(funnyAdView);
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Each header gets the app version name with a "v" prefix.
        int count = navigationView.getHeaderCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View view = navigationView.getHeaderView(i);
                TextView name = view.findViewById(R.id.version_name);
                name.setText("v" + AppUtils.getVersionName());
            }
        }
        // With no intent, selectedNavId stays 0. showDefaultFragment then falls to its default
        // branch, video.
        Intent intent = getIntent();
        if (intent != null) {
            int navPos = intent.getIntExtra("nav_pos", 0);
            switch (navPos) {
                case 1:
                    navigationView.setCheckedItem(R.id.audio);
                    selectedNavId = R.id.audio;
                    break;
                case 2:
                    navigationView.setCheckedItem(R.id.image);
                    selectedNavId = R.id.image;
                    break;
                default:
                    navigationView.setCheckedItem(R.id.video);
                    selectedNavId = R.id.video;
                    break;
            }
        }

		/* Compensate for the full screen status bar */
        if (DeviceCheck.isTranslucentSupported()) {
            // Sets the placeholder's height to the status bar height, because the window draws
            // under the status bar.
            View placeholder = findViewById(R.id.place_holder);
            int statusBarHeight = DimenUtil.getStatusBarHeight(getResources());
            placeholder.getLayoutParams().height = statusBarHeight;
            placeholder.requestLayout();
        }
    }

    /**
     * Bound in setupAd. hideFunnyAd and onDestroy set it to null, which is why other uses check it
     * first.
     */
    private FunnyAdEntryImageView funnyAdView;

    /**
     * The entry is bound even for premium users; onResume hides it afterwards. The interstitial is
     * preloaded only when the ad config is enabled.
     */
    private void setupAd() {
        funnyAdView = findViewById(R.id.funny_ad);
        AdHelper.bindEntry(funnyAdView);
        funnyAdView.setOnClickListener(adClickListener);

        if (AdConfig.getInstance().isEnabled())
            InterstitialAds.getInstance().preload();
    }

    /**
     * Records the entry click, then shows the entry ad unless the activity is finishing.
     */
    private View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdHelper.onEntryClick(v.getContext());
            if (!isFinishing())
                AdHelper.showEntryAd(MainActivity.this, false, "MainPage");
        }
    };

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Passing false locks the drawer closed, so swiping cannot open it. Calls made before
     * setupDrawer have no effect.
     */
    public void setDrawerEnabled(boolean unlock) {
        if (unlock) {
            if (null != drawerLayout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            if (null != drawerLayout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Every call makes a new dialog; refreshDrawerMenu relies on this to pick up the new locale.
     */
    private void setupCastDeviceDialog() {
        castDeviceDialog = new CastDeviceDialog(this);
        castDeviceDialog.setActionListener(deviceClickListener);
    }

    /**
     * Acts only while media or a slideshow is running. After stopping, the current item is
     * re-enabled so it can be chosen again.
     */
    private void stopCurrentPlayback() {
        if (null != playService && (playService.isPlaying()
                || playService.isSlideshowRunning())) {
            playService.stopPlayback();
            MediaItem media = playService.getCurrentMedia();
            if (media != null)
                media.setEnabled(true);
        }
    }

    /**
     * The service's session is released before its device disconnects. Nothing happens if the
     * service is unbound or has no device.
     */
    private void disconnectDevice() {
        if (playService != null && playService.getDevice() != null) {
            playService.releaseSession();
            playService.getDevice().disconnect();
        }
    }

    /**
     * The device is recorded even when null. deviceListener is attached before connect() so the
     * ready or failure callbacks reach this activity.
     */
    private void connectDevice(ConnectableDevice device) {
        pendingDevice = device;
        if (device != null) {
            device.addListener(deviceListener);
            device.connect();
        }
    }

    /**
     * Switches media lists without adding to the back stack, so back leaves the activity rather
     * than returning to the previous list.
     */
    private void showFragmentTitled(Fragment fragment, String title) {
        getSupportActionBar().setTitle(title);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * With backstack set, the transaction is tagged "XCast". The back stack is then non-empty, and
     * the home button stops opening the drawer until it is popped.
     */
    public void replaceFragment(Fragment fragment, boolean backstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (backstack)
            transaction.addToBackStack("XCast");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called after the permission screen to show the list chosen in setupDrawer. It then tries to
     * send intent media, which does nothing until the service is bound.
     */
    public void showDefaultFragment() {
        switch (selectedNavId) {
            case R.id.audio:
                replaceFragment(new AudioFragment(), false);
                break;
            case R.id.image:
                replaceFragment(new ImageFolderFragment(), false);
                break;
            default:
                replaceFragment(new VideoFragment(), false);
                break;
        }
        castPendingIntent();
    }

    /**
     * A new mini controller replaces whatever is in the controller container on each call.
     */
    public void showController(MediaItem item) {
        MiniControllerFragment fragment = new MiniControllerFragment();
        fragment.setMediaItem(item);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.controller, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Plays the item through the launcher: with a device it opens the player screen, without one
     * the picker is shown and the item plays once a device is ready. Before the service is bound
     * only the picker is shown.
     */
    public void sendMedia(MediaItem item) {
        if (castLauncher != null)
            castLauncher.play(item, false);
        else
            showDevicePicker();
    }

    /**
     * Returns null until the PlayService binding completes.
     */
    public CastLauncher getCastLauncher() {
        return castLauncher;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // An open drawer absorbs the back press. Otherwise any exception from the default handling
        // is printed rather than crashing the app.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also updates connectedDevice from the service on each call. Before binding it falls back to
     * the last device seen by onDeviceReady.
     */
    public boolean isDeviceConnected() {
        if (playService != null)
            connectedDevice = playService.getDevice();
        return connectedDevice != null && connectedDevice.isConnected();
    }

    @Override
    public PlayService.PlayBinder getPlayService() {
        return playService;
    }

    /**
     * Does nothing after onDestroy has cleared the dialog.
     */
    @Override
    public void onCastUnavailable() {
        if (castDeviceDialog != null) {
            castDeviceDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The icon follows isDeviceConnected, so invalidateOptionsMenu is what refreshes it after
        // connection changes.
        MenuItem cast = menu.findItem(R.id.cast);
        if (!isDeviceConnected()) {
            cast.setIcon(R.drawable.ic_cast);
        } else {
            cast.setIcon(R.drawable.ic_cast_connected);
        }
        // The warning and bookmark items are hidden on this screen whenever the inflated menu has
        // them.
        MenuItem warning = menu.findItem(R.id.warning);
        if (warning != null)
            warning.setVisible(false);
        MenuItem bookmark = menu.findItem(R.id.add_bookmark);
        if (bookmark != null)
            bookmark.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.cast) {
            // When connected, the tap opens the connected-device dialog; its disconnect action
            // stops playback and any running slideshow. When not connected, it opens the picker.
            if (isDeviceConnected()) {
                ConnectedDeviceDialog dialog = new ConnectedDeviceDialog(this, null == playService ? null : playService.getDevice());
                dialog.setDisconnectListener(new ConnectedDeviceDialog.DisconnectListener() {
                    @Override
                    public void onDisconnect() {
                        if (null != playService) {
                            playService.stopPlayback();
                            if (playService.isSlideshowRunning()) {
                                playService.stopSlideshow();
                            }
                        }
                    }
                });
                dialog.show();
            } else {
                showDevicePicker();
            }
            return true;
        } else if (id == android.R.id.home) {
            // The drawer opens only at the root; with fragments on the back stack, home falls
            // through to the default handling.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                try {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.faq) {
            startActivity(new Intent(MainActivity.this, WebActivity.class));
            return true;
        } else if (id == R.id.setting) {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
            return true;
        } else if (id == R.id.blocker) {
            // Falls through to super like the home case, unlike the FAQ and settings entries,
            // which return true.
            new BlockerDialog(this).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Throws after onDestroy, because castDeviceDialog is null by then.
     */
    public void showDevicePicker() {
        castDeviceDialog.show();
    }

    /**
     * Returns true when no device is connected and the picker was opened, so true tells the caller
     * to stop and wait for a device.
     */
    public boolean ensureConnected() {
        if (!isDeviceConnected()) {
            showDevicePicker();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is set to null after unbinding so a second pass cannot unbind again.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        // deviceListener comes off both the pending and the connected device; it is only set to
        // null in the second branch.
        if (pendingDevice != null && deviceListener != null) {
            pendingDevice.removeListener(deviceListener);
        }
        if (connectedDevice != null && deviceListener != null) {
            connectedDevice.removeListener(deviceListener);
            deviceListener = null;
        }

        DeviceBusHolder.getBus().unregister(this);

        if (null != discoveryListener && DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().removeListener(discoveryListener);
            discoveryListener = null;
        }

        // Discovery is stopped only when playback has finished, so a cast still in progress keeps
        // the service discovering.
        if (null != playService && playService.getPlaybackState() == PlayerContract.PlaybackState.FINISHED)
            playService.stopDiscovery();
        if (playService != null && playServiceListener != null)
            playService.removeListener(playServiceListener);

        // The dialog is detached and its discovery stopped before the references are dropped. The
        // same is done for the ad view and the drawer listener below.
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            castDeviceDialog.stopDiscovery();
            castDeviceDialog = null;
            deviceClickListener = null;
        }

        if (null != funnyAdView) {
            funnyAdView.setOnClickListener(null);
            AdHelper.unbindEntry(funnyAdView);
            funnyAdView = null;
            adClickListener = null;
        }

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(null);
            navigationView = null;
        }
    }

    /**
     * Any DeviceEvent on the bus closes this screen, whatever the event holds.
     */
    @Subscribe
    public void onFinishEvent(DeviceBusHolder.DeviceEvent event) {
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Tapping the item already checked only closes the drawer and does not rebuild its
        // fragment.
        if (item.isChecked())
            return true;
        switch (item.getItemId()) {
            case R.id.audio:
                // Handle the audio action
                CastAnalytics.sendClick("local_home", "drawer_menu/audio");
                showFragmentTitled(new AudioFragment(), getString(R.string.audio));
                selectedNavId = R.id.audio;
                break;
            case R.id.image:
                CastAnalytics.sendClick("local_home", "drawer_menu/image");
                showFragmentTitled(new ImageFolderFragment(), getString(R.string.photo));
                selectedNavId = R.id.image;
                break;
            // Marks "web_clicked" in preferences and closes this screen. The drawer has no
            // in-activity action for the web entry.
            case R.id.web_browser:
                CastAnalytics.sendClick("local_home", "drawer_menu/web");
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("web_clicked", true).apply();
                finish();
                break;
            case R.id.video:
                CastAnalytics.sendClick("local_home", "drawer_menu/video");
                showFragmentTitled(new VideoFragment(), getString(R.string.video));
                selectedNavId = R.id.video;
                break;
            // IPTV replaces this screen; the activity finishes after starting it.
            case R.id.iptv:
                CastAnalytics.sendClick("web_home", "drawer_menu/iptv");
                Intent iptv = new Intent(MainActivity.this, IPTVActivity.class);
                startActivity(iptv);
                finish();
                break;
            case R.id.recent:
                startActivity(new Intent(MainActivity.this, RecentVideoActivity.class));
                break;
            case R.id.help:
                CastAnalytics.sendClick("local_home", "drawer_menu/help");
                startActivity(new Intent(MainActivity.this, WebActivity.class));
                break;
            case R.id.share:
                CastAnalytics.sendClick("web_home", "drawer_menu/share");
                // The share text carries this app's package name so the store link points at the
                // installed app.
                String text = "Hey, an amazing cast to TV app recommend to you!\n"
                        + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n";
                AppUtils.shareText(MainActivity.this, text);
                break;
            case R.id.setting:
                CastAnalytics.sendClick("local_home", "drawer_menu/setting");
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
            case R.id.book_marks:
                CastAnalytics.sendClick("local_home", "drawer_menu/bookmarks");
                startActivity(new Intent(MainActivity.this, BookmarkActivity.class));
                break;
            case R.id.history:
                CastAnalytics.sendClick("local_home", "drawer_menu/history");
                HistoryActivity.startHistoryActivity(MainActivity.this);
                break;
            case R.id.premium:
                CastAnalytics.sendClick("local_home", "drawer_menu/premium");
                startActivity(new Intent(this, PremiumActivity.class));
                break;
            case R.id.rate_us:
                CastAnalytics.sendClick("drawer_menu", "drawer_menu/rate_us");
                DialogHelper.showRateDialog(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The service is started as well as bound, so it keeps running after this activity unbinds in
     * onDestroy. BIND_AUTO_CREATE creates it if needed.
     */
    private void startPlayService() {
        serviceConnection = new PlayServiceConnection();
        Intent service = new Intent(this, PlayService.class);
        startService(service);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only updates and removals matter here: both rebuild the options menu so the cast icon stays
     * current.
     */
    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            invalidateOptionsMenu();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            invalidateOptionsMenu();
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }
    };

    class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Binders of any other type are ignored, which leaves playService null.
            if (iBinder instanceof PlayService.PlayBinder) {
                playService = (PlayService.PlayBinder) iBinder;
                // playServiceListener receives completion callbacks; onDestroy removes it.
                playService.addListener(playServiceListener);

                // A device already connected inside the service is adopted, and deviceListener is
                // attached to it so its later callbacks reach this activity.
                connectedDevice = playService.getDevice();
                if (connectedDevice != null) {
                    connectedDevice.addListener(deviceListener);
                }

                invalidateOptionsMenu();
                // Re-shows the controller for media that was already playing when the activity was
                // created.
                MediaItem item = playService.getCurrentMedia();
                if (null != item)
                    showMediaIfPlaying(item);
                playService.startDiscovery();
                // castLauncher exists only after the service is bound, so castPendingIntent does
                // nothing until then.
                castLauncher = new CastLauncher(MainActivity.this, MainActivity.this);

                // Intent media is sent once storage permission is granted (without a device the
                // launcher keeps it and opens the picker). Otherwise intentResults is kept, so
                // castPendingIntent sends it after the grant.
                if (intentResults != null && PermissionUtil.hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    castPendingIntent();
                }
            }
        }

        /**
         * Nothing is reset here; playService keeps its last binder reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

    }

    /**
     * Created in onServiceConnected; stays null until the service is bound.
     */
    private CastLauncher castLauncher;

    /**
     * Needs both intent media and a bound service. The Uri is turned into a string by
     * concatenation, and clearing intentResults afterwards makes a second call a no-op.
     */
    public void castPendingIntent() {
        if (intentResults != null && castLauncher != null) {
            castLauncher.play(MediaFactory.create("" + intentResults.getUri(), intentResults.getMimeType()), false);
            intentResults = null;
        }
    }

    public IntentParser.Results getIntentResults() {
        return intentResults;
    }

    /**
     * Skips null items, items titled "start_up.jpg", and finished playback. Otherwise it shows the
     * controller and asks the service to publish the playback state again.
     */
    private void showMediaIfPlaying(MediaItem item) {
        if (isFinishing() || isDestroyed())
            return;
        if (item == null)
            return;
        if (item.getTitle() != null && item.getTitle()
                .equals("start_up.jpg")) {
            return;
        }
        if (playService.getPlaybackState() != PlayerContract.PlaybackState.FINISHED) {
            showController(item);
            playService.notifyPlaybackChanged();
        }
    }

    /**
     * The transport methods are empty. Only onCompleted acts, replacing the controller with the
     * service's current media so its buttons update.
     */
    private PlayerContract.PlayerControls playServiceListener = new PlayerContract.PlayerControls() {
        @Override
        public void seekTo(int seek) {

        }

        @Override
        public void play() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void next() {
        }

        @Override
        public void previous() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void onCompleted() {
            // Update UI buttons
            if (null != playService) {
                showController(playService.getCurrentMedia());
            }
        }
    };

    /**
     * Created in startPlayService; set to null in onDestroy once unbound.
     */
    private PlayServiceConnection serviceConnection;
    /**
     * Shared by every device this activity connects to, and detached from the pending and
     * connected devices in onDestroy.
     */
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            if (isFinishing() || isDestroyed())
                return;
            if (pairingDialog != null && pairingDialog.isShowing()) {
                pairingDialog.dismiss();
            }
            // Cancels the 10 s timeout posted when the device was tapped, so its dialog does not
            // appear after a successful connection.
            handler.removeCallbacksAndMessages(null);
            if (device != null) {
                connectedDevice = device;
                // The service gets the device before CastListeners are told, so listeners that ask
                // the service see it.
                if (playService != null)
                    playService.setDevice(connectedDevice);
                dispatchDevice(device);
                invalidateOptionsMenu();
                castDeviceDialog.stopAnimations();
                castDeviceDialog.dismiss();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.device_connected), Toast.LENGTH_SHORT).show();
                // Media the launcher kept while no device was ready is played now, then cleared so
                // it plays only once.
                if (null != castLauncher) {
                    Playable pending = castLauncher.getCurrentMedia();
                    if (null != pending) {
                        castLauncher.play(pending, false);
                        castLauncher.setCurrentMedia(null);
                    }
                }
            }

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (isDestroyed() || isFinishing())
                return;

            // Only the cast icon changes on disconnect; playback state is not touched here.
            invalidateOptionsMenu();
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                      DeviceService.PairingType pairingType) {
            // Only FIRST_SCREEN pairing shows a dialog; PIN_CODE, MIXED and NONE do nothing.
            switch (pairingType) {
                case FIRST_SCREEN:
                    pairingDialog = DialogHelper.showConnectRequestDialog(MainActivity.this, device);
                    break;
                case PIN_CODE:
                    break;
                case MIXED:
                case NONE:
                default:
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added,
                                        List<String> removed) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (isFinishing() || isDestroyed())
                return;
            // Cancels the pending connection-timeout dialog, as onDeviceReady does.
            handler.removeCallbacksAndMessages(null);
            invalidateOptionsMenu();
            if (castDeviceDialog != null)
                castDeviceDialog.stopAnimations();
            if (pairingDialog != null && pairingDialog.isShowing()) {
                if (!isFinishing() && !isDestroyed())
                    pairingDialog.dismiss();
            }
            // Only an error message containing "denied access" shows the failure dialog. Other
            // failures just stop the dialog's animations and refresh the icon.
            String message = error.getMessage();
            if (message != null && message.contains("denied access")) {
                DialogHelper.showConnectFailDialog(MainActivity.this);
            }
        }
    };

    /**
     * A plain list with no duplicate check: a listener added twice is told twice about each
     * connected device.
     */
    private List<CastListener> listeners = new ArrayList<>();
    /**
     * Main-looper handler that holds only the connection timeout. removeCallbacksAndMessages(null)
     * clears everything it has queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void addCastListener(CastListener l) {
        listeners.add(l);
    }

    public void removeCastListener(CastListener l) {
        listeners.remove(l);
    }

    /**
     * Called from onDeviceReady after the service has received the device.
     */
    private void dispatchDevice(ConnectableDevice device) {
        for (CastListener l : listeners) {
            l.onDeviceConnected(device);
        }
    }

    private CastDeviceDialog.ActionListener deviceClickListener = new CastDeviceDialog.ActionListener() {
        @Override
        public void onItemClick(final CastDeviceDialog dialog, View view, int position) {
            // Tapping a device that is already connected does nothing.
            ConnectableDevice selecting = dialog.getDevice(position);
            if (!selecting.isConnected()) {
                // The timeout fires 10000 ms (10 s) after a tap on an unconnected device. It is
                // cancelled by the removeCallbacksAndMessages call in onDeviceReady,
                // onConnectionFailed and onPause, so the timeout dialog appears only if the device
                // has neither connected nor failed after 10 s with the activity in the foreground.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears anything else still queued before showing the timeout dialog.
                        handler.removeCallbacksAndMessages(null);
                        DialogHelper.showConnectionTimeoutDialog(MainActivity.this);
                    }
                }, 10000);
                // The order matters: current playback stops, the old device is released, the new
                // one connects, then the list refreshes to show the new state.
                stopCurrentPlayback();
                disconnectDevice();
                connectDevice(selecting);
                dialog.refreshDevices();
            }
        }

        @Override
        public void onDisconnectRequested(CastDeviceDialog dialog, int position) {
            // The current device is the service's device, so the tapped position is not needed.
            // Playback stops first, then the dialog refreshes and closes.
            stopCurrentPlayback();
            disconnectDevice();
            dialog.refreshDevices();
            dialog.dismiss();
        }

        @Override
        public void onRefreshRequested(final CastDeviceDialog dialog, final View refreshView) {
            // Rotating to 720 degrees over 2000 ms gives two full turns. Resetting to 0 at the end
            // lets the next refresh spin again from the start.
            refreshView.animate()
                    .rotation(360 * 2)
                    .setDuration(2000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            refreshView.setRotation(0);
                        }
                    }).start();

            // Closing the dialog mid-spin cancels the animation and resets the icon, so it does
            // not reopen rotated.
            dialog.setDismissListener(new CastDeviceDialog.DismissListener() {
                @Override
                public void onDismissed(CastDeviceDialog dialog) {
                    if (refreshView != null) {
                        refreshView.animate().cancel();
                        refreshView.setRotation(0);
                    }
                }
            });
        }
    };

}
