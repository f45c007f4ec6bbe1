/*
 * Runs the IPTV screen. It sets up the drawer, the toolbar and a permission fragment, then starts
 * and binds the playback service, whose binder lives in serviceBinder and is handed to fragments
 * through getPlayService. Cast targets are picked in a device dialog. Connecting attaches an
 * IptvDeviceListener to the device; when the device is ready, that listener stores it in the
 * service, rebuilds the menu and passes connect and disconnect events to the CastListener a
 * fragment registered. A ServiceListener on the binder shows the mini controller when the service
 * reports completion, and also at bind time if media is already current. On destroy, the listeners
 * are unhooked from the activity before unbinding.
 */
package com.torsavia.cast.xcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.ConnectableDeviceListener;
import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.util.List;

import unnamed.CastAnalytics;
import unnamed.DeviceCheck;
import unnamed.DimenUtil;
import unnamed.LanguageHelper;
import unnamed.LogHelper;
import unnamed.AppUtils;
import unnamed.BackPressHandler;
import unnamed.CastDeviceDialog;
import unnamed.MiniControllerFragment;
import unnamed.DialogHelper;
import unnamed.IptvFragment;
import unnamed.PermissionFragment;
import unnamed.CastListener;

public class IPTVActivity extends BaseActivity implements ServiceConnection,
        NavigationView.OnNavigationItemSelectedListener, PlayServiceProvider {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Optional hook a fragment installs. onBackPressed asks it first and falls back to the default
     * back action only when it is null or returns false.
     */
    private BackPressHandler backPressHandler;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every use first
     * checks it for null.
     */
    private PlayService.PlayBinder serviceBinder;
    /**
     * Set by a fragment. IptvDeviceListener passes it device connected and disconnected events,
     * and skips it while it is null.
     */
    private CastListener playerListener;
    private CastDeviceDialog castDeviceDialog;
    /**
     * Created on the first connect and reused for every later device. It is set to null only when
     * the activity detaches from the service while a device is present.
     */
    private IptvDeviceListener deviceListener;
    /**
     * Added to the binder in onServiceConnected and removed again in onServiceDisconnected.
     */
    private ServiceListener serviceListener;

    public void setBackPressHandler(BackPressHandler handler) {
        backPressHandler = handler;
    }

    public void setPlayerListener(CastListener listener) {
        playerListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw the layout behind a transparent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content extend under the status bar
            // without the layout jumping when bar visibility changes.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.iptv_act);
        initToolbar();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // IPTV is marked as the current entry. Video, audio and image are made uncheckable because
        // choosing them leaves for MainActivity rather than switching a page here.
        navigationView.setCheckedItem(R.id.iptv);
        navigationView.getMenu().findItem(R.id.video).setCheckable(false);
        navigationView.getMenu().findItem(R.id.audio).setCheckable(false);
        navigationView.getMenu().findItem(R.id.image).setCheckable(false);
        // Each header view gets its own version label; a version name of 3.2 shows as "v3.2".
        int size = navigationView.getHeaderCount();
        for(int i = 0; i<size; i++){
            ((TextView)navigationView.getHeaderView(i).findViewById(R.id.version_name)).setText("v"+ AppUtils.getVersionName());
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        // When the status bar is translucent, content starts beneath it, so the placeholder is
        // sized to the status bar height to push the toolbar below it.
        if (DeviceCheck.isTranslucentSupported()) {
            View placeholder = findViewById(R.id.place_holder);
            ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
            layoutParams.height = DimenUtil.getStatusBarHeight(getResources());
            placeholder.requestLayout();
        }
        // The permission fragment fills the container first and overrides the IPTV title set in
        // initToolbar. showDefaultFragment later swaps in IptvFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, PermissionFragment.newInstance()).commit();
        getSupportActionBar().setTitle(R.string.permission);

        // Create the controller before binding, because onCastUnavailable can be called once the
        // service connects.
        setupCastDeviceDialog();

        // startService keeps the service alive on its own after unbinding. bindService with
        // BIND_AUTO_CREATE then delivers the binder to onServiceConnected.
        Intent intent = new Intent(this, PlayService.class);
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.iptv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Does nothing until onCreate has found the drawer layout.
     */
    public void setDrawerOpen(boolean open) {
        if (drawerLayout != null) {
            if (open) {
                drawerLayout.openDrawer(Gravity.LEFT);
            } else {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressHandler == null || !backPressHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * LOCKED_CLOSED stops the drawer from being swiped open; UNLOCKED restores the normal
     * gestures.
     */
    public void setDrawerLocked(boolean lock) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(lock ?
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * commitAllowingStateLoss lets the swap go through even after state is saved, though the
     * change may then not survive a restore.
     */
    public void showDefaultFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new IptvFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // Only a PlayBinder is used; any other binder leaves serviceBinder null and registers no
        // listener.
        if (binder instanceof PlayService.PlayBinder) {
            serviceBinder = (PlayService.PlayBinder) binder;
            serviceListener = new ServiceListener(this);
            serviceBinder.addListener(serviceListener);
            // If the service is already playing something, for example after the activity is
            // recreated, the mini controller is shown at once instead of waiting for onCompleted.
            if (serviceBinder.getCurrentMedia() != null) {
                showDeviceFragment();
            }
        }
    }

    /**
     * Called when the service connection is lost (not on unbindService) and from onDestroy. It
     * removes both listeners so the service and device drop their references to this activity.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (serviceBinder != null) {
            serviceBinder.removeListener(serviceListener);
            ConnectableDevice device = serviceBinder.getDevice();
            if (device != null && deviceListener != null) {
                device.removeListener(deviceListener);
                deviceListener.detachActivity();
                deviceListener = null;
            }
            serviceBinder = null;
        }
    }

    /**
     * Returns null while unbound, so callers have to check the result.
     */
    @Override
    public PlayService.PlayBinder getPlayService() {
        return serviceBinder;
    }

    @Override
    public void onCastUnavailable() {
        // The dialog is null after onDestroy, so a late call does nothing.
        if (castDeviceDialog != null) {
            castDeviceDialog.show();
        }
    }

    /**
     * The dialog is built once; its action and dismiss listeners are installed on each call.
     */
    private void setupCastDeviceDialog() {
        if (castDeviceDialog == null) {
            castDeviceDialog = new CastDeviceDialog(this);
        }
        castDeviceDialog.setActionListener(new CastDeviceDialog.ActionListener() {
            @Override
            public void onItemClick(CastDeviceDialog dialog, View view, int position) {
                // A device that is already connected is left alone; another one replaces the
                // current device. The player hears of it from the device listener.
                ConnectableDevice selecting = dialog.getDevice(position);
                if (!selecting.isConnected()) {
                    // The old device's session is released and the device disconnected before the
                    // new device starts connecting.
                    disconnectDevice();
                    connectDevice(selecting);
                    dialog.refreshDevices();
                }
            }

            @Override
            public void onDisconnectRequested(CastDeviceDialog dialog, int which) {
                // The which index is not used; whatever device the service holds is disconnected.
                disconnectDevice();
                dialog.refreshDevices();
                dialog.dismiss();
            }

            @Override
            public void onRefreshRequested(CastDeviceDialog dialog, View view) {
                dialog.refreshDevices();
            }
        });
        // The menu is rebuilt on every dismissal, whatever the state.
        castDeviceDialog.setDismissListener(new CastDeviceDialog.DismissListener() {
            @Override
            public void onDismissed(CastDeviceDialog dialog) {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * The session is released while the device is still held, and only then is the device
     * disconnected. Nothing happens when unbound or when no device is set.
     */
    private void disconnectDevice() {
        if (serviceBinder != null && serviceBinder.getDevice() != null) {
            serviceBinder.releaseSession();
            serviceBinder.getDevice().disconnect();
        }
    }

    private void connectDevice(ConnectableDevice device) {
        if (deviceListener == null) {
            deviceListener = new IptvDeviceListener(this);
        }
        // The listener goes on before connect so that the readiness, pairing and failure callbacks
        // that connect triggers reach it.
        device.addListener(deviceListener);
        device.connect();
    }

    public ConnectableDevice getConnectedDevice() {
        // Null either when unbound or when the service has no device.
        return serviceBinder == null ? null : serviceBinder.getDevice();
    }

    public boolean isCasting() {
        // True only when bound and the service itself reports a connection.
        return serviceBinder != null && serviceBinder.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the action listener and stopping discovery keeps the dialog from calling back
        // into a destroyed activity.
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            castDeviceDialog.stopDiscovery();
            castDeviceDialog = null;
        }
        // Drops the service and device listeners, so neither keeps this activity.
        onServiceDisconnected(null);
        unbindService(this);
    }

    private void showDeviceFragment() {
        // A fresh controller replaces whatever is in fragment_container. Its media item is null
        // when unbound.
        MiniControllerFragment fragment = new MiniControllerFragment();
        fragment.setMediaItem(serviceBinder == null ? null : serviceBinder.getCurrentMedia());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every selection.
        drawerLayout.closeDrawer(GravityCompat.START);
        // An entry that is already checked, such as IPTV while on this screen, does nothing more.
        if (item.isChecked()) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.iptv:
                CastAnalytics.sendClick("iptv", "drawer_menu/iptv");
                // Reached only when IPTV is not the checked entry. It starts another instance and
                // keeps this one.
                startActivity(new Intent(this, IPTVActivity.class));
                break;
            case R.id.video:
                CastAnalytics.sendClick("iptv", "drawer_menu/video");
                // Video, audio and image open MainActivity with nav_pos 0, 1 and 2, reset the
                // checked entry to IPTV and finish this activity.
                startActivity(new Intent(IPTVActivity.this, MainActivity.class).putExtra("nav_pos", 0));
                navigationView.setCheckedItem(R.id.iptv);
                finish();
                break;
            case R.id.audio:
                CastAnalytics.sendClick("iptv", "drawer_menu/audio");
                startActivity(new Intent(IPTVActivity.this, MainActivity.class).putExtra("nav_pos", 1));
                navigationView.setCheckedItem(R.id.iptv);
                finish();
                break;
            case R.id.image:
                CastAnalytics.sendClick("iptv", "drawer_menu/image");
                startActivity(new Intent(IPTVActivity.this, MainActivity.class).putExtra("nav_pos", 2));
                navigationView.setCheckedItem(R.id.iptv);
                finish();
                break;
            case R.id.web_browser:
                CastAnalytics.sendClick("iptv", "drawer_menu/web");
                // Stores web_clicked as true and finishes without starting any screen itself.
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("web_clicked", true).apply();
                finish();
                break;
            // History, bookmarks, premium, help and settings open on top and leave this activity
            // running.
            case R.id.history:
                CastAnalytics.sendClick("iptv", "drawer_menu/history");
                HistoryActivity.startHistoryActivity(IPTVActivity.this);
                break;
            case R.id.book_marks:
                CastAnalytics.sendClick("iptv", "drawer_menu/bookmarks");
                startActivity(new Intent(IPTVActivity.this, BookmarkActivity.class));
                break;
            case R.id.premium:
                CastAnalytics.sendClick("iptv", "drawer_menu/premium");
                startActivity(new Intent(IPTVActivity.this, PremiumActivity.class));
                break;
            case R.id.share:
                CastAnalytics.sendClick("iptv", "drawer_menu/share");
                AppUtils.shareText(this,
                        "Hey, an amazing cast to TV app recommend to you!\nhttps://play.google.com/store/apps/details?id=" + getPackageName() + "\n");
                break;
            case R.id.rate_us:
                CastAnalytics.sendClick("iptv", "drawer_menu/rate_us");
                DialogHelper.showRateDialog(this);
                break;
            case R.id.help:
                CastAnalytics.sendClick("iptv", "drawer_menu/help");
                startActivity(new Intent(this, WebActivity.class));
                break;
            case R.id.setting:
                CastAnalytics.sendClick("iptv", "drawer_menu/setting");
                startActivity(new Intent(this, SettingActivity.class));
                break;
            // Unlike every other entry, this one sends no click event.
            case R.id.recent:
                startActivity(new Intent(this, RecentVideoActivity.class));
                break;
        }
        return true;
    }

    /**
     * This class is static and holds the activity explicitly. Only onCompleted (the media is
     * loaded on the device) acts; the other playback events are ignored.
     */
    static class ServiceListener implements PlayerContract.PlayerControls {

        /**
         * Held strongly; the binder lets go of this listener in onServiceDisconnected.
         */
        private IPTVActivity activity;

        public ServiceListener(IPTVActivity activity) {
            this.activity = activity;
        }

        /**
         * Playback commands from the service need no reaction on this screen.
         */
        @Override
        public void play() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void previous() {

        }

        @Override
        public void next() {

        }

        @Override
        public void seekTo(int position) {

        }

        @Override
        public void onCompleted() {
            // Rebuilds the mini controller from the binder's current media.
            activity.showDeviceFragment();
        }
    }

    /**
     * Passes events from the connecting device to the activity while attached. After
     * detachActivity, every callback except onCapabilityUpdated only removes itself from the
     * reporting device.
     */
    static class IptvDeviceListener implements ConnectableDeviceListener {

        private IPTVActivity activity;
        /**
         * Dialog from a first-screen pairing request. It is kept so it can be closed when the
         * device becomes ready or fails.
         */
        private AlertDialog pairingDialog;

        IptvDeviceListener(IPTVActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            if (detached(device)) return;
            // On readiness, the pairing dialog and the device picker close and a toast confirms
            // the connection. The service gets the device before the menu rebuild and the player
            // callback.
            if (pairingDialog != null && pairingDialog.isShowing()) {
                pairingDialog.dismiss();
            }
            if (activity.castDeviceDialog != null) {
                activity.castDeviceDialog.dismiss();
            }
            LogHelper.showToast(R.string.device_connected);
            if (activity.serviceBinder != null) {
                activity.serviceBinder.setDevice(device);
            }
            activity.invalidateOptionsMenu();
            if (activity.playerListener != null) {
                activity.playerListener.onDeviceConnected(device);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (detached(device)) return;
            if (activity.playerListener != null) {
                activity.playerListener.onDeviceDisconnected(device);
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (detached(device)) return;
            // The listener removes itself from a failed device; a later connectDevice adds it
            // back.
            if (device != null)
                device.removeListener(this);
            // Dialog work stops here for a finishing or destroyed activity, though the listener
            // has already been removed.
            if (activity.isFinishing() || activity.isDestroyed())
                return;
            if (pairingDialog != null && pairingDialog.isShowing() &&
                    !activity.isFinishing() && !activity.isDestroyed()) {
                pairingDialog.dismiss();
            }
            // Only a message containing "denied access" shows the connect-fail dialog. Other
            // failures only close the pairing dialog.
            String message = error.getMessage();
            if (message != null && message.contains("denied access")) {
                DialogHelper.showConnectFailDialog(activity);
            }
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            if (detached(device)) return;
            // FIRST_SCREEN is the only pairing type that shows a request dialog; all others are
            // ignored.
            switch (pairingType) {
                case FIRST_SCREEN:
                    pairingDialog = DialogHelper.showConnectRequestDialog(activity, device);
                    break;
                default:
                    break;
            }
        }

        /**
         * Called from onServiceDisconnected. From then on each callback goes through detached and
         * touches no activity state.
         */
        public void detachActivity() {
            activity = null;
        }

        /**
         * Once detached, the listener can still sit on a device the screen connected earlier; it
         * then only takes itself off the device that reports.
         */
        private boolean detached(ConnectableDevice device) {
            if (activity != null) return false;
            if (device != null) device.removeListener(this);
            return true;
        }
    }
}
