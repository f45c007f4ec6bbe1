package com.torsavia.cast.xcast;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.service.PlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays for the app in a test: it creates PlayService for the app's
 * bindService calls, and puts the phone on a Wi-Fi network whose address is this machine.
 */
public class TestSupport {
    public static PlayService.PlayBinder startPlayService() {
        Application app = RuntimeEnvironment.getApplication();
        onWifiAtThisMachine();
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        Intent intent = new Intent(app, PlayService.class);
        PlayService.PlayBinder binder = (PlayService.PlayBinder) service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), binder);
        return binder;
    }

    /** Stops the proxy of a test's PlayService, so the next test's service can take the port. */
    public static void stopPlayService(PlayService.PlayBinder binder) {
        if (binder != null && binder.getServer() != null)
            binder.getServer().stop();
    }

    public static void onWifiAtThisMachine() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = WifiInfo.class.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(info);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }

    /** The view under root that shows the text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row of the device picker (the latest dialog) that shows the device's name. */
    public static void pickDevice(String friendlyName) {
        Dialog picker = ShadowDialog.getLatestDialog();
        View row = findText(picker.getWindow().getDecorView(), friendlyName);
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
    }
}
