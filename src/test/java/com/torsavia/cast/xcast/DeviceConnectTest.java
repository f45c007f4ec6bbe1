package com.torsavia.cast.xcast;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectTest {
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void castItemFindsConnectsAndDisconnectsReceivers() {
        binder = TestSupport.startPlayService();
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The picker lists both receivers found on this machine; tapping one connects it.
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stand-in Chromecast receiver"));
        TestSupport.pickDevice("Stand-in DLNA receiver");
        ConnectableDevice dlna = DiscoveryManager.getInstance().getDevices().get(0);
        assertTrue(dlna.isConnected());
        assertSame(dlna, binder.getDevice());
        assertTrue(binder.isDlna());
        assertEquals(R.drawable.ic_cast_connected, TestSupport.castIcon(activity, R.id.cast));

        // Connected, the same item opens the connected-device dialog, whose button disconnects.
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        AlertDialog connected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(connected.getWindow().getDecorView(), "Stand-in DLNA receiver"));
        connected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dlna.isConnected());
        assertEquals(R.drawable.ic_cast, TestSupport.castIcon(activity, R.id.cast));
    }

    @Test
    public void receiverThatNeverAnswersTimesOutAndOneThatDeniesShowsTheFailDialog() {
        binder = TestSupport.startPlayService();
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ConnectableDevice dlna = DiscoveryManager.getInstance().getDevices().get(0);

        dlna.setAccepts(null);
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertSame(picker, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.connection_time_out_tip_title)));
        assertFalse(dlna.isConnected());

        ShadowDialog.getLatestDialog().dismiss();
        picker.dismiss();
        dlna.setAccepts(false);
        shadowOf(activity).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.conn_fail)));
        assertFalse(dlna.isConnected());
        assertNull(binder.getDevice());
    }
}
