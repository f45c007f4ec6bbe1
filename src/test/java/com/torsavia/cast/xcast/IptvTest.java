/*
 * Robolectric tests of the IPTV screen, reached from the home drawer. A permission fragment fills
 * the screen until storage access is granted, and IptvFragment then lists the saved playlists.
 * Tapping a playlist swaps in PlayerFragment, which shows channels read from the playlist, served
 * by a local NanoHTTPD server or read from a file in Downloads. The tests cover the add dialog's
 * checks, the two-playlist limit without premium, edits and deletes kept in IptvDatabase, casting
 * one channel, and the screen's cast item. Loading runs in the background, so the tests wait with
 * TestSupport.idleUntil until the expected text appears.
 */
package com.torsavia.cast.xcast;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import unnamed.IptvChannel;
import unnamed.IptvDatabase;
import unnamed.IptvFragment;
import unnamed.MiniControllerFragment;
import unnamed.PermissionFragment;
import unnamed.PermissionUtil;
import unnamed.PlayerFragment;
import unnamed.Prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IptvTest {
    private PlayService.PlayBinder binder;
    /**
     * Set only by the test that serves a playlist over HTTP; tearDown stops it when it is not
     * null.
     */
    private NanoHTTPD server;
    /**
     * The controller of the screen openIptvFromHome built, kept so a test can pause, stop and
     * destroy that same activity.
     */
    private ActivityController<IPTVActivity> iptv;

    @After
    public void tearDown() {
        TestSupport.destroyStarted();
        TestSupport.stopPlayService(binder);
        if (server != null)
            server.stop();
    }

    /** Home screen -> drawer iptv -> permission screen -> (granted) the saved playlists. */
    private IPTVActivity openIptvFromHome() {
        Intent intent = TestSupport.drawer(R.id.iptv, IPTVActivity.class);
        ActivityController<IPTVActivity> controller = Robolectric.buildActivity(IPTVActivity.class, intent).setup();
        // Stored in the field before anything is asserted, so later steps can drive its lifecycle.
        iptv = controller;
        ShadowLooper.idleMainLooper();
        IPTVActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PermissionFragment);
        // The user grants storage access in the system prompt and comes back to the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.permissions);
        // Resuming after the grant is what the IptvFragment check below relies on.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IptvFragment);
        return activity;
    }

    /** Opens the add dialog from the menu, fills it in and presses Save; returns the dialog. */
    private static AlertDialog addPlaylist(IPTVActivity activity, String name, String url) {
        shadowOf(activity).clickMenuItem(R.id.add);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        // Save is pressed with whatever was typed; the dialog is returned so callers can see
        // whether it stayed open after a rejected URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void playlistAddedOpenedAndChannelCastFromTheAppStart() throws Exception {
        binder = TestSupport.startPlayService();
        // Titles may follow quoted attributes holding commas; relative entries resolve against the list's URL.
        String stream = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nhttp://127.0.0.1/seg1.ts\n";
        // The list gives each channel a relative path; /sport.m3u8 is listed but never fetched in
        // this test.
        server = TestSupport.serve("/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-name=\"a,b\",News\n/news.m3u8\n#EXTINF:-1,Sport\n/sport.m3u8\n",
                "/news.m3u8", stream);
        // Built from the port the server is actually listening on.
        String base = "http://127.0.0.1:" + server.getListeningPort();
        final IPTVActivity activity = openIptvFromHome();
        final View root = activity.getWindow().getDecorView();

        addPlaylist(activity, "My list", base + "/list.m3u");
        // The playlist is saved in the background, so the test waits for its row to appear.
        TestSupport.idleUntil(() -> TestSupport.findText(root, "My list") != null);
        List<IptvChannel> saved = new IptvDatabase().getAllChannels();
        assertEquals(1, saved.size());
        // The playlist is stored with the URL exactly as typed.
        assertEquals(base + "/list.m3u", saved.get(0).url);

        // Tapping the playlist opens its channels, read from the server.
        TestSupport.tapText(root, "My list");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PlayerFragment);
        // Sport is the list's last entry, so once it shows, the whole list has been read.
        TestSupport.idleUntil(() -> TestSupport.findText(root, "Sport") != null);
        View news = TestSupport.clickable(root, "News");
        // The News row shows base + /news.m3u8, which proves the relative path was resolved
        // against the list's URL.
        assertNotNull(TestSupport.findText(news, base + "/news.m3u8"));

        // A channel's menu: open it with another app, share it.
        news.findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.open_with);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open with starts an ACTION_VIEW intent whose data is the channel URL.
        assertEquals(base + "/news.m3u8", view.getDataString());
        news.findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an intent in a chooser, and the wrapped intent carries the URL as
        // EXTRA_TEXT.
        assertEquals(base + "/news.m3u8", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Cast with no receiver connected: the picker opens; once one connects the channel goes to it.
        news.findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.cast_to);
        TestSupport.pickDevice("Stand-in Chromecast receiver");
        // Receiver 1 belongs to the Chromecast device just picked.
        final StandInReceiver receiver = TestSupport.receiver(1);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != null);
        assertEquals(base + "/news.m3u8", receiver.getLastMediaInfo().getUrl());
        // The receiver got the served news playlist byte for byte.
        assertArrayEquals(stream.getBytes("UTF-8"), receiver.getReceivedBytes());
        // The receiver's answer puts the mini controller under the list.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MiniControllerFragment);
    }

    @Test
    public void addDialogChecksTheUrlAndLocalPlaylistsTheirExtension() throws Exception {
        IPTVActivity activity = openIptvFromHome();
        final View root = activity.getWindow().getDecorView();

        // A url that is no http(s) address or file path: the error shows, the dialog stays.
        AlertDialog dialog = addPlaylist(activity, "Bad", "ftp://127.0.0.1/list.m3u");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_msg).getVisibility());
        // Nothing was saved.
        assertEquals(0, new IptvDatabase().getAllChannels().size());
        dialog.dismiss();

        // A playlist file picked from the phone (the picker opens in Downloads); no name given,
        // it is named by the file. An .m3u8 file opens at once; entries without a title show their URL.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        String playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"x\",Music One\nhttp://127.0.0.1:9/one.ts\n\nhttp://127.0.0.1:9/two.ts\n";
        File m3u8 = new File(downloads, "tv.m3u8");
        // Both files get the same content, so the only difference between them is the extension.
        Files.write(m3u8.toPath(), playlist.getBytes("UTF-8"));
        File txt = new File(downloads, "notes.txt");
        Files.write(txt.toPath(), playlist.getBytes("UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.add);
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The select-file button opens a dialog of files in Downloads; tapping one puts its
        // absolute path in the url field.
        dialog.findViewById(R.id.select_file).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv.m3u8");
        assertEquals(m3u8.getAbsolutePath(), ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        // The name field was left empty, and the row below is named after the file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.findText(root, "tv.m3u8") != null);
        TestSupport.tapText(root, "tv.m3u8");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PlayerFragment);
        TestSupport.idleUntil(() -> TestSupport.findText(root, "Music One") != null);
        assertNotNull(TestSupport.findText(TestSupport.clickable(root, "Music One"), "http://127.0.0.1:9/one.ts"));
        // The second entry has no EXTINF line, so its URL stands in the row.
        assertNotNull(TestSupport.findText(root, "http://127.0.0.1:9/two.ts"));

        // Another local file asks first (incompatible dialog); Load opens it anyway.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        addPlaylist(activity, "Notes", txt.getAbsolutePath());
        TestSupport.idleUntil(() -> TestSupport.findText(root, "Notes") != null);
        TestSupport.tapText(root, "Notes");
        // Tapping the .txt playlist keeps the playlist list up and shows the incompatible-file
        // dialog.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IptvFragment);
        AlertDialog incompatible = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(incompatible.getWindow().getDecorView(), activity.getString(R.string.incompatible_file)));
        // The positive button loads the file anyway, and PlayerFragment opens with its channels.
        incompatible.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PlayerFragment);
        TestSupport.idleUntil(() -> TestSupport.findText(root, "Music One") != null);
    }

    @Test
    public void premiumLimitAndEditAndDeleteKeptInTheDatabase() throws Exception {
        // Two playlists, ids 1 and 2, are written straight to the database before the screen
        // opens.
        for (int id = 1; id <= 2; id++) {
            IptvChannel channel = new IptvChannel();
            channel.id = id;
            channel.name = "List " + id;
            channel.url = "http://127.0.0.1:9/" + id + ".m3u";
            new IptvDatabase().saveChannel(channel);
        }
        IPTVActivity activity = openIptvFromHome();
        final View root = activity.getWindow().getDecorView();
        TestSupport.idleUntil(() -> TestSupport.findText(root, "List 2") != null);

        // Not premium, two playlists saved: adding opens the premium screen instead of the dialog.
        shadowOf(activity).clickMenuItem(R.id.add);
        ShadowLooper.idleMainLooper();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No dialog was shown at all in this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Paid (set by the test only): the dialog opens and a third one is added.
        Prefs.putBoolean("iab_state_web_cast", true);
        addPlaylist(activity, "List 3", "https://127.0.0.1:9/3.m3u8");
        // Three stored playlists show the premium flag lifted the limit of two.
        assertEquals(3, new IptvDatabase().getAllChannels().size());

        // Edit from the row's menu: the dialog holds the playlist; the new name is saved under its id.
        TestSupport.clickable(root, "List 1").findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.edit);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog opens filled with the stored playlist's URL.
        assertEquals("http://127.0.0.1:9/1.m3u", ((EditText) edit.findViewById(R.id.url)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("First");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new name is stored under the playlist's id, 1.
        assertEquals("First", new IptvDatabase().getChannel(1).name);
        // Delete from the row's menu.
        TestSupport.clickable(root, "List 2").findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.delete);
        // getChannel returns null for the deleted id.
        assertEquals(null, new IptvDatabase().getChannel(2));

        // A new screen (storage access granted before) lists what was kept.
        IPTVActivity again = Robolectric.buildActivity(IPTVActivity.class).setup().get();
        final View list = again.getWindow().getDecorView();
        TestSupport.idleUntil(() -> TestSupport.findText(list, "List 3") != null);
        assertNotNull(TestSupport.findText(list, "First"));
        assertEquals(null, TestSupport.findText(list, "List 2"));
        // List 1 is missing because it was renamed First, not deleted.
        assertEquals(null, TestSupport.findText(list, "List 1"));
    }

    @Test
    public void castItemConnectsAndDisconnectsAReceiver() {
        binder = TestSupport.startPlayService();
        IPTVActivity activity = openIptvFromHome();
        // On this screen the cast item's id is cast_to.
        shadowOf(activity).clickMenuItem(R.id.cast_to);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        ConnectableDevice dlna = DiscoveryManager.getInstance().getDevices().get(0);
        assertTrue(dlna.isConnected());
        assertSame(dlna, binder.getDevice());
        assertTrue(activity.isCasting());
        // Connecting shows the device_connected toast.
        assertEquals(activity.getString(R.string.device_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_cast_connected, TestSupport.castIcon(activity, R.id.cast_to));

        // Connected, the item opens the picker with its disconnect button.
        shadowOf(activity).clickMenuItem(R.id.cast_to);
        ShadowLooper.idleMainLooper();
        Button disconnect = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // While a receiver is connected, the picker shows its disconnect button as the positive
        // button.
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        disconnect.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dlna.isConnected());
        assertFalse(activity.isCasting());
        assertEquals(R.drawable.ic_cast, TestSupport.castIcon(activity, R.id.cast_to));

        // Switched from one receiver to the other, then closed, the screen leaves the first one to
        // the screens that connect it later.
        for (String receiver : new String[]{"Stand-in DLNA receiver", "Stand-in Chromecast receiver"}) {
            shadowOf(activity).clickMenuItem(R.id.cast_to);
            ShadowLooper.idleMainLooper();
            TestSupport.pickDevice(receiver);
        }
        // The IPTV screen is taken through pause, stop and destroy on its own controller.
        iptv.pause().stop().destroy();
        WebHomeActivity home = TestSupport.start(WebHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(home).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(home).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        // The binder ends up holding the same DLNA device object that discovery returned,
        // connected again from another screen.
        assertSame(dlna, binder.getDevice());
    }
}
