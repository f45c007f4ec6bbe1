/*
 * Robolectric tests that drive the cast menu item of the home screen and the browser through the
 * device picker, the connect-request, fail and timeout dialogs, and the connected-device dialog.
 * Assertions check each receiver's connection state, the device held by the play service's binder,
 * and the cast icon. Every click is followed by idling the main looper, so work the app posts runs
 * before the checks. Timeout cases move the paused looper's clock forward with idleFor and do not
 * wait in real time.
 */
package com.torsavia.cast.xcast;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.service.PlayService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectTest {
    /**
     * Kept in a field so tearDown can stop the service; it stays null in the test that never
     * starts it, and tearDown passes it on as it is.
     */
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        TestSupport.destroyStarted();
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void castItemFindsConnectsAndDisconnectsReceivers() {
        binder = TestSupport.startPlayService();
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        // Runs the work the activity posted during setup before the menu item is clicked.
        ShadowLooper.idleMainLooper();

        // The picker lists both receivers found on this machine; tapping one connects it.
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        // The picker is the latest dialog, and the Chromecast name in it shows the list holds more
        // than the receiver about to be picked.
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stand-in Chromecast receiver"));
        TestSupport.pickDevice("Stand-in DLNA receiver");
        // Index 0 of the discovered devices is the DLNA receiver here, which the connected and
        // isDlna checks below confirm.
        ConnectableDevice dlna = DiscoveryManager.getInstance().getDevices().get(0);
        assertTrue(dlna.isConnected());
        assertSame(dlna, binder.getDevice());
        assertTrue(binder.isDlna());
        // The icon changes to the connected drawable only once a receiver is connected; after
        // disconnecting it goes back to ic_cast.
        assertEquals(R.drawable.ic_cast_connected, TestSupport.castIcon(activity, R.id.cast));

        // Connected, the same item opens the connected-device dialog, whose button disconnects.
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        // Cast to AlertDialog so its positive button can be fetched and clicked.
        AlertDialog connected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(connected.getWindow().getDecorView(), "Stand-in DLNA receiver"));
        connected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dlna.isConnected());
        assertEquals(R.drawable.ic_cast, TestSupport.castIcon(activity, R.id.cast));
    }

    @Test
    public void tvThatAsksItsUserShowsTheRequestUntilItAnswers() {
        binder = TestSupport.startPlayService();
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ConnectableDevice dlna = DiscoveryManager.getInstance().getDevices().get(0);

        // Never answered: the request stays up, and after 10 s the timeout dialog shows.
        dlna.setAccepts(null);
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        // Kept so the picker can be closed before the next round opens a new one.
        Dialog picker = ShadowDialog.getLatestDialog();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        // Nine seconds is just under the timeout, so the request dialog must still be the latest
        // dialog and still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Dialog request = requestDialog(activity);
        assertSame(request, ShadowDialog.getLatestDialog());
        assertTrue(request.isShowing());
        // Two more seconds makes 11 s in total, past the timeout, so the timeout dialog is now the
        // latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.connection_time_out_tip_title)));
        assertFalse(dlna.isConnected());

        // Denied: the request is dismissed and the fail dialog shows.
        ShadowDialog.getLatestDialog().dismiss();
        request.dismiss();
        picker.dismiss();
        dlna.setAccepts(false);
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        // requestDialog returns the last request dialog ever shown, so a different object proves
        // this pick made a new one, and the next check proves the denial already dismissed it.
        assertNotSame(request, requestDialog(activity));
        assertFalse(requestDialog(activity).isShowing());
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.conn_fail)));
        assertFalse(dlna.isConnected());
        // After the denial the binder holds no device.
        assertNull(binder.getDevice());

        // Accepted: the request is dismissed and the receiver is connected.
        ShadowDialog.getLatestDialog().dismiss();
        // Captured before the third pick so the request it creates can be told apart from the
        // denied one.
        request = requestDialog(activity);
        dlna.setAccepts(true);
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        assertNotSame(request, requestDialog(activity));
        assertFalse(requestDialog(activity).isShowing());
        assertTrue(dlna.isConnected());
        assertSame(dlna, binder.getDevice());
    }

    @Test
    public void browserShowsADeniedConnectionAndNoTimeoutAfterIt() {
        binder = TestSupport.startPlayService();
        WebBrowser browser = TestSupport.start(WebBrowser.class, new Intent());
        // Device 0, the DLNA receiver, denies the request.
        DiscoveryManager.getInstance().getDevices().get(0).setAccepts(false);
        shadowOf(browser).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        Dialog fail = ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(fail.getWindow().getDecorView(), browser.getString(R.string.conn_fail)));
        // Eleven seconds passes the timeout; the fail dialog is still the latest, so no timeout
        // dialog followed the denial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertSame(fail, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickerClosedRightAfterASecondWifiConnectStopsItsVpnPoll() {
        // No play service is started here, so binder stays null for tearDown.
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.cast);
        // A wifi network-state broadcast that carries a connected wifi NetworkInfo; the same
        // intent is sent twice, with the looper idled after each send.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(connected);
        ShadowLooper.idleMainLooper();
        activity.sendBroadcast(connected);
        ShadowLooper.idleMainLooper();
        // The latest dialog is the picker opened above, closed right after the second broadcast.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextScheduledTaskTime gives Duration.ZERO when no task is queued, so nothing is left
        // scheduled once the picker closes.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The connect-request dialog shown last. */
    private static Dialog requestDialog(WebHomeActivity activity) {
        // Walks the shown dialogs in order and keeps the last one whose view holds the conn_req
        // text, or null if none does; dismissed dialogs are still in that list, which is why
        // callers check isShowing.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (TestSupport.findText(d.getWindow().getDecorView(), activity.getString(R.string.conn_req)) != null)
                found = d;
        return found;
    }
}
