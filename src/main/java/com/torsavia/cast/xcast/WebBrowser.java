/*
 * Hosts the in-app web browser that finds videos on pages and casts them to a connected TV device.
 * The page itself lives in a BrowserFragment swapped into the fragment container, while this
 * activity owns the toolbar URL label, the editable URL input with suggestions, the bottom
 * navigation buttons, the drawer and the cast menu item. A bound play service supplies the binder
 * that holds the current device and media; the video sheet and cast launcher are built only once
 * it connects. The shared playlist singleton is observed so the source button turns red and shakes
 * when videos are found. Device connection callbacks, a shared main-thread handler for the
 * connection-timeout hint and a delayed no-source check tie the cast UI to device state.
 */
package com.torsavia.cast.xcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatImageView;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.ConnectableDeviceListener;
import com.torsavia.cast.core.service.DeviceService;
import com.torsavia.cast.core.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.intent.IntentParser;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.view.BlockerDialog;
import com.torsavia.cast.xcast.view.KeyboardVisibilityWatcher;
import com.torsavia.cast.xcast.view.FeedbackDialog;
import com.torsavia.cast.xcast.view.HowToUseDialog;
import com.torsavia.cast.xcast.view.LightStyleFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.BackPressHandler;
import unnamed.CastDeviceDialog;
import unnamed.ConnectedDeviceDialog;
import unnamed.DeviceBusHolder;
import unnamed.DeviceCheck;
import unnamed.DialogHelper;
import unnamed.DimenUtil;
import unnamed.LanguageHelper;
import unnamed.BrowserFragment;
import unnamed.WebVideoInfo;
import unnamed.MediaItem;
import unnamed.Playable;
import unnamed.MiniControllerFragment;
import unnamed.BookmarkBusHolder;
import unnamed.PlaylistHolder;
import unnamed.SuggestionAdapter;
import unnamed.AppUtils;
import unnamed.CastAnalytics;
import unnamed.VideoUrlResolver;
import unnamed.VideoSelectSheet;
import com.squareup.otto.Subscribe;

public class WebBrowser extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, PlayServiceProvider, Observer {

    /**
     * Extra click handlers for the bottom navigation buttons; onClick forwards a click to each of
     * them unless it closes the video sheet instead. Duplicates are allowed because
     * addClickListener does not check for them.
     */
    private ArrayList<View.OnClickListener> clickListeners = new ArrayList<>();

    /**
     * Handlers asked in onBackPressed once the input, drawer and sheet have nothing to close. The
     * same handler may be added twice, and removal drops only its first occurrence.
     */
    private ArrayList<BackPressHandler> backHandlers = new ArrayList<>();

    private Toolbar toolbar;

    private View inputLayout;

    private TextView urlText;

    private ProgressBar progressBar;

    private AppCompatAutoCompleteTextView urlInput;

    private SuggestionAdapter suggestionAdapter;

    private View closeButton;

    private DrawerLayout drawerLayout;

    private NavigationView navigationView;

    private ActionBarDrawerToggle drawerToggle;

    private CastDeviceDialog castDeviceDialog;

    /**
     * The last fragment made by openWebGrab; the toolbar label uses it only to decide whether a
     * page fragment must still be created.
     */
    private Fragment grabFragment;

    /**
     * Stays null until the service connection delivers the binder, so every use in this class
     * first checks for null.
     */
    private PlayService.PlayBinder playServiceBinder;

    private PlayServiceConnection serviceConnection;

    private ConnectableDeviceListener deviceListener;
    // The device last handed to connectDevice, whose failure is this screen's to show.
    private ConnectableDevice pendingDevice;

    private AlertDialog pairingDialog;

    private ImageView sourceButton;

    private KeyboardVisibilityWatcher keyboardWatcher;

    private CastLauncher castLauncher;

    private VideoSelectSheet videoSheet;

    /**
     * Main-thread handler shared by the connection-timeout hint; onPause, onDeviceReady,
     * onConnectionFailed and the hint itself clear all its callbacks at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Listener on the play service. Only onCompleted acts, showing the mini controller for the
     * binder's current media; the other control callbacks are ignored here.
     */
    private PlayerContract.PlayerControls playServiceListener = new PlayerContract.PlayerControls() {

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
        public void seekTo(int position) {
        }

        @Override
        public void previous() {
        }

        @Override
        public void next() {
        }

        @Override
        public void onCompleted() {
            if (playServiceBinder != null) {
                showMiniController(playServiceBinder.getCurrentMedia());
            }
        }
    };

    /**
     * True from the shake animation's start until it ends or is cancelled, so a playlist update
     * arriving mid-shake does not start a second animation.
     */
    private boolean isShaking;

    /**
     * Last seen language index plus one; it starts at 0, so the first onResume always rebuilds the
     * drawer menu.
     */
    private int language;

    /**
     * Gates the no-source dialog; setUrl sets it back to true each time it arms the check for a
     * watch page.
     */
    public boolean isEnabled = true;

    private LinearLayout goBackButton;

    private LinearLayout forwardButton;

    private LinearLayout refreshButton;

    /**
     * Null handlers are ignored.
     */
    public void addBackHandler(BackPressHandler handler) {
        if (handler != null) {
            backHandlers.add(handler);
        }
    }

    public void removeBackHandler(BackPressHandler handler) {
        if (handler != null && backHandlers.contains(handler)) {
            backHandlers.remove(handler);
        }
    }

    /**
     * Null listeners are ignored.
     */
    public void addClickListener(View.OnClickListener listener) {
        if (listener != null) {
            clickListeners.add(listener);
        }
    }

    public void removeClickListener(View.OnClickListener listener) {
        if (listener != null && clickListeners.contains(listener)) {
            clickListeners.remove(listener);
        }
    }

    /**
     * The order matters: setupToolbar must run before initViews because the drawer toggle needs
     * the toolbar, and update can run only after initViews has found sourceButton. bindPlayService
     * returns at once, and the service connection callback comes later on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, the layout extends under a transparent status bar; on tablets
        // initViews pads a placeholder view by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.we_browser);
        PlaylistHolder.getInstance().addObserver(this);
        bindPlayService();
        setupToolbar();
        initViews();
        // A shared link or opened URL ("extra_ref_or_stream") is opened by handleIncomingIntent.
        if (!getIntent().hasExtra("extra_ref_or_stream")) {
            openWebGrab(getIntent().getStringExtra("extra_url"));
        }
        setupDeviceListeners();
        update(PlaylistHolder.getInstance(), PlaylistHolder.getInstance().size());
        keyboardWatcher = new KeyboardVisibilityWatcher();
        keyboardWatcher.attach(this);
        // Hiding the soft keyboard also hides the URL input.
        keyboardWatcher.setListener(new KeyboardVisibilityWatcher.Listener() {
            @Override
            public void onVisibilityChanged(boolean expanded) {
                if (expanded == false) {
                    setInputVisible(false);
                }
            }
        });
        // Registers with the Otto device bus so onFinishSelf receives DeviceEvent posts; onDestroy
        // unregisters.
        DeviceBusHolder.getBus().register(this);
        handleIncomingIntent();
    }

    /**
     * The extra must be an IntentParser.Results for the cast to succeed; its URI, as a string,
     * becomes the page opened in a new browser fragment.
     */
    private void handleIncomingIntent() {
        IntentParser parser = new IntentParser(getIntent());
        Parcelable refOrStream = parser.getParcelableExtra("extra_ref_or_stream");
        if (refOrStream != null) {
            IntentParser.Results results = (IntentParser.Results) refOrStream;
            openWebGrab(results.getUri().toString());
        }
    }

    /**
     * Built with the play binder, so it can only run from onServiceConnected. Picking an item
     * closes the sheet before casting that video through playListItem.
     */
    private void initVideoSheet() {
        videoSheet = new LightStyleFactory(this, playServiceBinder);
        videoSheet.setItemSelectListener(new VideoSelectSheet.ItemSelectListener() {
            @Override
            public void onItemSelected(VideoSelectSheet sheet, WebVideoInfo info, int position) {
                Log.i("sometag", "onItemClick: " + info.getUrl());
                sheet.dismiss();
                playListItem(info);
            }
        });
        videoSheet.setDismissListener(new VideoSelectSheet.DismissListener() {
            @Override
            public void onDismiss(VideoSelectSheet sheet) {
                adjustPopupOffset(0.0F);
            }
        });
        videoSheet.setShowListener(new VideoSelectSheet.ShowListener() {
            @Override
            public void onShow(VideoSelectSheet sheet) {
                adjustPopupOffset(DimenUtil.dpToPx(WebBrowser.this, 4.0F));
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void adjustPopupOffset(float yOffset) {
        if (!DeviceCheck.isTablet()) {
        }
    }

    /**
     * Rebuilds the drawer only after a language change, then refreshes the options menu and the
     * drawer items that depend on the rating and premium preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int current = LanguageHelper.getLanguageIndex(this) + 1;
        // The drawer menu is rebuilt only when the language index plus one differs from the value
        // seen on the previous resume.
        if (current != language) {
            language = current;
            refreshDrawerMenu();
        }
        // Forces onPrepareOptionsMenu to run again, so the cast icon matches the current
        // connection state after returning to this screen.
        invalidateOptionsMenu();
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.web_browser);
            boolean hasRated = PreferenceManager.getDefaultSharedPreferences(
                    MyApplication.getAppContext()).getBoolean("hasRated", false);
            navigationView.getMenu().findItem(R.id.rate_us).setVisible(!hasRated);
            navigationView.getMenu().findItem(R.id.premium).setVisible(!AdManager.isPremium());
        }
    }

    /**
     * Clearing the shared handler here cancels a pending connection-timeout hint, so it never
     * shows while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clearing and re-inflating reloads the menu titles in the new language; the checked item and
     * toolbar title are set again because the fresh menu has lost them.
     */
    private void refreshDrawerMenu() {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        navigationView.setCheckedItem(R.id.web_browser);
        getSupportActionBar().setTitle(R.string.app_name);
        // Rebuilding the menu also recreates deviceListener and castDeviceDialog. The old dialog's
        // listener is detached first. Devices that were already given the old listener keep it.
        if (castDeviceDialog != null) {
            castDeviceDialog.setActionListener(null);
            setupDeviceListeners();
        }
    }

    /**
     * Creates the device callbacks and the device picker dialog together. deviceListener is
     * attached to a device in connectDevice and onServiceConnected, and removed from the pending
     * and current devices in onDestroy.
     */
    private void setupDeviceListeners() {
        deviceListener = new ConnectableDeviceListener() {
            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                // Only FIRST_SCREEN pairing shows the connect request dialog; other pairing types
                // show nothing here.
                switch (pairingType) {
                    case FIRST_SCREEN:
                        pairingDialog = DialogHelper.showConnectRequestDialog(WebBrowser.this, device);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                // Callbacks can arrive after the activity is closing, when showing or dismissing
                // dialogs is not allowed.
                if (WebBrowser.this.isFinishing() || WebBrowser.this.isDestroyed()) {
                    return;
                }
                // Only a failure of the device being connected, or of the one held by the play
                // service, changes the UI; failures of other devices are ignored.
                if (device == pendingDevice || (playServiceBinder != null && device == playServiceBinder.getDevice())) {
                    // Cancels the pending connection-timeout hint, as onDeviceReady does.
                    handler.removeCallbacksAndMessages(null);
                    invalidateOptionsMenu();
                    if (castDeviceDialog != null) {
                        castDeviceDialog.stopAnimations();
                    }
                    if (pairingDialog != null && pairingDialog.isShowing()) {
                        if (!WebBrowser.this.isFinishing() && !WebBrowser.this.isDestroyed()) {
                            pairingDialog.dismiss();
                        }
                    }
                    // Only a failure whose message contains "denied access" shows the connect-fail
                    // dialog; other failures just reset the menu, animations and pairing dialog.
                    String message = error.getMessage();
                    if (message != null && message.contains("denied access")) {
                        DialogHelper.showConnectFailDialog(WebBrowser.this);
                    }
                }
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
                invalidateOptionsMenu();
            }

            // On success the pairing dialog and picker close, the timeout hint is cancelled and
            // the device is handed to the play binder, which makes isCasting true for the
            // refreshed menu icon.
            @Override
            public void onDeviceReady(ConnectableDevice device) {
                if (WebBrowser.this.isFinishing() || WebBrowser.this.isDestroyed()) {
                    return;
                }
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                // castDeviceDialog is always assigned by the time this runs, since it is created
                // in the same method right after this listener.
                castDeviceDialog.dismiss();
                handler.removeCallbacksAndMessages(null);
                if (playServiceBinder != null) {
                    playServiceBinder.setDevice(device);
                }
                invalidateOptionsMenu();

                // Cast the media that was waiting for a device to connect.
                if (castLauncher != null) {
                    Playable media = castLauncher.getCurrentMedia();
                    if (media != null) {
                        // The waiting media is cleared after being played, so a later reconnect
                        // does not cast it again.
                        castLauncher.play(media, false);
                        castLauncher.setCurrentMedia(null);
                    }
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device) {
                if (WebBrowser.this.isFinishing() || WebBrowser.this.isDestroyed()) {
                    return;
                }
                invalidateOptionsMenu();
            }
        };
        // A new dialog replaces any earlier one; refreshDrawerMenu detaches the old dialog's
        // action listener before calling here.
        castDeviceDialog = new CastDeviceDialog(this);
        castDeviceDialog.setActionListener(new CastDeviceDialog.ActionListener() {
            @Override
            public void onRefreshRequested(CastDeviceDialog dialog, final View refreshView) {
                // Turns the refresh icon 720 degrees, two full turns, over 2 seconds. The rotation
                // is reset to 0 at the end because animate().rotation sets an absolute target;
                // left at 720, the next refresh would have no distance to turn.
                refreshView.animate().rotation(720).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        refreshView.setRotation(0);
                    }
                }).start();
                // If the dialog closes mid-spin, the animation is cancelled and the icon returns
                // to 0 degrees.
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

            @Override
            public void onDisconnectRequested(CastDeviceDialog dialog, int position) {
                stopCurrentPlayback();
                disconnectDevice();
                dialog.refreshDevices();
                dialog.dismiss();
            }

            @Override
            public void onItemClick(CastDeviceDialog dialog, View itemView, int position) {
                ConnectableDevice connectableDevice = dialog.getDevice(position);
                if (!connectableDevice.isConnected()) {
                    // Show a timeout hint if the device is not ready within 10 seconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This clears every pending callback on the shared handler, including
                            // this one. onDeviceReady, onConnectionFailed and onPause clear the
                            // same handler, so a device that becomes ready or fails within 10
                            // seconds cancels this hint.
                            handler.removeCallbacksAndMessages(null);
                            DialogHelper.showConnectionTimeoutDialog(WebBrowser.this);
                        }
                    }, 10000);
                    stopCurrentPlayback();
                    disconnectDevice();
                    connectDevice(connectableDevice);
                    dialog.refreshDevices();
                }
            }
        });
    }

    public AutoCompleteTextView getUrlInput() {
        return urlInput;
    }

    /**
     * pendingDevice is recorded before connect() so onConnectionFailed can tell this device's
     * failure from others. A null device is ignored.
     */
    private void connectDevice(ConnectableDevice connectableDevice) {
        if (connectableDevice != null) {
            pendingDevice = connectableDevice;
            connectableDevice.addListener(deviceListener);
            connectableDevice.connect();
        }

    }

    /**
     * Does nothing unless media or a slideshow is running. After stopping, the current media item
     * is set enabled again.
     */
    private void stopCurrentPlayback() {
        if (playServiceBinder != null) {
            if (playServiceBinder.isPlaying() || playServiceBinder.isSlideshowRunning()) {
                playServiceBinder.stopPlayback();
                MediaItem mediaItem = playServiceBinder.getCurrentMedia();
                if (mediaItem != null) {
                    mediaItem.setEnabled(true);
                }
            }
        }
    }

    /**
     * The session is released before the device itself is disconnected. Nothing happens when there
     * is no binder or no device.
     */
    private void disconnectDevice() {
        if (playServiceBinder != null && playServiceBinder.getDevice() != null) {
            playServiceBinder.releaseSession();
            playServiceBinder.getDevice().disconnect();
        }
    }

    /**
     * Each call builds a new fragment and replaces whatever page fragment is in the container.
     * With a null url the fragment gets no arguments. The tag "web_grab" is how showSourceDialog
     * finds it later; commitAllowingStateLoss lets this run even after the state has been saved.
     */
    public void openWebGrab(String url) {
        BrowserFragment fragment = new BrowserFragment();
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("extraUrl", url);
            fragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, "web_grab").commitAllowingStateLoss();
        grabFragment = fragment;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds with the same connection
     * object.
     */
    private void bindPlayService() {
        serviceConnection = new PlayServiceConnection();
        bindService(new Intent(this, PlayService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Called by the playlist singleton and once from onCreate with its current size. Any argument
     * other than an Integer is ignored. A count of 0 gives the gray button; any other count gives
     * the red one and a shake, for example 3 found videos turns it red and shakes it.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg != null && arg instanceof Integer) {
            int count = (int) arg;
            if (count == 0) {
                sourceButton.setBackgroundResource(R.drawable.float_gray);
            } else {
                sourceButton.setBackgroundResource(R.drawable.float_red);
                shakeSourceButton();
            }
        }
    }

    /**
     * The keyframes 0, -d, 0, d, 0 move the button left and right by 10 dp converted to pixels.
     * With a 200 ms duration and a repeat count of 2, the shake runs three times, 600 ms in all.
     */
    private void shakeSourceButton() {
        if (!isShaking) {
            int distance = DimenUtil.dpToPx(this, 10.0F);
            ObjectAnimator animator = ObjectAnimator.ofFloat(sourceButton, "translationX", 0, -distance, 0, distance, 0);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(200);
            animator.setRepeatCount(2);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isShaking = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    isShaking = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isShaking = false;
                }
            });
            // Started once the listener is in place, so onAnimationStart sets isShaking.
            animator.start();
        }
    }

    /**
     * The drawer always closes. Selecting the item that is already checked, normally the web
     * browser item, does nothing more. Every branch returns true so the selection is consumed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (item.isChecked()) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.iptv: {
                CastAnalytics.sendClick("web_home", "drawer_menu/iptv");
                Intent iptv = new Intent(this, IPTVActivity.class);
                startActivity(iptv);
                break;
            }
            case R.id.audio: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/audio");
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 1));
                break;
            }
            case R.id.image: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/image");
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 2));
                break;
            }
            case R.id.video:
                CastAnalytics.sendClick("web_browser", "drawer_menu/video");
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_pos", 0));
                break;
            case R.id.web_browser: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/web");
                // Marks in the shared preferences that the web entry was used before this screen
                // is started again.
                LanguageHelper.getPreferences(MyApplication.getAppContext()).edit().putBoolean("web_clicked", true).apply();
                startActivity(new Intent(this, WebBrowser.class));
                break;
            }
            case R.id.book_marks: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/bookmarks");
                startActivity(new Intent(this, BookmarkActivity.class));
                break;
            }
            case R.id.history: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/history");
                HistoryActivity.startHistoryActivity(this);
                break;
            }
            case R.id.help: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/help");
                Intent intent = new Intent(this, WebActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.recent: {
                Intent intent = new Intent(this, RecentVideoActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.setting: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/setting");
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rate_us: {
                CastAnalytics.sendClick("drawer_menu", "drawer_menu/rate_us");
                DialogHelper.showRateDialog(this);
                break;
            }
            case R.id.premium: {
                CastAnalytics.sendClick("web_browser", "drawer_menu/premium");
                startActivity(new Intent(this, PremiumActivity.class));
                break;
            }
            case R.id.share: {
                CastAnalytics.sendClick("web_home", "drawer_menu/share");
                // The text is sent through the platform share sheet with this app's own store link
                // built from the package name.
                String message = "Hey, an amazing cast to TV app recommend to you!\n" +
                        "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n";
                AppUtils.shareText(this, message);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Needs the play binder, so it is created in onServiceConnected; until then castLauncher is
     * null and playListItem does nothing.
     */
    private void initCastLauncher() {
        castLauncher = new CastLauncher(this, this);
    }

    @Override
    public PlayService.PlayBinder getPlayService() {
        return playServiceBinder;
    }

    /**
     * Opens the device picker so the user can choose a device; castDeviceDialog exists once
     * onCreate has called setupDeviceListeners.
     */
    @Override
    public void onCastUnavailable() {
        if (castDeviceDialog != null) {
            castDeviceDialog.show();
        }
    }

    /**
     * The navigation button click listeners all go to onClick, which forwards them to the
     * registered click listeners.
     */
    private void initViews() {
        inputLayout = findViewById(R.id.input_layout);
        urlInput = inputLayout.findViewById(R.id.auto_complete);
        setupUrlInput();
        findViewById(R.id.back).setOnClickListener(this);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        goBackButton = findViewById(R.id.go_back);
        goBackButton.setOnClickListener(this);
        forwardButton = findViewById(R.id.forward);
        forwardButton.setOnClickListener(this);

        findViewById(R.id.home).setOnClickListener(this);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        sourceButton = findViewById(R.id.source);
        sourceButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progress);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.web_browser);

        // Each drawer header shows the app version, prefixed with "v".
        int headerCount = navigationView.getHeaderCount();
        for (int i = 0; i < headerCount; i++) {
            View view = navigationView.getHeaderView(i);
            TextView textView = view.findViewById(R.id.version_name);
            textView.setText("v" + AppUtils.getVersionName());
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ok, R.string.ok);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        // On tablets a placeholder view gets the status bar's height so content is not drawn under
        // the transparent status bar.
        if (DeviceCheck.isTablet()) {
            View view = findViewById(R.id.place_holder);
            view.getLayoutParams().height = DimenUtil.getStatusBarHeight(getResources());
            view.requestLayout();
        }
    }

    /**
     * The drawer toggle is synced after restore so its indicator matches the drawer's open or
     * closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * The drop-down spans the screen width. Suggestions start from the hint texts in resources and
     * are filtered in afterTextChanged.
     */
    private void setupUrlInput() {
        urlInput.addTextChangedListener(this);
        urlInput.setDropDownWidth(DimenUtil.getScreenWidth(this));
        ArrayList<String> hintList = new ArrayList<>();
        String[] hintTexts = getResources().getStringArray(R.array.input_hint_text);
        for (String text : hintTexts) {
            hintList.add(text);
        }
        suggestionAdapter = new SuggestionAdapter(urlInput, hintList, new SuggestionAdapter.SuggestionListener() {
            @Override
            public void onSuggestionSelected(ArrayList<String> list, int position) {
                // The first entry searches the typed text, the others are hint texts.
                if (position == 0) {
                    final String search = urlInput.getText().toString();
                    urlInput.setText("https://www.google.com/search?q=" + Uri.encode(search));
                } else {
                    urlInput.setText(list.get(position - 1));
                }
                urlInput.dismissDropDown();
                loadCurrentUrl();
                toggleKeyboard(false);
            }
        });
        urlInput.setAdapter(suggestionAdapter);
        urlInput.setOnEditorActionListener(this);
    }

    /**
     * Only the Go action loads the URL; any other action returns false so the platform handles it.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            CastAnalytics.sendClick("web_browser", "user_input_url/" + getUrlInputText());
            toggleKeyboard(false);
            loadCurrentUrl();
            return true;
        }
        return false;
    }

    /**
     * The input text is never null, so the new fragment always gets an extraUrl argument, an empty
     * string if nothing was typed.
     */
    private void loadCurrentUrl() {
        setInputVisible(false);
        openWebGrab(getUrlInputText());
    }

    /**
     * Replaces any earlier mini controller with a new one for the given media item.
     */
    private void showMiniController(MediaItem mediaInfo) {
        if (this.isFinishing() || WebBrowser.this.isDestroyed()) {
            return;
        }
        MiniControllerFragment miniControllerFragment = new MiniControllerFragment();
        miniControllerFragment.setMediaItem(mediaInfo);
        getSupportFragmentManager().beginTransaction().replace(R.id.mini_controller_container, miniControllerFragment).commitAllowingStateLoss();
    }

    /**
     * Focus is requested 200 ms after the input becomes visible so the view is laid out first.
     * Hiding it clears focus instead.
     */
    public void setInputVisible(boolean visible) {
        if (inputLayout != null) {
            inputLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                inputLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (urlInput != null) {
                            urlInput.requestFocus();
                        }
                    }
                }, 200);
            } else {
                inputLayout.clearFocus();
            }
        }
    }

    public void setSuggestionsVisible(boolean visible) {
        if (urlInput != null) {
            if (visible) {
                urlInput.showDropDown();
            } else {
                urlInput.dismissDropDown();
            }
        }
    }

    public boolean isInputVisible() {
        return inputLayout != null && inputLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The URL label is added as a custom view inside the toolbar and stretched to its full width;
     * the action bar title stays empty so only this label shows.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View view = View.inflate(this, R.layout.url_textview, null);
        urlText = view.findViewById(R.id.url_text);
        toolbar.addView(view);
        urlText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        urlText.requestLayout();
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label opens the input filled with the trimmed URL and selects it all
                // on focus, so typing replaces it.
                setInputVisible(true);
                CharSequence text = urlText.getText();
                if (text != null) {
                    urlInput.setText(text.toString().trim());
                    urlInput.setSelectAllOnFocus(true);
                }
                if (grabFragment == null) {
                    openWebGrab(getUrlInputText());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_web, menu);
        return true;
    }

    /**
     * Runs whenever invalidateOptionsMenu is called; the cast icon shows the connected form only
     * while isCasting is true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem castItem = menu.findItem(R.id.cast);
        if (isCasting()) {
            castItem.setIcon(R.drawable.ic_cast_connected);
        } else {
            castItem.setIcon(R.drawable.ic_cast);
        }
        return true;
    }

    /**
     * True only when the binder exists and holds a device that reports itself as connected.
     */
    private boolean isCasting() {
        return playServiceBinder != null && playServiceBinder.getDevice() != null && playServiceBinder.getDevice().isConnected();
    }

    /**
     * Returns true for every item, including ones not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if (item.getItemId() == R.id.cast) {
            CastAnalytics.sendClick("web_browser", "toolbar/cast");
            // While casting, the cast item shows the connected-device dialog instead of the
            // picker.
            if (isCasting()) {
                ConnectedDeviceDialog dialog = new ConnectedDeviceDialog(this, playServiceBinder != null ? playServiceBinder.getDevice() : null);
                dialog.setDisconnectListener(new ConnectedDeviceDialog.DisconnectListener() {
                    @Override
                    public void onDisconnect() {
                        // This stops playback and any slideshow on disconnect.
                        playServiceBinder.stopPlayback();
                        if (playServiceBinder.isSlideshowRunning()) {
                            playServiceBinder.stopSlideshow();
                        }
                    }
                });
                dialog.show();
            } else {
                if (castDeviceDialog != null) {
                    castDeviceDialog.show();
                }
            }
        } else if (item.getItemId() == R.id.faq) {
            CastAnalytics.sendClick("web_browser", "toolbar/faq");
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("anchor", "web_play");
            startActivity(intent);
        } else if (item.getItemId() == R.id.how_to_use) {
            CastAnalytics.sendClick("web_browser", "toolbar/how_to_use");
            HowToUseDialog dialog = new HowToUseDialog(null);
            dialog.show(this);

        } else if (item.getItemId() == R.id.feedback) {
            CastAnalytics.sendClick("web_browser", "toolbar/feedback");
            DialogHelper.showWebFeedbackDialog(this, getUrlInputText());
        } else if (item.getItemId() == R.id.setting) {
            CastAnalytics.sendClick("web_browser", "toolbar/setting");
            startActivity(new Intent(this, SettingActivity.class));
        } else if (item.getItemId() == R.id.blocker) {
            CastAnalytics.sendClick("web_browser", "toolbar/blocker");
            BlockerDialog dialog = new BlockerDialog(this);
            dialog.show();
        } else if (item.getItemId() == R.id.add_bookmark) {
            CastAnalytics.sendClick("web_browser", "toolbar/add_bookmark");
            // Only posts the event on the bookmark bus; whoever subscribes there adds the
            // bookmark.
            BookmarkBusHolder.getBus().post(new BookmarkBusHolder.AddBookmarkEvent());
        }
        return true;
    }

    public void finishActivity() {
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Does nothing until the play service has connected and created castLauncher.
     */
    public void playListItem(WebVideoInfo item) {
        if (castLauncher != null) {
            castLauncher.castWeb(item);
        }
    }

    /**
     * Disables the button and swaps its first child image to match; if that child is not an
     * AppCompatImageView, only the enabled state changes.
     */
    public void setGoBackEnabled(boolean hasHistory) {
        if (goBackButton != null) {
            goBackButton.setEnabled(hasHistory);
            View child = goBackButton.getChildAt(0);
            if (child != null && child instanceof AppCompatImageView) {
                if (hasHistory) {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_forwardpage);
                } else {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_forwardpage_disable);
                }
            }
        }
    }

    public void setForwardEnabled(boolean canForward) {
        if (forwardButton != null) {
            forwardButton.setEnabled(canForward);
            View child = forwardButton.getChildAt(0);
            if (child != null && child instanceof AppCompatImageView) {
                if (canForward) {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_nextpage);
                } else {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_nextpage_disable);
                }
            }
        }
    }

    public void setRefreshEnabled(boolean canRefresh) {
        if (refreshButton != null) {
            refreshButton.setEnabled(canRefresh);
            View child = refreshButton.getChildAt(0);
            if (child != null && child instanceof AppCompatImageView) {
                if (canRefresh) {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_refresh_web);
                } else {
                    ((AppCompatImageView) child).setImageResource(R.drawable.ic_icon_refresh_web_disable);
                }
            }
        }
    }

    /**
     * The close button shows only while the input has text, and the suggestions are filtered by
     * that text or by an empty string.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        } else {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
        if (TextUtils.isEmpty(s)) {
            suggestionAdapter.filter("");
        } else {
            suggestionAdapter.filter(s.toString());
        }
    }

    /**
     * Never returns null; a missing view or text gives an empty string.
     */
    public String getUrlInputText() {
        if (urlInput == null) {
            return "";
        } else {
            if (urlInput.getText() == null) {
                return "";
            } else {
                return urlInput.getText().toString();
            }
        }
    }

    /**
     * Updates both the input and the toolbar label. For a URL that contains youtube.com but is not
     * the bare mobile home page, for example a /watch?v= page, it arms the no-source check for 30
     * seconds; the earlier pending check is removed first, so only one runs.
     */
    public void setUrl(String url) {
        if (url != null && urlText != null) {
            urlInput.setText(url);
            urlText.setText(url);

            if (url.contains("youtube.com") && !url.equals("https://m.youtube.com/") && !url.equals("https://m.youtube.com")) {
                isEnabled = true;
                urlText.removeCallbacks(noSourceRunnable);
                urlText.postDelayed(noSourceRunnable, 30000);
            }
        }
    }

    // Offers a reload when a YouTube watch page still has no video source after the delay.
    private Runnable noSourceRunnable = new Runnable() {
        // The dialog appears only if the check is still enabled, the label is not empty, the
        // activity is alive, no video has been found and the label is still a /watch?v= page. The
        // runnable is posted on the label view, so clearing the shared handler does not cancel it;
        // removeCallbacks on urlText does.
        @Override
        public void run() {
            if (isEnabled && urlText != null && !TextUtils.isEmpty(urlText.getText())) {
                if (!WebBrowser.this.isFinishing() && !WebBrowser.this.isDestroyed()
                        && PlaylistHolder.getInstance().isEmpty() && urlText.getText().toString().contains("/watch?v=")) {
                    showSourceDialog();
                }
            } else {
                urlText.removeCallbacks(this);
            }
        }
    };

    /**
     * Refresh reloads the page fragment found by the "web_grab" tag; OK just closes the dialog.
     */
    private void showSourceDialog() {
        if (!WebBrowser.this.isFinishing() && !WebBrowser.this.isDestroyed()) {
            new AlertDialog.Builder(WebBrowser.this)
                    .setTitle(R.string.no_source_found)
                    .setView(View.inflate(WebBrowser.this, R.layout.no_source_dialog, null))
                    .setNegativeButton(R.string.refresh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("web_grab");
                            if (fragment != null && fragment instanceof BrowserFragment) {
                                ((BrowserFragment) fragment).reload();
                            }
                        }
                    })
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * With no videos found, the feedback dialog opens with the current URL. Otherwise the video
     * sheet is toggled, and the URL of the media in play, or null, is passed when it opens.
     */
    private void onSourceClicked() {
        if (PlaylistHolder.getInstance().size() == 0) {
            FeedbackDialog dialog = new FeedbackDialog(this);
            dialog.setFeedbackUrl(getUrlInputText());
            dialog.show();
        } else {
            if (videoSheet != null) {
                if (videoSheet.isShowing()) {
                    videoSheet.dismiss();
                } else {
                    videoSheet.show(getCurrentMediaUrl());
                }
            }
        }
    }

    /**
     * Null unless the binder has current media with a path and playback has not reached FINISHED.
     */
    public String getCurrentMediaUrl() {

        return playServiceBinder != null && playServiceBinder.getCurrentMedia() != null
                && playServiceBinder.getCurrentMedia().getPath() != null
                && playServiceBinder.getPlaybackState() != PlayerContract.PlaybackState.FINISHED ? playServiceBinder.getCurrentMedia().getPath() : null;
    }


    /**
     * Clearing the input triggers afterTextChanged, which hides the close button. For the other
     * buttons, an open video sheet takes the click only to close itself. Otherwise the label and
     * input are set from the typed text and every registered listener receives the click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            urlInput.setText("");
        } else if (v.getId() == R.id.source) {
            onSourceClicked();
        } else {
            if (videoSheet != null && videoSheet.isShowing()) {
                videoSheet.dismiss();
            } else {
                setUrl(getUrlInputText());
                for (View.OnClickListener listener : clickListeners) {
                    listener.onClick(v);
                }
            }
        }
    }

    public void toggleKeyboard(boolean show) {
        if (urlInput != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (show) {
                manager.showSoftInput(urlInput, 0);
            } else {
                manager.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Back closes things in a fixed order: the URL input, then the drawer, then the video sheet.
     * After that each back handler is called, but only the value returned by the last one decides
     * whether the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (inputLayout.getVisibility() == View.VISIBLE) {
            setInputVisible(false);
        } else {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else if (videoSheet != null && videoSheet.isShowing()) {
                videoSheet.dismiss();
            } else {
                if (backHandlers.size() > 0) {
                    boolean back = false;
                    for (BackPressHandler handler : backHandlers) {
                        back = handler.onBackPressed();
                    }
                    if (!back) {
                        finishActivity();
                    }
                } else {
                    finishActivity();
                }
            }
        }
    }

    /**
     * Delivers the binder once the service is bound; the callback runs on the main thread, after
     * onCreate has built the views.
     */
    private class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // videoSheet and castLauncher need the binder, so they are created here rather than in
            // onCreate. Until the service connects, both stay null, and their callers check for
            // null.
            if (service != null && service instanceof PlayService.PlayBinder) {
                playServiceBinder = (PlayService.PlayBinder) service;
                ConnectableDevice device = playServiceBinder.getDevice();
                if (device != null) {
                    device.addListener(deviceListener);
                }
                initVideoSheet();
                initCastLauncher();
                playServiceBinder.addListener(playServiceListener);
                if (playServiceBinder.getCurrentMedia() != null && playServiceBinder.getPlaybackState() != PlayerContract.PlaybackState.FINISHED) {
                    String title = playServiceBinder.getCurrentMedia().getTitle();
                    // The media titled "start_up.jpg" does not get a mini controller; any other
                    // unfinished media does.
                    if (title == null || !title.equals("start_up.jpg")) {
                        showMiniController(playServiceBinder.getCurrentMedia());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Any DeviceEvent posted on the device bus closes this activity.
     */
    @Subscribe
    public void onFinishSelf(DeviceBusHolder.DeviceEvent event) {
        finish();
    }

    /**
     * The observer is removed before the shared playlist is cleared, so any notification from the
     * clear no longer reaches this activity's update. Clearing the singleton also empties it for
     * every other user.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlaylistHolder.getInstance().deleteObserver(this);
        PlaylistHolder.getInstance().clear();
        VideoUrlResolver.getInstance().cancel();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        if (playServiceBinder != null && playServiceListener != null) {
            playServiceBinder.removeListener(playServiceListener);
        }
        // The devices drop the listener, so they keep no reference to this activity.
        if (pendingDevice != null) {
            pendingDevice.removeListener(deviceListener);
        }
        if (playServiceBinder != null && playServiceBinder.getDevice() != null) {
            playServiceBinder.getDevice().removeListener(deviceListener);
        }
        DeviceBusHolder.getBus().unregister(this);

    }


}
