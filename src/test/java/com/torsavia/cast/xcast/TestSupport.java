package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.service.PlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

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
        // Another test run on this machine may hold the proxy's fixed port for a while: wait for it.
        long end = System.currentTimeMillis() + 120000;
        while (!binder.getServer().isAlive() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(300);
                binder.getServer().start(10000);
            } catch (Exception e) {
                binder.getServer().stop();
            }
        }
        return binder;
    }

    /** Runs the main looper until the condition holds (the receiver fetches on its own thread). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper();
                if (condition.call())
                    return;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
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

    /** The clickable view (a row, a button) that shows the text under root. */
    public static View clickable(View root, String text) {
        View view = findText(root, text);
        while (!view.isClickable())
            view = (View) view.getParent();
        return view;
    }

    /** Taps the clickable view that shows the text under root and lets the main looper run. */
    public static void tapText(View root, String text) {
        clickable(root, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the device picker (the latest dialog) that shows the device's name. */
    public static void pickDevice(String friendlyName) {
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), friendlyName);
    }

    /** Taps the item of the popup menu that is showing. */
    public static void tapPopupItem(int itemId) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no popup item " + itemId);
    }

    /** Taps the item of the screen's drawer; returns the intent it started, checked against type unless null. */
    public static Intent drawer(Activity screen, int itemId, Class<?> type) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (type != null && (next == null || !next.getComponent().getClassName().equals(type.getName())))
            throw new AssertionError("started " + next);
        return next;
    }

    /** drawer() of a new launcher screen. */
    public static Intent drawer(int itemId, Class<?> type) {
        WebHomeActivity home = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return drawer(home, itemId, type);
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity and keeps it for destroyStarted(). */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Destroys what start() started, so browser fragments leave the app's static buses before the next test. */
    public static void destroyStarted() {
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        started.clear();
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The resource id of the icon of the toolbar's cast item. */
    public static int castIcon(Activity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** The player's notification (id 34) as the status bar would show it. */
    public static View notificationView() {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(34);
        return n.contentView.apply(app, null);
    }

    /** A web server on 127.0.0.1 serving each path's body (path, body, path, body, ...); stop it after the test. */
    public static NanoHTTPD serve(final String... pathsAndBodies) throws IOException {
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                for (int i = 0; i < pathsAndBodies.length; i += 2)
                    if (pathsAndBodies[i].equals(session.getUri()))
                        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", pathsAndBodies[i + 1]);
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    /** MainActivity (storage permission granted) with the named receiver connected through its cast item. */
    public static MainActivity mainConnectedTo(String friendlyName) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(unnamed.PermissionUtil.permissions);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        pickDevice(friendlyName);
        return main;
    }

    /** Starts the activity the app last asked to start. */
    public static <T extends android.app.Activity> T startNextActivity(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("started " + next);
        T activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The stand-in receiver of device 0 (DLNA) or 1 (Chromecast). */
    public static StandInReceiver receiver(int device) {
        return DiscoveryManager.getInstance().getDevices().get(device).getCapability(StandInReceiver.class);
    }

    /** A file of the given size under the app's files folder, with bytes that tell files apart. */
    public static File mediaFile(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 + name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static byte[] bytes(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Hands a video file to MainActivity as the video list does and opens the player it starts. */
    public static ControlActivity openVideo(MainActivity main, File file) {
        unnamed.VideoItem video = new unnamed.VideoItem();
        video.setPath(file.getPath());
        video.setTitle(file.getName());
        video.setMime("video/mp4");
        video.setDuration(600000);
        main.sendMedia(video);
        ShadowLooper.idleMainLooper();
        return startNextActivity(ControlActivity.class);
    }

    /** openVideo, then waits until the connected receiver plays that file. */
    public static ControlActivity castVideo(MainActivity main, File file) {
        ControlActivity control = openVideo(main, file);
        idleUntil(() -> DiscoveryManager.getInstance().getDevices().stream().anyMatch(device -> device.isConnected()
                && device.getCapability(StandInReceiver.class).getLastMediaInfo() != null
                && device.getCapability(StandInReceiver.class).getLastMediaInfo().getUrl().endsWith(file.getPath())));
        return control;
    }

    /** Opens a folder of songs (Music/<name>) in the audio list, as the audio screen does, and taps a row. */
    public static ControlActivity playFromSongList(MainActivity main, int row, String... names) throws IOException {
        java.util.ArrayList<unnamed.MediaItem> songs = new java.util.ArrayList<>();
        for (String name : names) {
            unnamed.AudioItem song = new unnamed.AudioItem();
            song.setPath(mediaFile("Music/" + name, 3000).getPath());
            song.setTitle(name);
            song.setMime("audio/mpeg");
            song.setDuration(10000);
            songs.add(song);
        }
        unnamed.AudioListFragment list = new unnamed.AudioListFragment();
        list.setList(songs);
        main.replaceFragment(list, true);
        ShadowLooper.idleMainLooper();
        ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        return startNextActivity(ControlActivity.class);
    }
}
