/*
 * Turns three control actions received by this receiver into in-process broadcasts by re-sending a
 * new intent with the same action through LocalBroadcastManager. Intents with no action, or with
 * any other action, are dropped.
 */
package com.torsavia.cast.xcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LocalControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        // Only the action is copied onto the new intent.
        switch (action) {
            case "remote_stop":
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remote_stop"));
                break;
            case "IMAGE_REMOTE_STOP":
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("IMAGE_REMOTE_STOP"));
                break;
            case "remote_play_pause":
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remote_play_pause"));
                break;
        }
    }
}
