/*
 * Shows a dialog that lists discovered cast devices, with a Disconnect and a Cancel button, and
 * swaps its content area between a searching placeholder, the device list and a VPN warning.
 * show() refreshes the adapter, opens the dialog, registers a Wi-Fi state receiver, picks the
 * content and the Disconnect visibility, and arms a 10-second timer that opens the help dialog if
 * no device has turned up. While Wi-Fi is connected, a main-looper runnable checks for an active
 * VPN once per second and swaps the warning in or out. Dismissal stops the animations, the
 * receiver, the polling and the timer, then tells the DismissListener. Refresh, item and
 * Disconnect clicks are logged to analytics and passed to the ActionListener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.NetworkPromptHelper;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.SupportLauncher;

import java.util.ArrayList;

/**
 * Acts as three listeners: for data changes from its own DeviceListView, for its dialog's
 * dismissal, and for clicks on the refresh button.
 */
public class CastDeviceDialog implements DeviceListView.DataSetChangeListener,
        DialogInterface.OnDismissListener, View.OnClickListener {

    private AlertDialog dialog;
    private final View contentView;
    private View refreshButton;
    private View progressBar;
    private View dividerTop;
    private DeviceListView deviceList;
    private View searchingView;
    private View vpnWarningView;
    /**
     * Holds whichever content view was added last; showContent and the VPN-active branch of
     * updateVpnWarning clear it with removeAllViews before adding.
     */
    private FrameLayout container;
    /**
     * Null until the first CONNECTED broadcast; each startPeriodicUpdate replaces it with a fresh
     * main-looper handler.
     */
    private Handler refreshHandler;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * dialog must be constructed on a looper thread such as the UI thread.
     */
    private Handler timeoutHandler = new Handler();
    private final NetworkPromptHelper vpnChecker;

    private ActionListener actionListener;
    private Activity activity;
    private final SupportLauncher supportLauncher;

    /**
     * bindViews runs before supportLauncher and vpnChecker are assigned, but it only captures them
     * inside click listeners that read the fields at click time. supportClickListener is a field
     * initializer, so it already exists when bindViews attaches it.
     */
    public CastDeviceDialog(Activity activity) {
        this.activity = activity;
        contentView = View.inflate(activity, R.layout.recyclerview, null);
        bindViews(contentView);
        dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event is logged even when no listener is set; the Disconnect
                        // callback receives `which`, the positive button id.
                        CastAnalytics.sendClick("cast_to", "disconnect");
                        if (actionListener != null) {
                            actionListener.onDisconnectRequested(CastDeviceDialog.this, which);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(contentView)
                .create();
        // Routing every dismissal through onDismiss makes Cancel, Disconnect, back and outside
        // taps all run the same teardown.
        dialog.setOnDismissListener(this);
        supportLauncher = new SupportLauncher(activity);
        vpnChecker = new NetworkPromptHelper(activity);
    }
private View connectWifiView;
    /**
     * Acts only on Wi-Fi network-state broadcasts that carry a NetworkInfo. DISCONNECTED shows the
     * not-connected state and stops VPN polling, CONNECTED shows the SSID and starts polling, and
     * any other state leaves the UI as it is.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                return;
            }
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
            if (NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState())) {
                // Stops the endless spin that the connect-Wi-Fi click starts on this icon.
                wifiIcon.clearAnimation();
                wifiIcon.setImageResource(R.drawable.ic_icon_wifi_caution);
                wifiNameText.setTextColor(Color.parseColor("#eb4242"));
                wifiNameText.setText(R.string.wifi_not_connected);
                connectWifiView.setVisibility(View.VISIBLE);
                // Without Wi-Fi there is no device list to restore, so the once-per-second VPN
                // check stops until the next CONNECTED broadcast.
                stopPeriodicUpdate();
            } else if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                wifiIcon.clearAnimation();
                wifiIcon.setImageResource(R.drawable.ic_wifi_weaker);
                wifiNameText.setTextColor(Color.parseColor("#61000000"));
                wifiNameText.setText(WifiUtil.getWifiInfo(context).getSSID());
                connectWifiView.setVisibility(View.GONE);
                // Each CONNECTED broadcast drops the pending run and creates a new refreshHandler;
                // the runnable reads the field on every run, so it reschedules on the newest handler.
                startPeriodicUpdate();
            }
        }
    }

    /**
     * One receiver instance is kept so unregisterReceiver is given the same object that
     * registerReceiver was.
     */
    private WifiStateReceiver wifiReceiver = new WifiStateReceiver();

    /**
     * Finds the header views, inflates the searching and VPN views without a parent (they are
     * attached only through the container later), and creates the device list. The list is created
     * last because hooking it up immediately fires a data-set callback that uses the other views.
     */
    private void bindViews(View root) {
        container = (FrameLayout) root.findViewById(R.id.recyclerView_container);
        progressBar = root.findViewById(R.id.progressBar);
        dividerTop = root.findViewById(R.id.divider_top);
        View helpView = root.findViewById(R.id.imageView2);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastAnalytics.sendClick("cast_to", "help");
                DialogHelper.showEnsureDialog(activity);
            }
        });
        refreshButton = root.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        wifiIcon = (ImageView) root.findViewById(R.id.imageView);
        wifiNameText = (TextView) root.findViewById(R.id.wifi_name);
        connectWifiView = root.findViewById(R.id.connect_wifi);
        connectWifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CastAnalytics.sendClick("cast_to", "open_wifi");
                vpnChecker.openWifiSettings();
                wifiIcon.setImageResource(R.drawable.ic_icon_wifi_connecting);
                // The pivot is given in pixels at half the icon's measured width and height, so
                // the icon turns about its own centre.
                RotateAnimation spin = new RotateAnimation(0f, 360f, wifiIcon.getMeasuredWidth() / 2, wifiIcon.getMeasuredHeight() / 2);
                spin.setDuration(500);
                // With Integer.MAX_VALUE repeats at 500 ms per turn, the spinner runs until the
                // receiver calls clearAnimation on a Wi-Fi state change.
                spin.setRepeatCount(Integer.MAX_VALUE);
                spin.setRepeatMode(RotateAnimation.RESTART);
                spin.setInterpolator(new LinearInterpolator());
                wifiIcon.setAnimation(spin);
                spin.start();
                wifiNameText.setTextColor(Color.parseColor("#61000000"));
                wifiNameText.setText(R.string.connecting);
            }
        });
        // The searching view must exist before setOnDataSetChangeListener below, because that call
        // reports the current list at once and showContent skips a null searchingView.
        searchingView = View.inflate(activity, R.layout.device_searching_dialog, null);
        searchingView.findViewById(R.id.support_zone).setOnClickListener(supportClickListener);

        vpnWarningView = View.inflate(activity, R.layout.vpn_on_warning, null);
        vpnWarningView.findViewById(R.id.support_zone).setOnClickListener(supportClickListener);
        vpnWarningView.findViewById(R.id.go_to_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastAnalytics.sendClick("cast_to", "close_vpn");
                vpnChecker.openVpnSettings();
            }
        });

        deviceList = new DeviceListView(activity);
        // DeviceListView calls back onDataSetChanged right away with its current list, so the
        // container, progress bar and divider get their first state during construction.
        deviceList.setOnDataSetChangeListener(this);
        deviceList.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Only the position is forwarded; listeners turn it back into a device with getDevice.
        deviceList.getAdapter().setClickListener(new BaseItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (actionListener != null) {
                    actionListener.onItemClick(CastDeviceDialog.this, v, position);
                }
            }
        });
    }

    /**
     * Reads from the list view's adapter, so the position must be one from that adapter, such as
     * the one passed to onItemClick.
     */
    public ConnectableDevice getDevice(int position) {
        return deviceList.getAdapter().getItem(position);
    }

    /**
     * Stops the DeviceAdapter animations; the device list keeps its contents.
     */
    public void stopAnimations() {
        BaseItemAdapter<ConnectableDevice> adapter = deviceList.getAdapter();
        if (adapter != null && adapter instanceof DeviceAdapter) {
            ((DeviceAdapter) adapter).stopAnimations();
        }
    }

    /**
     * Only asks the adapter to redraw; the list contents are not changed.
     */
    public void refreshDevices() {
        BaseItemAdapter<ConnectableDevice> adapter = deviceList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    public void show() {
        // Returns without showing when there is no dialog or activity, or when the activity is
        // destroyed or finishing.
        if (dialog == null || activity == null || !(activity instanceof Activity)
                || activity.isDestroyed()
                || activity.isFinishing()) {
            return;
        }
        refreshDevices();
        // AlertDialog creates its buttons during show, so getButton in updateDisconnectButton returns
        // null if it runs before this line.
        dialog.show();
        BaseItemAdapter<ConnectableDevice> adapter = deviceList.getAdapter();

        // Registered on every show and unregistered in onDismiss. The network-state action is a
        // sticky broadcast, so the receiver gets the current Wi-Fi state right after registering,
        // and a CONNECTED state starts VPN polling.
        registerWifiReceiver();
        if (adapter != null) {
            showContent(adapter.getItems());
            updateDisconnectButton(adapter.getItems());

            // For example, if the dialog opens at 0 s and the list is still empty at 10 s, the
            // help dialog opens. onDismiss removes this runnable, so dismissing earlier cancels
            // it.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clears any other timeouts queued on this handler, such as one from an
                    // earlier show.
                    timeoutHandler.removeCallbacksAndMessages(null);

                    // show help info
                    if (deviceList.getAdapter().getItems() == null || deviceList.getAdapter().getItems().size() <= 0) {
                        DialogHelper.showEnsureDialog(activity);
                    }
                }
            }, 10 * 1000L);
        }
    }

    /**
     * Shows Disconnect when at least one item reports isConnected and hides it otherwise,
     * including for a null or empty list. It runs only from show, so later list changes don't
     * update it.
     */
    private void updateDisconnectButton(ArrayList<ConnectableDevice> items) {
        boolean hasConnected = false;
        if (items != null && items.size() > 0) {
            for (ConnectableDevice item : items) {
                if (item.isConnected()) {
                    hasConnected = true;
                    break;
                }
            }
            if (hasConnected) {
                Button disconnectButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                if (disconnectButton != null) {
                    disconnectButton.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        Button disconnectButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (disconnectButton != null) {
            disconnectButton.setVisibility(View.GONE);
        }
    }

    /**
     * activity is checked for null before use.
     */
    private void registerWifiReceiver() {
        if (activity != null) {
            activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * keeps a dismissal without a prior registration from crashing.
     */
    private void unregisterWifiReceiver() {
        if (activity != null) {
            try {
                activity.unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any pending check, makes a new main-looper handler and posts the check at once. Each
     * run clears that handler's queue before reposting itself 1000 ms later, so at most one check
     * is pending.
     */
    private void startPeriodicUpdate() {
        stopPeriodicUpdate();
        refreshHandler = new Handler(Looper.getMainLooper());
        Runnable vpnCheck = new Runnable() {
            @Override
            public void run() {
                refreshHandler.removeCallbacksAndMessages(null);
                updateVpnWarning();
                refreshHandler.postDelayed(this, 1000);
            }
        };
        refreshHandler.post(vpnCheck);
    }

    private void stopPeriodicUpdate() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * If a VPN is active, only the warning stays in the container. Otherwise the warning is taken
     * out and the searching view or device list is put back, so turning a VPN off restores the
     * list within about a second.
     */
    private void updateVpnWarning() {
        if (vpnChecker != null && vpnChecker.isVpnActive()) {
            container.removeAllViews();
            container.addView(vpnWarningView);
        } else {
            int index = container.indexOfChild(vpnWarningView);
            if (index > 0) {
                container.removeViewAt(index);
            }
            reloadDevices();
        }
    }

    /**
     * Re-runs showContent with the adapter's current items to choose between the searching view
     * and the list.
     */
    private void reloadDevices() {
        BaseItemAdapter<ConnectableDevice> adapter = deviceList.getAdapter();
        if (adapter != null) {
            showContent(adapter.getItems());
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Detaches the list from the DiscoveryManager, after which it no longer changes. onDismiss
     * does not call this, so owners call it themselves when discovery should end.
     */
    public void stopDiscovery() {
        deviceList.stopDiscovery();
    }

    /**
     * Handles the refresh button only; the other clickable views have their own listeners.
     */
    @Override
    public void onClick(View v) {
        CastAnalytics.sendClick("cast_to", "refresh");
        if (actionListener != null) {
            actionListener.onRefreshRequested(this, v);
        }
    }

    /**
     * Shared by the support areas of both the searching view and the VPN warning.
     */
    private View.OnClickListener supportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CastAnalytics.sendClick("cast_to", "supported_device");
            supportLauncher.launch();
        }
    };

    /**
     * Receives the dialog's user actions; each method gets this dialog as its first argument.
     */
    public interface ActionListener {
        void onRefreshRequested(CastDeviceDialog dialog, View view);

        void onDisconnectRequested(CastDeviceDialog dialog, int which);

        void onItemClick(CastDeviceDialog dialog, View view, int position);
    }

    public interface DismissListener {
        void onDismissed(CastDeviceDialog dialog);
    }

    private DismissListener dismissListener;
    private TextView wifiNameText;
    private ImageView wifiIcon;

    /**
     * Besides swapping content, an empty or null list shows the progress bar and hides the top
     * divider. For example, size 0 gives VISIBLE and INVISIBLE, and size 2 gives INVISIBLE and
     * VISIBLE.
     */
    @Override
    public void onDataSetChanged(ArrayList<ConnectableDevice> data, DeviceListView view) {
        showContent(data);
        if (progressBar != null) {
            progressBar.setVisibility((data == null || data.size() == 0) ? View.VISIBLE : View.INVISIBLE);
        }
        if (dividerTop != null) {
            dividerTop.setVisibility((data == null || data.size() == 0) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * A null or empty list puts the searching view in the container and a non-empty list puts the
     * device list there, clearing the container before each add.
     */
    private void showContent(ArrayList<ConnectableDevice> data) {
        if (searchingView != null && (data == null || data.size() == 0)) {
            container.removeAllViews();
            container.addView(searchingView);
        }
        if (deviceList != null && (data != null && data.size() > 0)) {
            container.removeAllViews();
            container.addView(deviceList);
        }
    }

    /**
     * Runs for every dismissal path; the timeout runnable is removed last, after the dismiss
     * listener has run.
     */
    @Override
    public void onDismiss(DialogInterface d) {
        stopAnimations();
        unregisterWifiReceiver();
        stopPeriodicUpdate();
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Callback type that DeviceListView keeps a list of and calls when discovery drops a device.
     */
    public interface DeviceRemovedListener {
        void onDeviceRemoved(ConnectableDevice device);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Returns this so setup calls can be chained.
     */
    public CastDeviceDialog setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
