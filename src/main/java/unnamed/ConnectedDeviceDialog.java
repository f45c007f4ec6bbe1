/*
 * Shows a dialog describing the connected cast device and the Wi-Fi state, and lets the user
 * disconnect. show inflates the layout into view fields, opens the dialog, fills the device
 * section with refreshDeviceInfo, then registers wifiReceiver. The dismiss listener unregisters
 * the receiver, so it stays registered only while the dialog is open. Each Wi-Fi broadcast updates
 * the network label and repaints the device section. The view fields are set only in show, so
 * refreshDeviceInfo and the receiver depend on show having run first.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.R;

public class ConnectedDeviceDialog {
    private Activity activity;
    private ConnectableDevice device;
    private DisconnectListener disconnectListener;
    private ImageView castIconView;
    private TextView wifiNameView;
    private ImageView coverImageView;
    private TextView nameView;
    private TextView serviceNamesView;
    private View deviceItemView;
    /**
     * Acts only on Wi-Fi network info; states other than connected or disconnected leave the label
     * as it is but still refresh the device section.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State state = networkInfo.getState();
                if (NetworkInfo.State.DISCONNECTED.equals(state)) {
                    wifiNameView.setTextColor(Color.parseColor("#eb4242"));
                    wifiNameView.setText(R.string.wifi_not_connected);
                } else if (NetworkInfo.State.CONNECTED.equals(state)) {
                    wifiNameView.setTextColor(Color.parseColor("#61000000"));
                    wifiNameView.setText(WifiUtil.getWifiInfo(context).getSSID());
                }
                refreshDeviceInfo();
            }
        }
    };

    public ConnectedDeviceDialog(Activity activity, ConnectableDevice device) {
        this.activity = activity;
        this.device = device;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public void show() {
        View contentView = View.inflate(activity, R.layout.connected_device, null);
        wifiNameView = (TextView) contentView.findViewById(R.id.wifi_name);
        coverImageView = (ImageView) contentView.findViewById(R.id.cover);
        castIconView = (ImageView) contentView.findViewById(R.id.cast_icon);
        nameView = (TextView) contentView.findViewById(R.id.name);
        serviceNamesView = (TextView) contentView.findViewById(R.id.contrast);
        deviceItemView = contentView.findViewById(R.id.device_item);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.connected_device)
                .setView(contentView)
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Does nothing if the activity is finishing or destroyed. Otherwise the
                        // listener hears of the disconnect before the dialog closes and before
                        // device.disconnect runs; dismissing also fires the listener that
                        // unregisters the receiver.
                        if (activity != null) {
                            if (activity.isFinishing()) {
                                return;
                            }

                            if (activity.isDestroyed()) {
                                return;
                            }

                            if (disconnectListener != null) {
                                disconnectListener.onDisconnect();
                            }

                            dialog.dismiss();

                            if (device != null) {
                                device.disconnect();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unregisterWifiReceiver();
                    }
                })
                .show();

        // Runs after the views are looked up, and the receiver is registered last, so broadcasts
        // arrive only once the view fields exist.
        refreshDeviceInfo();
        registerWifiReceiver();
    }

    private void registerWifiReceiver() {
        if (activity != null) {
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            activity.registerReceiver(wifiReceiver, intentFilter);
        }
    }

    /**
     * Reached only through the dialog's dismiss listener, after show has registered the receiver.
     */
    private void unregisterWifiReceiver() {
        if (activity != null) {
            activity.unregisterReceiver(wifiReceiver);
        }
    }

    private void refreshDeviceInfo() {
        if (device != null) {
            nameView.setText(device.getFriendlyName() == null ? "" : device.getFriendlyName());
            String serviceNames = device.getConnectedServiceNames();
            if (serviceNames != null) {
                // The image is picked by substring, testing the first marker before the second, so
                // names containing both get the first image; null service names clear the image
                // and the text.
                if (serviceNames.contains("Chromecast")) {
                    coverImageView.setImageResource(R.drawable.ic_chromecast);
                } else if (serviceNames.contains("FireTV")) {
                    coverImageView.setImageResource(R.drawable.ic_img_device_firetv);
                } else {
                    coverImageView.setImageResource(R.drawable.ic_img_device_default);
                }
                serviceNamesView.setText(serviceNames);
            } else {
                coverImageView.setImageDrawable(null);
                serviceNamesView.setText("");
            }
            // Connection state drives both the cast icon and the row background: a translucent
            // tint (alpha 50) when connected, white otherwise.
            castIconView.setImageResource(device.isConnected() ? R.drawable.ic_cast_connected_yellow : R.drawable.ic_cast);
            deviceItemView.setBackgroundColor(device.isConnected() ? Color.argb(50, 252, 151, 34) : Color.WHITE);
        }
    }

    /**
     * Called from the disconnect button before the device is disconnected.
     */
    public interface DisconnectListener {
        void onDisconnect();
    }
}
