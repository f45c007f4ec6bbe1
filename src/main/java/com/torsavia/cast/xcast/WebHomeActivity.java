/*
 * Hosts the home screen for casting web video: a drawer menu, a grid of site tabs, a search
 * overlay that opens typed or suggested URLs in WebBrowser, and a cast button that connects to a
 * device. In onCreate it binds PlayService and BillingService, builds the toolbar, views and
 * device callbacks, then forwards any incoming intent. The PlayService binder, once bound, is the
 * shared state: the device listener stores the connected device on it, the cast icon reads it, and
 * the mini controller shows its current media. The main-thread handler carries a connection
 * timeout and a first-launch drawer opening, and onPause and successful or failed connections
 * clear both at once.
 */
package com.torsavia.cast.xcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.ConnectableDeviceListener;
import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.AdPreloader;
import com.torsavia.cast.xcast.iab.BillingService;
import com.torsavia.cast.xcast.intent.IntentParser;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract.PlaybackState;
import com.torsavia.cast.xcast.service.PlayerContract.PlayerControls;
import com.torsavia.cast.xcast.view.BlockerDialog;
import com.torsavia.cast.xcast.view.KeyboardVisibilityWatcher;
import com.torsavia.cast.xcast.view.HowToUseDialog;
import com.torsavia.cast.xcast.view.LineIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.SuggestionAdapter;
import unnamed.BaseItemAdapter;
import unnamed.WebTabAdapter;
import unnamed.ConnectedDeviceDialog;
import unnamed.CastDeviceDialog;
import unnamed.WebTab;
import unnamed.DeviceBusHolder;
import unnamed.MediaItem;
import unnamed.MiniControllerFragment;
import unnamed.RateTypeHelper;
import unnamed.DialogHelper;
import unnamed.Prefs;
import unnamed.LanguageHelper;
import unnamed.RateHelper;
import unnamed.DimenUtil;
import unnamed.AppUtils;
import unnamed.CastAnalytics;
import unnamed.RemoteConfigManager;
import com.squareup.otto.Subscribe;

public class WebHomeActivity extends BaseActivity implements BaseItemAdapter.ItemClickListener, NavigationView.OnNavigationItemSelectedListener, TextWatcher, View.OnClickListener, PlayServiceProvider {

    private DrawerLayout drawerLayout;
    private KeyboardVisibilityWatcher keyboardWatcher;

    private ActionBarDrawerToggle drawerToggle;

    private CastDeviceDialog castDeviceDialog;

    private AlertDialog pairingDialog;

    private PlayService.PlayBinder playBinder;

    private PlayConnection playConnection;

    private TextView premiumText;

    private View learnPremiumView;

    private View howToUseView;

    /**
     * Bound to the main looper so posted runnables can touch views;
     * removeCallbacksAndMessages(null) on it clears every pending post together.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Payload forwarded from the launching intent: a parcelable extra if present, else the result
     * of parsing the intent.
     */
    private Parcelable refOrStream;

    private WebTabAdapter tabAdapter;

    private View imageIndex;

    private ConnectableDeviceListener deviceListener;

    private NavigationView navigationView;

    /**
     * Holds the language index plus one, so the initial 0 means no menu has been built for any
     * language yet.
     */
    private int language;

    private View mainContent;

    private Toolbar toolbar;

    /**
     * Only onCompleted acts: it redraws the mini controller for the binder's current media; the
     * other control callbacks are left empty.
     */
    private PlayerControls serviceListener = new PlayerControls() {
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
        public void next() {

        }

        @Override
        public void previous() {

        }

        @Override
        public void seekTo(int position) {

        }

        @Override
        public void onCompleted() {
            if (playBinder != null) {
                showMiniController(playBinder.getCurrentMedia());
            }
        }
    };

    private CastDeviceDialog.ActionListener deviceClickListener;

    /**
     * Keeps BillingService bound while this activity lives; neither callback acts on the binder.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Posted for 3000 ms in onResume and removed in onPause, so the rate check runs only if the
     * screen stays resumed that long.
     */
    private Runnable rateRunnable = new Runnable() {
        @Override
        public void run() {
            maybeShowRateDialog();
        }
    };

    /**
     * Acts only on IME_ACTION_GO with non-empty text; returning false for anything else lets the
     * system handle that action.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (!TextUtils.isEmpty(autoCompleteInput.getText())) {
                    hideInputView();
                    CastAnalytics.sendClick("web_home", "user_input_url/"+autoCompleteInput.getText().toString());
                    loadUrl(autoCompleteInput.getText().toString());
                    handled = true;
                }
            }
            return handled;
        }
    };

    private AutoCompleteTextView autoCompleteInput;

    private View inputView;

    /**
     * Serves the overlay's back and close buttons: back removes the overlay and keyboard, close
     * only empties the text and keeps the overlay open.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                hideInputView();
            } else if (v.getId() == R.id.close) {
                if (autoCompleteInput != null) {
                    autoCompleteInput.setText("");
                }
            }
        }
    };

    private View inputTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lollipop and later: the layout is drawn under a transparent status bar, which is why
        // initViews and initInputView size placeholder views to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
        setContentView(R.layout.web_act);

        // initToolbar must run before initViews, because the drawer toggle built there takes the
        // toolbar field.
        bindPlayService();
        bindBillingService();
        initToolbar();
        initViews();
        initDeviceCallbacks();

        keyboardWatcher = new KeyboardVisibilityWatcher();
        keyboardWatcher.attach(this);
        keyboardWatcher.setListener(new KeyboardVisibilityWatcher.Listener() {
            @Override
            public void onVisibilityChanged(boolean shown) {
                // Content slides down while the soft keyboard shows and back up when it hides. Hiding
                // also closes the input overlay.
                if (!shown) {
                    slideContentUp();
                    hideInputView();
                } else {
                    slideContentDown();
                }
            }
        });

        // Registered here and unregistered in onDestroy, so onFinishSelf receives bus events for
        // this activity's whole life.
        DeviceBusHolder.getBus().register(this);

        Prefs.putBoolean("SplashAdNew", false);
        AdPreloader.getInstance().preload();

        // A screen rebuilt (turned, or restored) has already forwarded its intent.
        if (savedInstanceState == null) handleIncomingIntent();

        reportPremiumTest();
    }

    /**
     * On success the remote flag is saved under premium_test; on failure nothing is written and
     * any earlier value stays.
     */
    private void reportPremiumTest() {
        RemoteConfigManager manager = new RemoteConfigManager();
        manager.fetchConfig(new RemoteConfigManager.FetchCallback() {
            @Override
            public void onSuccess(RemoteConfigManager config) {
                Prefs.putBoolean("premium_test", config.getFlag("premium_test"));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void handleIncomingIntent() {
        IntentParser parser = new IntentParser(getIntent());
        refOrStream = parser.getParcelableExtra("extra_ref_or_stream");
        if (refOrStream == null) refOrStream = parser.resolve();
        if (refOrStream != null) {
            Uri uri = ((IntentParser.Results) refOrStream).getUri();
            if (uri != null) {
                String uriStr = uri.toString();
                if (uriStr.startsWith("file:///") || uriStr.startsWith("content://")) {
                    startActivity(new Intent(this, MainActivity.class).putExtra("extra_ref_or_stream", refOrStream));
                } else {
                    startActivity(new Intent(this, WebBrowser.class).putExtra("extra_ref_or_stream", refOrStream));
                }
            }
        }
    }

    private void bindBillingService() {
        bindService(new Intent(this, BillingService.class), billingConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBillingService() {
        unbindService(billingConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors the removeListener in onPause so device callbacks arrive only while the screen
        // is resumed.
        if (playBinder != null && playBinder.getDevice() != null) {
            playBinder.getDevice().addListener(deviceListener);
        }

        int languageIndex = LanguageHelper.getLanguageIndex(this);
        // The menu is rebuilt before the visibility changes below, because re-inflating resets the
        // rate and premium items to their defaults.
        if (languageIndex + 1 != language) {
            language = languageIndex + 1;
            refreshDrawerMenu();
        }
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.web_browser);
            final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            final boolean hasRated = spf.getBoolean("hasRated", false);
            MenuItem rateItem = navigationView.getMenu().findItem(R.id.rate_us);
            rateItem.setVisible(!hasRated);
            MenuItem premiumItem = navigationView.getMenu().findItem(R.id.premium);
            premiumItem.setVisible(!AdManager.isPremium());
        }
        if (learnPremiumView != null) {
            if (AdManager.isPremium()) {
                learnPremiumView.setVisibility(View.GONE);
            }
        }
        invalidateOptionsMenu();

        MyApplication.getInstance().postDelayed(rateRunnable, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playBinder != null && playBinder.getDevice() != null) {
            playBinder.getDevice().removeListener(deviceListener);
        }

        // Cancels a pending connection timeout and the first-launch drawer opening, so neither
        // fires while the screen is not in front.
        handler.removeCallbacksAndMessages(null);

        MyApplication.getInstance().removeCallbacks(rateRunnable);
    }

    /**
     * Gates the rate dialog in order: not already rated, fewer than 10 showings, rate type 1 or 2,
     * and at least 600,000 ms (10 minutes) since the stored last-rate time.
     */
    private void maybeShowRateDialog() {
        final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        boolean hasRated = spf.getBoolean("hasRated", false);
        if (hasRated) return;
        int showCount = spf.getInt("showRateCount", 0);
        if (showCount >= 10) return;
        // check if should rate
        int rateType = RateTypeHelper.getRateType(MyApplication.getAppContext());
        if (rateType == 1 || rateType == 2) {
            long lastRate = spf.getLong("kZYyeQdS", 0);
            if (System.currentTimeMillis() >= lastRate + 10L * 60 * 1000) {
                // retain_time is set on the first check; once 86,400,000 ms (24 hours) have
                // passed, extra allows one showing regardless of the cast count.
                long time = Prefs.getLong("retain_time", 0L);
                boolean extra = false;
                if (time == 0) {
                    Prefs.putLong("retain_time", System.currentTimeMillis());
                } else if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000) {
                    extra = true;
                }
                int castCount = Prefs.getInt("RateCastCount", 0);
                // The first showing needs 2 casts and later ones 5. Example: showCount 0,
                // castCount 2 shows the dialog, then stores showRateCount 1 and RateCastCount 0.
                if (castCount >= (showCount != 0 ? 5 : 2) || extra) {
                    if (extra) {
                        // Setting Long.MAX_VALUE makes the elapsed-time difference negative from
                        // now on, so the 24-hour bonus applies only once.
                        Prefs.putLong("retain_time", Long.MAX_VALUE);
                    }
                    // The count grows and is saved even when RateHelper blocks the dialog, so
                    // blocked turns still use up the limit of 10.
                    showCount++;
                    if (!RateHelper.isRateBlocked(MyApplication.getAppContext())) {
                        if (rateType == 1) {
                            DialogHelper.showSimpleRateDialog(this);
                        } else {
                            DialogHelper.showRateDialog(this);
                        }
                    }
                    SharedPreferences.Editor editor = PreferenceManager.
                            getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
                    editor.putInt("showRateCount", showCount);
                    editor.putInt("RateCastCount", 0);
                    editor.apply();
                }
            }
        }
    }

    // rebuilds the drawer menu and re-applies the texts
    private void refreshDrawerMenu() {
        // Re-inflating reloads menu titles in the current language and clears any visibility or
        // check state, hence the re-check of web_browser.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        navigationView.setCheckedItem(R.id.web_browser);

        // The old dialog loses its listener and a new one is built with deviceClickListener, so
        // its texts load in the new language.
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            rebuildCastDeviceDialog();
        }
        if (premiumText != null && learnPremiumView != null) {
            if (learnPremiumView.getVisibility() == View.VISIBLE) {
                premiumText.setText(R.string.learn_premium);
            }
        }
        ((TextView) howToUseView).setText(R.string.how_to_use);
        ((TextView) inputTextView).setText(R.string.browse);
    }

    private void rebuildCastDeviceDialog() {
        castDeviceDialog = new CastDeviceDialog(this);
        castDeviceDialog.setActionListener(deviceClickListener);
    }

    /**
     * Builds the device listener, then the device dialog and its action listener. connectDevice
     * and onResume attach the listener to devices, and onDeviceReady and onConnectionFailed both
     * clear the handler.
     */
    private void initDeviceCallbacks() {
        deviceListener = new ConnectableDeviceListener() {
            @Override
            public void onDeviceReady(final ConnectableDevice device) {
                if (isFinishing() || isDestroyed()) return;
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                handler.removeCallbacksAndMessages(null);
                if (playBinder != null) {
                    // Storing the device on the binder is what makes isCastConnected true and
                    // switches the cast icon when the menu is redrawn.
                    playBinder.setDevice(device);
                }
                invalidateOptionsMenu();
                // castDeviceDialog is assigned in initDeviceCallbacks right after this listener is
                // built, so it is set before any device callback arrives.
                castDeviceDialog.stopAnimations();
                castDeviceDialog.dismiss();
                Toast.makeText(WebHomeActivity.this, getResources().getString(R.string.device_connected),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device) {
                if (isDestroyed() || isFinishing()) return;
                invalidateOptionsMenu();
            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                // Only FIRST_SCREEN pairing gets a dialog; it is kept in pairingDialog so that
                // ready or failed callbacks can dismiss it.
                switch (pairingType) {
                    case FIRST_SCREEN:
                        pairingDialog = DialogHelper.showConnectRequestDialog(WebHomeActivity.this, device);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
                WebHomeActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                if (isFinishing() || isDestroyed()) return;
                // Cancels the pending connection-timeout dialog, as onDeviceReady does.
                handler.removeCallbacksAndMessages(null);
                WebHomeActivity.this.invalidateOptionsMenu();
                if (castDeviceDialog != null) {
                    castDeviceDialog.stopAnimations();
                }
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    if (!isFinishing() && !isDestroyed()) {
                        pairingDialog.dismiss();
                    }
                }
                String e = error.getMessage();
                // Only a message containing "denied access" shows the failure dialog; other
                // failures just reset the icon and animations.
                if (e != null && e.contains("denied access")) {
                    DialogHelper.showConnectFailDialog(WebHomeActivity.this);
                }
            }
        };
        castDeviceDialog = new CastDeviceDialog(this);
        deviceClickListener = new CastDeviceDialog.ActionListener() {
            @Override
            public void onItemClick(final CastDeviceDialog dialog, View view, int position) {
                ConnectableDevice device = dialog.getDevice(position);
                // Tapping a device that is already connected does nothing. Otherwise playback
                // stops before the session is released and the old device disconnects, and only
                // then does the new connection start.
                if (device.isConnected()) return;
                stopPlaybackIfActive();
                disconnectDevice();
                connectDevice(device);
                dialog.refreshDevices();
                // Connection timeout. onDeviceReady or onConnectionFailed clears the handler first
                // when the device connects or fails within 10,000 ms. Otherwise the timeout dialog
                // shows once, and the runnable clears any other pending posts.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacksAndMessages(null);
                        if (!isDestroyed() && !isFinishing())
                            DialogHelper.showConnectionTimeoutDialog(WebHomeActivity.this);
                    }
                }, 10000);
            }

            @Override
            public void onDisconnectRequested(final CastDeviceDialog dialog, int position) {
                stopPlaybackIfActive();
                disconnectDevice();
                dialog.refreshDevices();
                dialog.dismiss();
            }

            @Override
            public void onRefreshRequested(final CastDeviceDialog dialog, final View view) {
                // rotation(720) is an absolute target, so the end listener resets rotation to 0;
                // otherwise a second refresh would already be at 720 and not spin.
                view.animate().rotation(720).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setRotation(0);
                    }
                }).start();

                // Closing the dialog mid-spin cancels the animation and resets the icon to 0
                // degrees.
                dialog.setDismissListener(new CastDeviceDialog.DismissListener() {
                    @Override
                    public void onDismissed(CastDeviceDialog dismissedDialog) {
                        if (view != null) {
                            view.animate().cancel();
                            view.setRotation(0);
                        }
                    }
                });
            }
        };
        castDeviceDialog.setActionListener(deviceClickListener);
    }

    private void connectDevice(ConnectableDevice device) {
        // The listener is added before connect() so this attempt's ready, pairing or failure
        // callbacks reach deviceListener.
        if (device != null) {
            device.addListener(deviceListener);
            device.connect();
        }
    }

    private void stopPlaybackIfActive() {
        if (playBinder != null) {
            // Acts on playing or paused media; stops it, stops the position timer and re-enables
            // the current item.
            if (playBinder.isPlaying() || playBinder.getPlaybackState() == PlaybackState.PAUSED) {
                playBinder.stopPlayback();
                playBinder.pausePositionTimer(true);

                MediaItem item = playBinder.getCurrentMedia();
                if (item != null) {
                    item.setEnabled(true);
                }
            }
        }
    }

    private void disconnectDevice() {
        // The session is released before the device disconnects; with no binder or no device
        // nothing happens.
        if (playBinder != null && playBinder.getDevice() != null) {
            playBinder.releaseSession();
            playBinder.getDevice().disconnect();
        }
    }

    private void bindPlayService() {
        playConnection = new PlayConnection();
        Intent playIntent = new Intent(this, PlayService.class);
        bindService(playIntent, playConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        drawerLayout.closeDrawer(GravityCompat.START);
        // onResume and refreshDrawerMenu keep web_browser checked, so tapping it usually returns
        // here after closing the drawer.
        if (item.isChecked()) return true;

        switch (item.getItemId()) {
            case R.id.history:
                CastAnalytics.sendClick("web_home", "drawer_menu/history");
                HistoryActivity.startHistoryActivity(this);
                break;
            case R.id.recent:
                startActivity(new Intent(WebHomeActivity.this, RecentVideoActivity.class));
                break;
            case R.id.video:
                CastAnalytics.sendClick("web_home", "drawer_menu/video");
                // The video, audio and image items open MainActivity with nav_pos 0, 1 and 2.
                startActivity(new Intent(WebHomeActivity.this, MainActivity.class).putExtra("nav_pos", 0));
                break;
            case R.id.audio:
                CastAnalytics.sendClick("web_home", "drawer_menu/audio");
                startActivity(new Intent(WebHomeActivity.this, MainActivity.class).putExtra("nav_pos", 1));
                break;
            case R.id.image:
                CastAnalytics.sendClick("web_home", "drawer_menu/image");
                startActivity(new Intent(WebHomeActivity.this, MainActivity.class).putExtra("nav_pos", 2));
                break;
            case R.id.iptv:
                CastAnalytics.sendClick("web_home", "drawer_menu/iptv");
                startActivity(new Intent(WebHomeActivity.this, IPTVActivity.class));
                break;
            case R.id.web_browser:
                CastAnalytics.sendClick("web_home", "drawer_menu/web");
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("web_clicked", true).apply();
                startActivity(new Intent(this, WebHomeActivity.class));
                break;
            case R.id.book_marks:
                CastAnalytics.sendClick("web_home", "drawer_menu/bookmarks");
                startActivity(new Intent(this, BookmarkActivity.class));
                break;
            case R.id.help:
                CastAnalytics.sendClick("web_home", "drawer_menu/help");
                startActivity(new Intent(this, WebActivity.class));
                break;
            case R.id.premium:
                CastAnalytics.sendClick("web_home", "drawer_menu/premium");
                startActivity(new Intent(WebHomeActivity.this, PremiumActivity.class));
                break;
            case R.id.share:
                CastAnalytics.sendClick("web_home", "drawer_menu/share");
                AppUtils.shareText(WebHomeActivity.this,
                        "Hey, an amazing cast to TV app recommend to you!\nhttps://play.google.com/store/apps/details?id=" + getPackageName() + "\n");
                break;
            case R.id.setting:
                CastAnalytics.sendClick("web_home", "drawer_menu/setting");
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.rate_us:
                CastAnalytics.sendClick("drawer_menu", "drawer_menu/rate_us");
                DialogHelper.showRateDialog(WebHomeActivity.this);
                break;
        }

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The tapped tab's URL opens in WebBrowser and its title is logged; a null item is
        // ignored.
        if (tabAdapter != null) {
            WebTab item = (WebTab) tabAdapter.getItem(position);
            if (item != null) {
                loadUrl(item.url);
                CastAnalytics.sendClick("web_home", "tab/" + item.title);
            }
        }
    }

    private class PlayConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Only a PlayService.PlayBinder is accepted; from then on getPlayService and the
            // device and menu code see it.
            if (service == null) return;
            if (service instanceof PlayService.PlayBinder) {
                playBinder = (PlayService.PlayBinder) service;
                playBinder.addListener(serviceListener);

                // The mini controller shows only for existing media whose state is not FINISHED,
                // and never for media titled start_up.jpg.
                if (playBinder.getCurrentMedia() != null && playBinder.getPlaybackState() != PlaybackState.FINISHED) {
                    MediaItem item = playBinder.getCurrentMedia();
                    String title = item.getTitle();
                    if (title != null && title.equals("start_up.jpg")) return;
                    showMiniController(playBinder.getCurrentMedia());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    @Override
    public PlayService.PlayBinder getPlayService() {
        return playBinder;
    }

    @Override
    public void onCastUnavailable() {
    }

    private void initViews() {
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.web_browser);

        final int headerCount = navigationView.getHeaderCount();
        // Each drawer header gets the app version name prefixed with "v".
        for (int i = 0; i < headerCount; i++) {
            View header = navigationView.getHeaderView(i);
            TextView versionText = header.findViewById(R.id.version_name);
            versionText.setText("v" + AppUtils.getVersionName());
        }

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.premium);
        Drawable drawable = menuItem.getIcon();
        // Tints the premium icon with a fixed color; SRC_ATOP keeps the icon's shape and alpha.
        drawable.setColorFilter(Color.parseColor("#FA9622"), PorterDuff.Mode.SRC_ATOP);

        drawerLayout = findViewById(R.id.drawer_layout);
        mainContent = findViewById(R.id.main_content);
        imageIndex = findViewById(R.id.image_index);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ok, R.string.ok);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View placeHolder = findViewById(R.id.place_holder);
            placeHolder.getLayoutParams().height = DimenUtil.getStatusBarHeight(getResources());
            placeHolder.requestLayout();
        }
        inputTextView = findViewById(R.id.input_text);
        inputTextView.setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        learnPremiumView = findViewById(R.id.learn_premium);
        premiumText = findViewById(R.id.pre_text);
        learnPremiumView.setOnClickListener(this);
        howToUseView = findViewById(R.id.how_to_use);
        howToUseView.setOnClickListener(this);
        // The how-to-use entry stays hidden once the how_to_use flag is set on reaching the
        // dialog's last page.
        howToUseView.setVisibility(Prefs.getBoolean("how_to_use", false) ? View.GONE : View.VISIBLE);
        initInputView();

        final LineIndicator indicator = findViewById(R.id.line_indicator);
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Horizontal grid with 2 rows. columns rounds up: 9 tabs over 2 rows gives 9 / 2 = 4 plus
        // 1 = 5 columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        tabAdapter = new WebTabAdapter();
        tabAdapter.setItems(WebTabAdapter.getDefaultTabs());
        recyclerView.setAdapter(tabAdapter);
        final int rows = layoutManager.getSpanCount();
        int count = layoutManager.getItemCount();
        final int columns = (count % rows == 0) ? count / rows : count / rows + 1;
        // Posted so the grid has laid out children. measure(0, 0) uses unspecified specs, giving
        // the cell's natural width, and the content width is columns times that width; if no fully
        // visible child exists the indicator is not attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                View firstView = layoutManager.findViewByPosition(position);
                if (firstView != null) {
                    firstView.measure(0, 0);
                    int size = columns * firstView.getMeasuredWidth();
                    Log.i("jfldjfjfll", "loadViews: " + size);
                    indicator.attachToRecyclerView(size, recyclerView);
                }
            }
        });
        tabAdapter.setClickListener(this);
    }

    private void initInputView() {
        // The overlay is inflated once with no parent; showInputView attaches it to the decor view
        // and detachInputView removes it.
        inputView = View.inflate(this, R.layout.home_input_view, null);

        View placeHolder = inputView.findViewById(R.id.place_holder);
        placeHolder.getLayoutParams().height = DimenUtil.getStatusBarHeight(getResources());
        placeHolder.requestLayout();

        inputView.findViewById(R.id.back).setOnClickListener(clickListener);
        inputView.findViewById(R.id.close).setOnClickListener(clickListener);
        autoCompleteInput = inputView.findViewById(R.id.auto_complete);
        autoCompleteInput.setOnEditorActionListener(editorActionListener);
        autoCompleteInput.setDropDownWidth(DimenUtil.getScreenWidth(this));
        ArrayList<String> list = new ArrayList<>();
        String[] hints = getResources().getStringArray(R.array.input_hint_text);
        for (String h: hints) {
            list.add(h);
        }
        autoCompleteInput.setAdapter(new SuggestionAdapter(autoCompleteInput, list,
                new SuggestionAdapter.SuggestionListener() {
                    @Override
                    public void onSuggestionSelected(ArrayList<String> histories, int pos) {
                        // Row 0 loads the typed text, ignored if empty. Row n loads histories[n -
                        // 1]: row 2 fills in and loads histories.get(1).
                        if (pos == 0) {
                            if (TextUtils.isEmpty(autoCompleteInput.getText())) {
                                return;
                            }
                            loadUrl(autoCompleteInput.getText().toString());
                        } else {
                            autoCompleteInput.setText(histories.get(pos - 1));
                            loadUrl(histories.get(pos - 1));
                        }
                        autoCompleteInput.dismissDropDown();
                    }
                }));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle icon after the activity's state is restored.
        drawerToggle.syncState();

        boolean isNewOpen = Prefs.getBoolean("new_open", true);
        // The flag is cleared before posting, so the drawer auto-opens at most once, 500 ms after
        // the first launch, and not at all if onPause clears the handler first.
        if (isNewOpen) {
            Prefs.putBoolean("new_open", false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawerLayout != null && !isFinishing() && !isDestroyed()) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            }, 500);
        }
    }

    private void loadUrl(String url) {
        startActivity(new Intent(this, WebBrowser.class).putExtra("extra_url", url));
    }

    private void showMiniController(MediaItem item) {
        // Skipped when finishing or destroyed. commitAllowingStateLoss lets this run from service
        // callbacks after state is saved, at the cost of the change not being restored.
        if (isFinishing() || isDestroyed()) return;
        MiniControllerFragment fragment = new MiniControllerFragment();
        fragment.setMediaItem(item);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.web_mini_controller_container, fragment)
                .commitAllowingStateLoss();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Cast Web Video");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_web, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called after each invalidateOptionsMenu. The cast icon reflects the binder's device, and
        // the feedback and bookmark items are always hidden here.
        MenuItem castItem = menu.findItem(R.id.cast);
        if (castItem != null) {
            Log.i("fldjfls", "" + isCastConnected());
            castItem.setIcon(isCastConnected() ? R.drawable.ic_cast_connected : R.drawable.ic_cast);
        }
        MenuItem feedbackItem = menu.findItem(R.id.feedback);
        if (feedbackItem != null) {
            feedbackItem.setVisible(false);
        }
        MenuItem collectItem = menu.findItem(R.id.add_bookmark);
        if (collectItem != null) {
            collectItem.setVisible(false);
        }
        return true;
    }

    private boolean isCastConnected() {
        return playBinder != null && playBinder.getDevice() != null && playBinder.getDevice().isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer rather than navigating up. The cast item shows the
        // connected-device dialog when connected, otherwise the device picker. Every item returns
        // true.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if (item.getItemId() == R.id.cast) {
            if (isCastConnected()) {
                ConnectedDeviceDialog dialog = new ConnectedDeviceDialog(this, getPlayService() != null ? getPlayService().getDevice() : null);
                // On disconnect from that dialog, playback stops, and the position timer stops
                // only if the state reads PAUSED after stopping.
                dialog.setDisconnectListener(new ConnectedDeviceDialog.DisconnectListener() {
                    @Override
                    public void onDisconnect() {
                        if (playBinder != null) {
                            playBinder.stopPlayback();
                            if (playBinder.getPlaybackState() == PlaybackState.PAUSED) {
                                playBinder.pausePositionTimer(true);
                            }
                        }
                    }
                });
                dialog.show();
            } else if (castDeviceDialog != null) {
                castDeviceDialog.show();
            }
        } else if (item.getItemId() == R.id.faq) {
            startActivity(new Intent(WebHomeActivity.this, WebActivity.class));
        } else if (item.getItemId() == R.id.setting) {
            startActivity(new Intent(WebHomeActivity.this, SettingActivity.class));
        } else if (item.getItemId() == R.id.how_to_use) {
            CastAnalytics.sendClick("web_home", "more/how_to_use");
            HowToUseDialog helper = new HowToUseDialog(null);
            helper.show(this);
        } else if (item.getItemId() == R.id.blocker) {
            new BlockerDialog(this).show();
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // The text box and the search icon both open the search overlay.
            case R.id.input_text:
            case R.id.search:
                CastAnalytics.sendClick("web_home", "search_box");
                WebHomeActivity.this.showInputView();
                break;
            case R.id.learn_premium:
                startActivity(new Intent(WebHomeActivity.this, PremiumActivity.class));
                break;
            case R.id.how_to_use:
                CastAnalytics.sendClick("web_home", "tab/how_to_use");
                HowToUseDialog helper = new HowToUseDialog(new HowToUseDialog.PageListener() {
                    @Override
                    public void onPageSelected(HowToUseDialog dialog, int pos) {
                        // hide the entry once the last page has been reached
                        if (pos == dialog.getPageCount() - 1) {
                            Prefs.putBoolean("how_to_use", true);
                            v.setVisibility(View.GONE);
                        }
                    }
                });
                helper.show(this);
                break;
        }
    }

    private void showInputView() {
        // Detaching first avoids adding a view that already has a parent, which throws. The decor
        // view is assumed to be a FrameLayout.
        detachInputView();
        FrameLayout content = (FrameLayout) getWindow().getDecorView();
        content.addView(inputView);
        // Posted so focus, clearing the text and the keyboard apply after the overlay is attached.
        autoCompleteInput.post(new Runnable() {
            @Override
            public void run() {
                autoCompleteInput.requestFocus();
                autoCompleteInput.setText("");
                AppUtils.toggleKeyboard(WebHomeActivity.this, autoCompleteInput, true);
            }
        });
    }

    private void detachInputView() {
        ViewParent parent = inputView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(inputView);
        }
    }

    private void hideInputView() {
        // The keyboard closes first, and then the watcher's hide callback slides the content back
        // up.
        AppUtils.toggleKeyboard(this, autoCompleteInput, false);
        detachInputView();
    }

    private void slideContentDown() {
        // Shifts the content up by the image index's bottom minus the toolbar height: bottom 600
        // px and toolbar 150 px give -450 px, over 50 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainContent, "translationY",
                0, - (imageIndex.getBottom() - toolbar.getHeight()));
        animator.setDuration(50);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void slideContentUp() {
        // Reverses slideContentDown from the same offset back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainContent, "translationY",
                - (imageIndex.getBottom() - toolbar.getHeight()), 0);
        animator.setDuration(50);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    @Override
    public void onBackPressed() {
        // Back closes the search overlay first, then an open drawer, and only then finishes.
        if (inputView != null && inputView.getParent() != null) {
            hideInputView();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            finish();
        }
    }

    @Subscribe
    public void onFinishSelf(DeviceBusHolder.DeviceEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawerToggle != null && drawerLayout != null)
            drawerLayout.removeDrawerListener(drawerToggle);

        // Both service bindings from onCreate are released here, and the play listener is removed
        // from the binder reference still held.
        if (playConnection != null) {
            unbindService(playConnection);
        }
        if (playBinder != null && serviceListener != null) {
            playBinder.removeListener(serviceListener);
        }
        DeviceBusHolder.getBus().unregister(this);
        unbindBillingService();
    }
}
