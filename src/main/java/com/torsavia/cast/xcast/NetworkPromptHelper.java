/*
 * Builds two alert dialogs for casting prerequisites, one for missing Wi-Fi and one for an active
 * VPN. Each has a connect button that dismisses the dialog and opens the matching system settings
 * screen. Both dialogs are built in the constructor from the given activity, so construction needs
 * an activity that can host dialogs. isVpnActive is a separate check by network interface name.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkPromptHelper {
    private Activity activity;
    private AlertDialog wifiDialog;
    private AlertDialog vpnDialog;

    public NetworkPromptHelper(Activity activity) {
        this.activity = activity;
        createWifiDialog();
        createVpnDialog();
    }

    private void createWifiDialog() {
                wifiDialog =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.no_wifi_title)
                                .setMessage(R.string.no_wifi_tips)
                                .setPositiveButton(
                                        R.string.connect,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                openWifiSettings();
                                            }
                                        })
                                .create();
    }

    /**
     * First tries the Settings app's Wi-Fi page by explicit component. If that start throws, the
     * generic Wi-Fi settings action is started instead.
     */
    public void openWifiSettings() {
        final Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(
                        "com.android.settings", "com.android.settings.wifi.WifiSettings"));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // 某些手机找不到WifiSettings类,则用通用界面
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Public, and rebuilds vpnDialog on every call, replacing the earlier instance.
     */
    public void createVpnDialog() {
                vpnDialog =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.vpn_on_title)
                                .setMessage(R.string.vpn_on_tips)
                                .setPositiveButton(
                                        R.string.connect,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                openVpnSettings();
                                            }
                                        })
                                .create();
    }

    /**
     * Uses a plain action string; if no activity handles it, the exception is printed and nothing
     * opens.
     */
    public void openVpnSettings() {
        final Intent intent = new Intent();
        intent.setAction("android.net.vpn.SETTINGS");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks only at interfaces that are up and have at least one address, and reports true on the
     * first one named tun0 or ppp0; for example, a tun0 that is down is skipped. Any failure while
     * listing interfaces yields false.
     */
    public boolean isVpnActive() {
        try {
            boolean result = false;
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
