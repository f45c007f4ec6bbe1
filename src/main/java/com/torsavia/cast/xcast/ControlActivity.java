/*
 * Hosts playback control for one media type. It binds to PlayService and, once the binder arrives,
 * shows an image-remote or media-player fragment and tracks the cast device the binder holds.
 * Picking a device goes through a device-list dialog whose clicks stop playback, release the old
 * device and connect the new one. deviceListener and discoveryListener react to ready, failed,
 * disconnected and vanished devices by updating the options menu and dialogs. Since the binder
 * arrives asynchronously, code checks playBinder for null, and onDestroy undoes the bus,
 * discovery, service and listener registrations made in onCreate and onServiceConnected.
 */
package com.torsavia.cast.xcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.ConnectableDeviceListener;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.core.discovery.DiscoveryManagerListener;
import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.AdManager;
import com.torsavia.cast.xcast.ad.InterstitialAdManager;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.view.GuideView;
import com.zjlib.permissionguide.PermissionGuide;
import com.zjlib.permissionguide.utils.PermissionUtils;

import java.util.HashSet;
import java.util.List;

import unnamed.CastDeviceDialog;
import unnamed.ConnectedDeviceDialog;
import unnamed.DeviceBusHolder;
import unnamed.MediaItem;
import unnamed.ControlHost;
import unnamed.DialogHelper;
import unnamed.MediaUtils;
import unnamed.WifiUtil;
import unnamed.LanguageHelper;
import unnamed.LogHelper;
import unnamed.DimenUtil;
import unnamed.CastAnalytics;
import com.squareup.otto.Subscribe;
import unnamed.AnalyticsConfig;

public class ControlActivity extends BaseActivity
        implements PlayServiceProvider {
    /**
     * Set in onServiceConnected and cleared in onDestroy; the bind completes after onCreate
     * returns, so each reader checks it for null first.
     */
    private PlayService.PlayBinder playBinder;
    private AppCompatImageView toolbarIcon;
    /**
     * Compared in onResume against the current language index plus one to detect a language
     * change.
     */
    private int language;
    /**
     * Hosts refreshed when the language changes; being a set, adding the same host twice keeps a
     * single entry.
     */
    private HashSet<ControlHost> playListeners = new HashSet<>();

    public void addPlayListener(ControlHost controlHost) {
        playListeners.add(controlHost);
    }

    public void removePlayListener(ControlHost controlHost) {
        playListeners.remove(controlHost);
    }

    /**
     * Called from onLanguageChanged so each registered host can redraw its text.
     */
    public void notifyPlayListeners() {
        for (ControlHost controlHost : playListeners) {
            controlHost.onRefresh();
        }
    }

    /**
     * Main-thread handler that receives only the connection-timeout runnable, so
     * removeCallbacksAndMessages(null) on it cancels that timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Device last passed to connectDevice; onConnectionFailed compares against it and onDestroy
     * detaches deviceListener from it.
     */
    private ConnectableDevice connectedDevice;
    private CastDeviceDialog castDeviceDialog;
    private PlayServiceConnection playServiceConnection;
    /**
     * Set once the device-lost dialog is shown, so repeated removal events cannot stack several
     * dialogs.
     */
    private boolean deviceLostShown;
    /**
     * Pairing-request dialog from onPairingRequired, dismissed when the device becomes ready or
     * fails to connect.
     */
    private AlertDialog connectDialog;

    /**
     * From the playing_type extra: 0 video, 1 audio, 2 image, -1 when absent; 2 selects the image
     * remote fragment.
     */
    private int playingType;
    /**
     * From the key_refresh extra; the -1 default leaves refresh disabled, see isRefreshEnabled.
     */
    private int refreshKey;
    private String playingPage;
    /**
     * True when the system ignores battery optimisation for this app; set in onResume and used to
     * hide the warning menu item.
     */
    private boolean hasPermissionGuide;

    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice device) {

        }

        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice device) {

        }

        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice device) {
            // Acts only when the removed device is the one the play service casts to and it is
            // still connected: it is disconnected and the user is told, and that dialog's OK stops
            // playback and closes the screen.
            if (playBinder != null && playBinder.getDevice() != null
                    && playBinder.getDevice() == device
                    && device.isConnected()) {
                device.disconnect();
                showDeviceLostDialog();
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {

        }
    };
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            // Skips all work once teardown has begun, so no dialogs or menus are touched on a
            // closing activity.
            if (isDestroyed() || isFinishing())
                return;
            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
            // Cancels the ten-second timeout posted when the user picked this device.
            handler.removeCallbacksAndMessages(null);
            if (device != null) {
                if (playBinder != null) {
                    // Hands the newly ready device to the service so later playback targets it.
                    playBinder.setDevice(device);
                }
                // Rebuilds the menu so the cast item switches to the connected icon.
                invalidateOptionsMenu();
                castDeviceDialog.stopAnimations();
                castDeviceDialog.dismiss();
                Toast.makeText(ControlActivity.this, getResources().getString(R.string.device_connected), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (isFinishing() || isDestroyed())
                return;
            // Redraws the menu so the cast item reverts to the unconnected icon.
            invalidateOptionsMenu();
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            // Only first-screen pairing shows a request dialog here; the dialog is kept in
            // connectDialog so ready or failure callbacks can dismiss it.
            switch (pairingType) {
                case FIRST_SCREEN:
                    connectDialog = DialogHelper.showConnectRequestDialog(ControlActivity.this, device);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (isFinishing() || isDestroyed())
                return;
            // Only failures of the device being connected or the one the play service is using
            // are handled; failures of other devices are ignored.
            if (device == connectedDevice || (playBinder != null && device == playBinder.getDevice())) {
                // Cancels the pending connection-timeout dialog, as onDeviceReady does.
                handler.removeCallbacksAndMessages(null);
                invalidateOptionsMenu();
                if (castDeviceDialog != null) {
                    castDeviceDialog.stopAnimations();
                }
                if (connectDialog != null && connectDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                    connectDialog.dismiss();
                }
                // The connect-fail dialog appears only when the error text contains "denied
                // access"; other failures just reset the menu, animations and dialogs.
                String errorMsg = error.getMessage();
                if (errorMsg != null && errorMsg.contains("denied access"))
                    DialogHelper.showConnectFailDialog(ControlActivity.this);
            }
        }
    };
    private GuideView guideView;
    private int totalPlayTime = 0;
    private long resumeTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control3);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // The analytics screen name comes from the type: playing_type 1 gives "Play/Audio", and an
        // unknown type leaves just "Play/".
        playingType = getIntent().getIntExtra("playing_type", -1);
        refreshKey = getIntent().getIntExtra("key_refresh", -1);
        playingPage = "Play/";
        switch (playingType) {
            case 0:
                playingPage += "Video";
                break;
            case 1:
                playingPage += "Audio";
                break;
            case 2:
                playingPage += "Image";
                break;
            default:
                break;
        }
        // The binder arrives later in onServiceConnected, which is where the fragment is chosen
        // and shown.
        bindPlayService();
        setupDeviceList();
        setupToolbar();
        initAds();
        // Registers onFinishEvent on the shared bus; onDestroy unregisters it.
        DeviceBusHolder.getBus().register(this);
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().addListener(discoveryListener);
        }
        AnalyticsConfig analyticsConfig = new AnalyticsConfig();
        analyticsConfig.appIcon = R.mipmap.icon_app;
        analyticsConfig.name = getString(R.string.app_name_launcher);
        analyticsConfig.enabled = true;
        // The permission guide is configured with the app's icon and name before it is started.
        PermissionGuide.getInstance().init(this, analyticsConfig);
        PermissionGuide.getInstance().start(this);
    }

    /**
     * Shows a non-cancelable dialog at most once per activity; its only button stops playback and
     * finishes, so the user must leave the screen.
     */
    private void showDeviceLostDialog() {
        if (isFinishing() || isDestroyed() || deviceLostShown)
            return;
        deviceLostShown = true;
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(R.string.device_lost_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (playBinder != null) {
                            playBinder.stopPlayback();
                        }
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen name built in onCreate each time the activity becomes visible.
        CastAnalytics.sendScreen(playingPage);
    }

    /**
     * Creates a fresh device dialog and wires its callbacks; onLanguageChanged calls this again so
     * the dialog is rebuilt with new strings.
     */
    private void setupDeviceList() {
        castDeviceDialog = new CastDeviceDialog(this);
        castDeviceDialog.setActionListener(new CastDeviceDialog.ActionListener() {
            @Override
            public void onItemClick(CastDeviceDialog deviceListDialog, View view, int position) {
                final ConnectableDevice device = deviceListDialog.getDevice(position);
                // Clicking an already connected device does nothing. Otherwise the timeout is
                // armed first, then playback is stopped and the old device released before the new
                // one connects; onDeviceReady or onConnectionFailed later cancels the timeout.
                if (!device.isConnected()) {
                    // Show a timeout dialog if the device is not ready within 10 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Also drops any timeout posted by a second click, so only one timeout
                            // dialog appears.
                            handler.removeCallbacksAndMessages(null);
                            DialogHelper.showConnectionTimeoutDialog(ControlActivity.this);
                        }
                    }, 10000);
                    stopCurrentPlayback();
                    disconnectDevice();
                    connectDevice(device);
                    deviceListDialog.refreshDevices();
                }
            }

            @Override
            public void onDisconnectRequested(CastDeviceDialog deviceListDialog, int position) {
                // Stops playback and drops the device, then closes the dialog and the activity
                // since nothing is left to control.
                stopCurrentPlayback();
                disconnectDevice();
                deviceListDialog.refreshDevices();
                deviceListDialog.dismiss();
                finish();
            }

            @Override
            public void onRefreshRequested(CastDeviceDialog deviceListDialog, final View refreshView) {
                // Spins the refresh icon two full turns over two seconds and resets the rotation
                // at the end so the next spin starts from zero.
                refreshView.animate().rotation(720).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        refreshView.setRotation(0);
                    }
                }).start();
                // If the dialog closes during a spin, the rotation is reset.
                deviceListDialog.setDismissListener(new CastDeviceDialog.DismissListener() {
                    @Override
                    public void onDismissed(CastDeviceDialog castDeviceDialog) {
                        if (refreshView != null && refreshView.getAnimation() != null) {
                            refreshView.getAnimation().cancel();
                            refreshView.setRotation(0);
                        }
                    }
                });
            }
        });
    }

    public void stopCurrentPlayback() {
        // Stop only if something is playing or a slideshow runs. The current item is enabled again
        // so it can be chosen afterwards.
        if (playBinder != null && (playBinder.isPlaying() || playBinder.isSlideshowRunning())) {
            playBinder.stopPlayback();
            MediaItem currentMedia = playBinder.getCurrentMedia();
            if (currentMedia != null) {
                currentMedia.setEnabled(true);
            }
        }
    }

    /**
     * Releases the play service's session first, then disconnects its device; does nothing when
     * the service has no device.
     */
    private void disconnectDevice() {
        if (playBinder != null
                && playBinder.getDevice() != null) {
            playBinder.releaseSession();
            playBinder.getDevice().disconnect();
        }
    }

    /**
     * Remembers the device even when null, attaches deviceListener so ready, pairing and failure
     * events reach this activity, then starts connecting.
     */
    private void connectDevice(ConnectableDevice device) {
        connectedDevice = device;
        if (device != null) {
            device.addListener(deviceListener);
            device.connect();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(Color.parseColor("#212121"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#000000"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
    }

    /**
     * Starting the service as well as binding keeps it running after this activity unbinds, per
     * Android service rules; BIND_AUTO_CREATE creates it if needed.
     */
    private void bindPlayService() {
        playServiceConnection = new PlayServiceConnection();
        Intent serviceIntent = new Intent(this, PlayService.class);
        startService(serviceIntent);
        bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every invalidateOptionsMenu call, so the cast icon, warning item and guide
        // bubble are rebuilt each time.
        MenuItem castItem = menu.findItem(R.id.cast);
        if (playBinder != null && playBinder.getDevice() != null && playBinder.getDevice().isConnected()) {
            castItem.setIcon(R.drawable.ic_cast_connected);
        } else {
            castItem.setIcon(R.drawable.ic_cast);
        }
        MenuItem warningItem = menu.findItem(R.id.warning);
        // The warning item shows only on API 23 and later, and only while battery optimisation is
        // not ignored for this app.
        if (!hasPermissionGuide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            warningItem.setVisible(true);
        } else {
            warningItem.setVisible(false);
        }


        // A new button becomes the warning item's action view on each pass; it turns white once
        // the user has clicked it or a "success" preference exists.
        AppCompatImageButton imageButton = new AppCompatImageButton(this);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        boolean isClicked = LanguageHelper.getPreferences(MyApplication.getAppContext()).getBoolean("battery_clicked", false);
        boolean isSuccess = LanguageHelper.getPreferences(MyApplication.getAppContext()).contains("success");
        if (isClicked || isSuccess) {
            imageButton.setImageResource(R.drawable.ic_icon_warning_white);
        } else {
            imageButton.setImageResource(R.drawable.ic_icon_warning);
        }
        warningItem.setActionView(imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showBatteryOptimizationDialog(ControlActivity.this);
                // Records the click so later passes draw the white icon.
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("battery_clicked", true).apply();
            }
        });

        // The guide bubble is shown to new users only while the warning item is visible and no
        // "success" key exists; any earlier guide is removed first because this method can run
        // many times.
        if (LanguageHelper.getPreferences(MyApplication.getAppContext()).getBoolean("new_user", true)) {
            final View decorView = getWindow().getDecorView();
            if (decorView != null && decorView instanceof FrameLayout && warningItem.isVisible() && !isSuccess) {
                if (guideView != null && guideView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) guideView.getParent();
                    parent.removeView(guideView);
                    guideView = null;
                }
                guideView = new GuideView(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Offsets the bubble below the status bar because it is added directly to the
                // window's decor view.
                layoutParams.topMargin = DimenUtil.getStatusBarHeight(getResources());
                guideView.setLayoutParams(layoutParams);
                ((FrameLayout) decorView).addView(guideView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageButton.setElevation(DimenUtil.dpToPx(this, 4f));
                }
                guideView.setAnchorView(imageButton);
                guideView.setTitle(getString(R.string.warning));
                guideView.setSubtitle(getString(R.string.battery_opti_msg_short, getString(R.string.app_name)));
                guideView.show();
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the guide clears new_user so it is not shown again, then removes
                        // it from the decor view.
                        LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("new_user", false).apply();
                        guideView.dismiss();
                        ((FrameLayout) decorView).removeView(guideView);
                        guideView = null;
                    }
                });

            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.cast) {
            CastAnalytics.sendClick("playing_page", "cast");
            if (isDeviceConnected()) {
                // A connected device gets the connected-device dialog; otherwise the device picker
                // opens.
                ConnectedDeviceDialog deviceDialog = new ConnectedDeviceDialog(this, playBinder == null ? null : playBinder.getDevice());
                deviceDialog.setDisconnectListener(new ConnectedDeviceDialog.DisconnectListener() {
                    @Override
                    public void onDisconnect() {
                        // Disconnecting from that dialog stops playback and any running slideshow,
                        // then closes the screen.
                        if (playBinder != null) {
                            playBinder.stopPlayback();
                            if (playBinder.isSlideshowRunning()) {
                                playBinder.stopSlideshow();
                            }
                        }
                        finish();
                    }
                });
                deviceDialog.show();
            } else {
                castDeviceDialog.show();
            }
            // With no connected device and no Wi-Fi, a tip toast is shown alongside the picker.
            if (!isDeviceConnected() && !WifiUtil.isWifiConnected(this)) {
                LogHelper.showToast(R.string.no_wifi_tips);
            }
        } else if (item.getItemId() == R.id.faq) {
            CastAnalytics.sendClick("playing_page", "faq");
            // Remote media or an HLS playlist opens the web-play help section; local files and the
            // no-media case open the play section.
            if (playBinder != null && playBinder.getCurrentMedia() != null) {
                MediaItem mediaItem = playBinder.getCurrentMedia();
                if (!MediaUtils.isLocalFile(mediaItem.getPath()) || mediaItem.getMime().equals("application/vnd.apple.mpegurl")) {
                    startActivity(new Intent(this, WebActivity.class).putExtra("anchor", "web_play"));
                    return true;
                }
            }
            startActivity(new Intent(this, WebActivity.class).putExtra("anchor", "play"));
        } else if (item.getItemId() == R.id.warning) {
            CastAnalytics.sendClick("playing_page", "battery_warning");
            DialogHelper.showBatteryOptimizationDialog(this);
        } else if (item.getItemId() == R.id.setting) {
            CastAnalytics.sendClick("playing_page", "setting");
            startActivity(new Intent(this, SettingActivity.class));
        }
        return true;
    }

    public void checkPermissionGuide() {
        // Opens the battery guide only while the app is still subject to battery optimisation.
        if (!PermissionUtils.isBatteryOptimizationIgnored(this)) {
            PermissionGuide.getInstance().showGuide(this, false, true, false, true);
        }
    }

    public boolean isDeviceConnected() {
        return playBinder != null && playBinder.getDevice() != null && playBinder.getDevice().isConnected();
    }


    @Override
    public PlayService.PlayBinder getPlayService() {
        // Callers get null during teardown and must handle it.
        if (isFinishing() || isDestroyed())
            return null;
        return playBinder;
    }

    @Override
    public void onCastUnavailable() {
        if (castDeviceDialog != null) {
            castDeviceDialog.show();
        }
    }

    class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a PlayBinder is accepted; listening to the device the service already holds
            // lets events for an existing connection reach this activity.
            if (service != null && service instanceof PlayService.PlayBinder) {
                playBinder = (PlayService.PlayBinder) service;
                ConnectableDevice device = playBinder.getDevice();
                if (device != null) {
                    device.addListener(deviceListener);
                }
                // Type 2 (image) gets the remote fragment; every other type, including -1, gets
                // the media player.
                if (playingType == 2) {
                    showRemoteFragment();
                } else {
                    showPlayFragment();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public void showRemoteFragment() {
        // commitAllowingStateLoss lets the replace run even if the service callback arrives after
        // state was saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                new ImagePlayerFragment()).commitAllowingStateLoss();
    }

    public void showPlayFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                new MediaPlayerFragment()).commitAllowingStateLoss();
    }

    public boolean isRefreshEnabled() {
        // Refresh is on only for a positive key; the -1 default and 0 both leave it off.
        return refreshKey > 0;
    }

    public void setRefreshKey(int refreshKey) {
        this.refreshKey = refreshKey;
    }

    @Override
    protected void onDestroy() {
        // Exceptions from super.onDestroy are printed and swallowed so the cleanup below still
        // runs.
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (guideView != null) {
            guideView.dismiss();
            guideView = null;
        }
        if (playServiceConnection != null) {
            // Unbinding does not stop the service, because it was also started in bindPlayService.
            unbindService(playServiceConnection);
            playServiceConnection = null;
        }
        DeviceBusHolder.getBus().unregister(this);
        if (discoveryListener != null) {
            if (DiscoveryManager.getInstance() != null)
                DiscoveryManager.getInstance().removeListener(discoveryListener);
            discoveryListener = null;
        }
        // deviceListener was attached both to the last connected device and to the service's
        // device, so it is removed from each.
        if (connectedDevice != null) {
            connectedDevice.removeListener(deviceListener);
        }
        if (playBinder != null && playBinder.getDevice() != null) {
            playBinder.getDevice().removeListener(deviceListener);
            deviceListener = null;
            playBinder = null;
        }
        if (castDeviceDialog != null) {
            // Detaches the dialog's callbacks and stops its discovery so the dialog no longer
            // calls into this activity.
            castDeviceDialog.setActionListener(null);
            castDeviceDialog.stopDiscovery();
            castDeviceDialog = null;
        }
        if (toolbarIcon != null) {
            toolbarIcon.setOnClickListener(null);
            toolbarIcon = null;
        }
    }

    @Subscribe
    public void onFinishEvent(DeviceBusHolder.DeviceEvent event) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timing resumes here and pauses in onPause, so only foreground time is counted.
        startPlayTimer();
        if (PermissionUtils.isBatteryOptimizationIgnored(this)) {
            hasPermissionGuide = true;
        } else {
            hasPermissionGuide = false;
        }
        // Adding 1 means the first resume differs from the initial 0 and runs onLanguageChanged,
        // unless the index is -1.
        int current = LanguageHelper.getLanguageIndex(this) + 1;
        if (current != language) {
            language = current;
            onLanguageChanged();
        }
        // Rebuilds the menu so the warning item and guide follow the battery state just read.
        invalidateOptionsMenu();
    }

    private void onLanguageChanged() {
        // Resets the title and rebuilds the device dialog so their text uses the new language,
        // then refreshes registered hosts.
        getSupportActionBar().setTitle(R.string.app_name);
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            setupDeviceList();
        }
        notifyPlayListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending connection timeout so its dialog does not appear while paused.
        handler.removeCallbacksAndMessages(null);
        pausePlayTimer();
        // When the activity is leaving for good, the interstitial is released and the play time
        // reset.
        if (isFinishing()) {
            InterstitialAdManager.getInstance().release();
            totalPlayTime = 0;
        }
    }

    private void initAds() {
        AdManager.getInstance().init(MyApplication.getAppContext());
        // Interstitials load only when ads are enabled after init.
        if (AdManager.getInstance().isAdEnabled()) {
            InterstitialAdManager.getInstance().load();
        }
    }

    public void startPlayTimer() {
        // A resumeTime of -1 means stopped; starting again while running keeps the first start
        // time.
        if (resumeTime == -1) {
            resumeTime = System.currentTimeMillis();
        }
    }

    public void pausePlayTimer() {
        if (resumeTime != -1) {
            // Adds elapsed milliseconds: resumed at 1000 and paused at 4000 adds 3000, then marks
            // the timer stopped so a second pause adds nothing.
            totalPlayTime += System.currentTimeMillis() - resumeTime;
            resumeTime = -1;
        }
    }
}
