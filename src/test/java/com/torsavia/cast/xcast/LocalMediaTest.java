/*
 * Drives MainActivity under Robolectric through its local video, audio and photo sections, and
 * checks what each screen shows and where taps lead. A content provider registered under the
 * authority "media" answers queries from a static row list. put() fills that list and also writes
 * a small real file for each row, and setUp empties it before each test. Helpers wait for the
 * app's background query (load), read the fragment in the container (shown), press toolbar items,
 * answer the system permission request and flatten visible texts for comparison. The play service
 * is started before each test and stopped after it through the stored binder.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AudioFragment;
import unnamed.AudioListFragment;
import unnamed.ImageFolderFragment;
import unnamed.ImageListFragment;
import unnamed.MediaItem;
import unnamed.MiniControllerFragment;
import unnamed.PermissionFragment;
import unnamed.PermissionUtil;
import unnamed.PlayQueue;
import unnamed.PlaylistManager;
import unnamed.Prefs;
import unnamed.VideoFragment;
import unnamed.VideoItem;
import unnamed.VideoPhotoListAdapter;
import unnamed.VideoTextListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's videos, music and photos, from the drawers to the device picker. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /** Stands in for the phone's MediaStore (authority "media"): one row per file the test put on the phone. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test methods share one
         * list. Each entry holds five strings in the order of the trailing note, and artist may be
         * null.
         */
        static final List<String[]> rows = new ArrayList<>(); // kind (video, audio, images), path, title, mime, artist

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the caller's projection columns, in the caller's order; with
            // no matching rows it comes back empty, which is what the empty-phone test relies on.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                if (!row[0].equals(uri.getPathSegments().get(1)))
                    continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // _size reads the real file length, which is 3 for every file put writes.
                    // duration is always 61000 ms, which the screens show as "1:01", and width and
                    // height give the "1280x720" text. Any other column, such as an id, gets 1.
                    values[i] = column.equals("_data") ? row[1] : column.equals("title") ? row[2]
                            : column.equals("mime_type") ? row[3] : column.equals("artist") ? row[4]
                            : column.equals("_size") ? new File(row[1]).length() : column.equals("duration") ? 61000
                            : column.equals("width") ? 1280 : column.equals("height") ? 720 : 1;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * insert returns null, and delete and update report zero rows, so only query has
         * behaviour.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Robolectric's application, used for files, permission state, started activities and the
     * package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp and handed back to stopPlayService in tearDown. menuDrawerAndMiniController
     * also uses it to set the held media and the playback state.
     */
    private PlayService.PlayBinder binder;

    @Before
    public void setUp() {
        // Cleared before the provider is registered, so each test sees only the files it puts.
        MediaStoreStandIn.rows.clear();
        // Registers the provider for the authority that MediaStore URIs use, so the app's media
        // queries reach the rows.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        binder = TestSupport.startPlayService();
    }

    @After
    public void tearDown() {
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void videosFromHomeDrawerAfterGrantInAllThreeLayoutsAndTapOpensPicker() throws Exception {
        put("video", "Movies/holiday.mp4", "Holiday", "video/mp4", null);
        put("video", "DCIM/birthday.mp4", "Birthday", "video/mp4", null);
        // No permission is granted in this test, so the section first shows PermissionFragment.
        MainActivity main = openFromHomeDrawer(R.id.video, 0);
        assertTrue(shown(main) instanceof PermissionFragment);
        // Granting, with askAgain false, starts the media query, and load waits for it.
        answerPermissions(main, true, false);
        load();
        assertTrue(shown(main) instanceof VideoFragment);
        assertEquals("Video", main.getSupportActionBar().getTitle());

        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Each grid cell shows the duration and then the title, and rows follow provider order,
        // which is the order put was called.
        assertEquals(Arrays.asList("1:01", "Holiday", "1:01", "Birthday"), texts(list));
        toolbarMenu(main, R.id.view_photo_list);
        assertTrue(list.getAdapter() instanceof VideoPhotoListAdapter);
        assertEquals(Arrays.asList("Holiday", "1:01", "1280x720", "Birthday", "1:01", "1280x720"), texts(list));
        assertNotNull(list.getChildAt(0).findViewById(R.id.cover));
        toolbarMenu(main, R.id.view_text_list);
        assertTrue(list.getAdapter() instanceof VideoTextListAdapter);
        assertEquals(Arrays.asList("Holiday", "1:01", "1280x720", "Birthday", "1:01", "1280x720"), texts(list));
        // Only the photo-list layout has a cover view; in the text list findViewById returns null.
        assertNull(list.getChildAt(0).findViewById(R.id.cover));

        // No receiver is connected: the tap opens the device picker and keeps the video for it.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertPickerShown();
        // The second child is Birthday, and it is the item the cast launcher holds.
        assertEquals("Birthday", ((MediaItem) main.getCastLauncher().getCurrentMedia()).getTitle());
    }

    @Test
    public void audioFoldersSortedByPathThenSongsOfTheTappedFolder() throws Exception {
        // Granting up front skips the permission screen.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        put("audio", "Music/one.mp3", "One", "audio/mpeg", "Ann");
        put("audio", "Download/two.mp3", "Two", "audio/mpeg", "Bob");
        put("audio", "Music/three.mp3", "Three", "audio/mpeg", "Cy");
        put("audio", "alarms/ring.mp3", "Ring", "audio/mpeg", "Dee");
        Prefs.putInt("key_audio_new", 1); // one song was there when the list was last left
        MainActivity main = openFromHomeDrawer(R.id.audio, 1);
        load();
        assertTrue(shown(main) instanceof AudioFragment);
        assertEquals("Audio", main.getSupportActionBar().getTitle());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Recently added counts all four songs, and with the stored count of 1 it reports 4 - 1 =
        // 3 new. The folders follow, ordered without regard to case: alarms, Download, Music.
        // Case-sensitive order would put alarms last.
        assertEquals(Arrays.asList("Recently added", "3 new", "4", "alarms", "1", "Download", "1", "Music", "2"), texts(list));

        // Child 3 is the Music row, because child 0 is Recently added, followed by alarms and
        // Download.
        list.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof AudioListFragment);
        assertEquals("Music", main.getSupportActionBar().getTitle());
        list = main.findViewById(R.id.recyclerView);
        // Only the tapped folder's songs appear, in provider order, each followed by its artist.
        assertEquals(Arrays.asList("One", "Ann", "Three", "Cy"), texts(list));
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertPickerShown();
        // The queue holds the whole folder (two songs), not only the tapped one.
        assertEquals(2, PlayQueue.getInstance().size());

        // Up goes back to the folders.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        // load lets any background work started by going up finish before the fragment is checked.
        load();
        assertTrue(shown(main) instanceof AudioFragment);
    }

    @Test
    public void imageFoldersThenPicturesOfTheTappedFolder() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        put("images", "Pictures/Screenshots/s1.png", "s1", "image/png", null);
        put("images", "DCIM/Camera/c1.jpg", "c1", "image/jpeg", null);
        put("images", "Pictures/Screenshots/s2.png", "s2", "image/png", null);
        MainActivity main = openFromHomeDrawer(R.id.image, 2);
        load();
        assertTrue(shown(main) instanceof ImageFolderFragment);
        assertEquals("Photo", main.getSupportActionBar().getTitle());
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Folders are named by the file's parent directory alone, and each count reads "N photos",
        // even for one. Recently added counts all three pictures.
        assertEquals(Arrays.asList("Recently added", "3 photos", "Camera", "1 photos", "Screenshots", "2 photos"), texts(grid));

        // Child 2 is Screenshots, since Recently added and Camera come before it.
        grid.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof ImageListFragment);
        assertEquals("Screenshots", main.getSupportActionBar().getTitle());
        grid = main.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertPickerShown();
        // The playlist holds both pictures of the folder, and its current item is the tapped one,
        // s2.
        assertEquals("s2", PlaylistManager.getInstance().getCurrentItem().getTitle());
        assertEquals(2, PlaylistManager.getInstance().size());
    }

    @Test
    public void deniedShowsAllowThenPermanentlyDeniedOpensSettings() {
        put("images", "DCIM/c1.jpg", "c1", "image/jpeg", null);
        // nav_pos 2 opens the photo section directly, without going through a drawer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("nav_pos", 2)).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        TextView button = main.findViewById(R.id.permission_button);
        assertFalse(button.isShown()); // nothing shows before the system's first prompt

        // askAgain true makes the rationale flag true, the case of a first denial.
        answerPermissions(main, false, true);
        assertTrue(button.isShown());
        assertEquals("Allow", button.getText().toString());
        assertFalse(main.findViewById(R.id.permission_desc).isShown());
        button.performClick();
        // Clicking Allow sent a new request, and this answers it with the rationale flag off.
        answerPermissions(main, false, false); // "don't ask again"
        assertEquals("Open settings", button.getText().toString());
        assertTrue(main.findViewById(R.id.permission_desc).isShown());

        button.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Allowed in the settings: coming back shows the section.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        // The pause and resume after granting are what bring up the section here.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof ImageFolderFragment);
    }

    @Test
    public void emptyPhoneShowsEachSectionsEmptyText() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        String[] empty = {"No videos found on this phone", "No music found on this phone", "No photos found on this phone"};
        // nav_pos 0, 1 and 2 each build their own activity. With no rows, each section shows its
        // own empty text and its refresh spinner is stopped.
        for (int navPos = 0; navPos < 3; navPos++) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("nav_pos", navPos)).setup().get();
            load();
            View section = main.findViewById(R.id.fragment_container);
            assertTrue(TestSupport.findText(section, empty[navPos]).isShown());
            assertFalse(((SwipeRefreshLayout) section.findViewById(R.id.SwipeRefreshLayout)).isRefreshing());
        }
    }

    @Test
    public void menuDrawerAndMiniController() {
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        // With the held video FINISHED no mini controller is added. Once the state is PAUSED, a
        // freshly built activity adds one showing the video's title.
        VideoItem held = new VideoItem();
        held.setPath("/sdcard/held.mp4");
        held.setTitle("Held video");
        binder.setCurrentMedia(held);
        binder.setPlaybackState(PlayerContract.PlaybackState.FINISHED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.controller));
        binder.setPlaybackState(PlayerContract.PlaybackState.PAUSED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.controller) instanceof MiniControllerFragment);
        assertTrue(TestSupport.findText(main.findViewById(R.id.controller), "Held video").isShown());

        toolbarMenu(main, R.id.cast);
        assertPickerShown();
        // Dismissed so the blocker check below looks at a new latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        toolbarMenu(main, R.id.faq);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        toolbarMenu(main, R.id.setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        toolbarMenu(main, R.id.blocker);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Audio swaps the fragment inside MainActivity, while iptv starts IPTVActivity and
        // finishes MainActivity.
        drawer.getMenu().performIdentifierAction(R.id.audio, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof AudioFragment);
        drawer.getMenu().performIdentifierAction(R.id.iptv, 0);
        assertEquals(IPTVActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void browserAndIptvDrawersOpenTheSections() {
        // WebBrowser and IPTVActivity each forward the video, audio and image drawer items to
        // MainActivity with nav_pos 0, 1 and 2.
        for (Class<? extends Activity> screen : Arrays.asList(WebBrowser.class, IPTVActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity activity = controller.get();
            ShadowLooper.idleMainLooper();
            // The index in this array is the expected nav_pos.
            int[] items = {R.id.video, R.id.audio, R.id.image};
            for (int navPos = 0; navPos < 3; navPos++) {
                ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[navPos], 0);
                Intent next = shadowOf(app).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(navPos, next.getIntExtra("nav_pos", -1));
            }
            // Destroyed so the browser's fragment leaves the app's buses.
            controller.pause().stop().destroy();
        }
    }

    /** A small real file on the phone and its MediaStore row. */
    private void put(String kind, String path, String title, String mime, String artist) {
        // Files go under an sdcard folder in the app's files dir, so a path like
        // DCIM/Camera/c1.jpg keeps the parent folder names the screens display. mkdirs creates the
        // nested folders.
        File file = new File(app.getFilesDir(), "sdcard/" + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        } catch (Exception e) {
            // Any write failure fails the test at once.
            throw new AssertionError(e);
        }
        // The absolute path is stored, and the provider returns it as _data.
        MediaStoreStandIn.rows.add(new String[]{kind, file.getPath(), title, mime, artist});
    }

    private MainActivity openFromHomeDrawer(int item, int navPos) {
        // Takes the intent a drawer item of the home screen sends and checks its nav_pos.
        // MainActivity is then built from that same intent, and idling lets its first fragment
        // attach.
        Intent next = TestSupport.drawer(item, MainActivity.class);
        assertEquals(navPos, next.getIntExtra("nav_pos", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Answers the pending permission request as the system's dialog does. */
    private void answerPermissions(Activity activity, boolean grant, boolean askAgain) {
        // Robolectric records a runtime permission request as an intent started for a result,
        // carrying the permission names. Taking it here removes it, so a later request is the next
        // one found.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // 0 and -1 are the platform's PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        // The application's permission state is set to match the results array, so the callback's
        // results and later permission checks agree.
        if (grant)
            shadowOf(app).grantPermissions(names);
        else
            shadowOf(app).denyPermissions(names);
        // The rationale flag is what separates a first denial (true) from "don't ask again"
        // (false).
        for (String name : names)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, askAgain);
        // Delivers the result the way the system's request screen does, and the activity routes it
        // to its permission callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's media query (on its background thread) finish and its result reach the screen. */
    private static void load() throws InterruptedException {
        // Posts a countdown through the same runInBackground path the app uses and waits up to 10
        // seconds, failing instead of hanging. Idling the main looper then delivers the posted
        // result to the screen.
        CountDownLatch done = new CountDownLatch(1);
        MyApplication.getInstance().runInBackground(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void toolbarMenu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void assertPickerShown() {
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker is recognised by its recyclerView_container view, so a different dialog
        // showing last fails the check.
        assertNotNull(picker.findViewById(R.id.recyclerView_container));
    }

    /** The texts shown under the view, in order. */
    private static List<String> texts(View view) {
        // Walks depth first and adds a view's own text before its children's, so the texts come
        // out in layout order. Hidden and empty TextViews are skipped, and non-text views add only
        // their children's texts.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
