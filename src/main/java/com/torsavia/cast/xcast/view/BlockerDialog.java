/*
 * Builds a dialog from the blocker_dialog layout whose two switches mirror and write the enabled
 * flags of the HostBlocker and PopupBlocker singletons. Each switch is seeded from its singleton's
 * current state before its listener is attached, and the listener then writes through on every
 * toggle.
 */
package com.torsavia.cast.xcast.view;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.torsavia.cast.xcast.R;

import unnamed.HostBlocker;
import unnamed.PopupBlocker;

/**
 * Two switches: the ad-host blocker and the popup blocker. Each change is stored at once.
 */
public class BlockerDialog {
    private Activity activity;

    public BlockerDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = View.inflate(activity, R.layout.blocker_dialog, null);
        SwitchCompat adSwitch = view.findViewById(R.id.ad_block_switch);
        // The initial state is set before the listener exists, so this setChecked call does not
        // write the same value back to the blocker.
        adSwitch.setChecked(HostBlocker.getInstance().isEnabled());
        adSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                HostBlocker.getInstance().setEnabled(checked);
            }
        });
        SwitchCompat popupSwitch = view.findViewById(R.id.popup_block_switch);
        popupSwitch.setChecked(PopupBlocker.getInstance().isEnabled());
        popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                PopupBlocker.getInstance().setEnabled(checked);
            }
        });
        // OK has no listener and only closes the dialog. Toggles have already been applied, so
        // there is no commit or cancel step.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.blocker)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
