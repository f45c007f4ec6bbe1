/*
 * Builds the supported-devices dialog from three parallel arrays read by the same index, so entry
 * i takes the i-th name, description string and icon. launch turns them into SupportedDevice
 * entries, puts them in a SupportedDeviceAdapter on a new RecyclerView and shows that in an
 * AlertDialog whose only button, OK, closes it.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import unnamed.SupportedDevice;
import unnamed.SupportedDeviceAdapter;

/**
 * Opens the supported-devices info: a dialog listing the kinds of receiver the app can cast to.
 */
public class SupportLauncher {
    /**
     * All three arrays must keep the same length and order: NAMES.length sets the count, so a
     * shorter DESCRIPTIONS or COVERS array would throw.
     */
    private static final String[] NAMES = {"DLNA / UPnP", "Chromecast", "Fire TV", "Roku", "webOS TV", "Netcast TV", "AirPlay"};
    private static final int[] DESCRIPTIONS = {R.string.supported_dlna_des, R.string.supported_chromecast_des,
            R.string.supported_firetv_des, R.string.supported_roku_des, R.string.supported_webos_des,
            R.string.supported_netcast_des, R.string.supported_airplay_des};
    /**
     * Receivers without a picture of their own use the default device icon.
     */
    private static final int[] COVERS = {R.drawable.ic_img_device_default, R.drawable.ic_chromecast,
            R.drawable.ic_img_device_firetv, R.drawable.ic_img_roku, R.drawable.ic_img_device_default,
            R.drawable.ic_img_device_default, R.drawable.ic_img_device_default};

    private final Activity activity;

    public SupportLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch() {
        // For a missing, finishing or destroyed activity nothing is shown.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ArrayList<SupportedDevice> entries = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            SupportedDevice entry = new SupportedDevice();
            entry.setLabel(NAMES[i]);
            // Descriptions are resolved to text here through the activity, while icons stay
            // resource ids.
            entry.setDescription(activity.getString(DESCRIPTIONS[i]));
            entry.setIcon(COVERS[i]);
            entries.add(entry);
        }
        SupportedDeviceAdapter adapter = new SupportedDeviceAdapter();
        adapter.setItems(entries);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.supported_devices)
                .setView(list)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
