/*
 * Casts pictures and songs to StandInReceiver devices through the real PlayService and drives
 * ControlActivity the way a user would. The picture test covers single pictures, next and previous
 * with their end-of-list toasts, thumbnail taps, the timed slideshow and both ways of stopping it.
 * The queue test checks the play-queue sheet's listing, drag reordering, removal, repeat mode and
 * row taps against PlayQueue. Receiver updates are awaited with TestSupport.idleUntil and the
 * shows predicate rather than a single idle. A PlayService binder is kept for each test so that
 * tearDown can stop the service.
 */
package com.torsavia.cast.xcast;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.core.service.capability.MediaControl.PlayStateStatus;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import unnamed.ImageItem;
import unnamed.ImageListFragment;
import unnamed.MediaItem;
import unnamed.PlayQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures shown one by one and as a slideshow; the play-queue sheet. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowQueueTest {
    /**
     * Set by each test; tearDown hands it to stopPlayService.
     */
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void picturesAreShownOneByOneAndAsASlideshow() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in Chromecast receiver");
        ArrayList<MediaItem> images = new ArrayList<>();
        for (String name : new String[]{"p.jpg", "q.jpg", "r.jpg"}) {
            ImageItem image = new ImageItem();
            image.setPath(TestSupport.mediaFile("DCIM/" + name, 2000).getPath());
            image.setTitle(name);
            images.add(image);
        }
        ImageListFragment list = new ImageListFragment();
        list.setImages(images);
        list.setTitle("DCIM");
        main.replaceFragment(list, true);
        ShadowLooper.idleMainLooper();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ControlActivity control = TestSupport.startNextActivity(ControlActivity.class);
        StandInReceiver receiver = TestSupport.receiver(1);
        TestSupport.idleUntil(() -> shows(receiver, "q.jpg"));
        // The received bytes must equal the file, so the picture content itself was served, not
        // just its URL.
        assertArrayEquals(TestSupport.bytes(new File(images.get(1).getPath())), receiver.getReceivedBytes());
        // The folder title given to the list becomes the control screen's title.
        assertEquals("DCIM", control.getSupportActionBar().getTitle());

        // Next and previous move one picture (quick moves are cast after 1 s), with a toast at each end.
        control.findViewById(R.id.next).performClick();
        // 1100 ms is just past the one-second delay, so the pending move gets cast.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        TestSupport.idleUntil(() -> shows(receiver, "r.jpg"));
        // At r.jpg, the last picture, next only shows a toast. No idle is needed because the toast
        // appears at once.
        control.findViewById(R.id.next).performClick();
        assertEquals(control.getString(R.string.no_next_image), ShadowToast.getTextOfLatestToast());
        control.findViewById(R.id.previous).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        TestSupport.idleUntil(() -> shows(receiver, "q.jpg"));
        // A thumbnail tap shows that picture, the current one included.
        RecyclerView thumbnails = control.findViewById(R.id.recyclerView);
        // Child 0 is p.jpg.
        thumbnails.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        TestSupport.idleUntil(() -> shows(receiver, "p.jpg"));
        control.findViewById(R.id.previous).performClick();
        assertEquals(control.getString(R.string.no_last_image), ShadowToast.getTextOfLatestToast());
        // Tapping the picture already shown must cast it again. The check is the identity of the
        // last MediaInfo, because the URL would still end with p.jpg.
        Object shown = receiver.getLastMediaInfo();
        thumbnails.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != shown && shows(receiver, "p.jpg"));

        // Play starts a slideshow of 5 s a picture, pause stops it, stop ends the cast.
        ImageView play = control.findViewById(R.id.play);
        play.performClick();
        // The slideshow starts with the picture after the current one: p is showing, so q comes
        // first, then r after five seconds.
        TestSupport.idleUntil(() -> shows(receiver, "q.jpg"));
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.idleUntil(() -> shows(receiver, "r.jpg"));
        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // After the pause, ten virtual seconds would cover two slides. The short real sleep also
        // lets anything not timed by the looper land before r is checked to still be showing.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(shows(receiver, "r.jpg"));
        control.findViewById(R.id.stop).performClick();
        ShadowLooper.idleMainLooper();
        // Stop finishes both the cast and the control screen.
        assertEquals(PlayStateStatus.Finished, receiver.getPlayState());
        assertTrue(control.isFinishing());

        // The image notification's stop ends a running slideshow as well.
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        control = TestSupport.startNextActivity(ControlActivity.class);
        // The wait is also for the Playing state, so the slideshow starts from a playing picture.
        TestSupport.idleUntil(() -> shows(receiver, "p.jpg") && receiver.getPlayState() == PlayStateStatus.Playing);
        control.findViewById(R.id.play).performClick();
        // Two seconds stays inside the first five-second slide, so the stop interrupts a slideshow
        // that is running.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestSupport.notificationView().findViewById(R.id.stop).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(binder.isSlideshowRunning());
        assertEquals(PlayStateStatus.Finished, receiver.getPlayState());
        assertTrue(control.isFinishing());
    }

    @Test
    public void queueSheetListsMarksPlaysReordersAndClearsTheFolderItems() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        // Index 1 plays y.mp3 from the three-song folder.
        ControlActivity control = TestSupport.playFromSongList(main, 1, "x.mp3", "y.mp3", "z.mp3");
        StandInReceiver receiver = TestSupport.receiver(0);
        TestSupport.idleUntil(() -> shows(receiver, "y.mp3"));
        // One click sets repeat one, as the sheet shows below; the pane click later moves on from
        // there to shuffle.
        control.findViewById(R.id.repeat_mode).performClick();

        // The sheet lists the folder with the playing song marked, and the player's repeat mode.
        control.findViewById(R.id.queue).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView rows = sheet.findViewById(R.id.recyclerView);
        // In rowTexts a trailing * marks the checked row, which is the playing song.
        assertEquals("x.mp3 y.mp3* z.mp3", rowTexts(rows));
        assertEquals("3", TestSupport.text(sheet.getWindow().getDecorView(), R.id.count));
        assertEquals(control.getString(R.string.repeat_one), TestSupport.text(sheet.getWindow().getDecorView(), R.id.loop_mode));

        // Dragging x below y reorders the queue; clear drops z from it.
        View handle = rows.getChildAt(0).findViewById(R.id.drag);
        // The touch starts at the centre of the first row's drag handle, in the list's
        // coordinates.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = rows.getChildAt(0).getTop() + handle.getTop() + handle.getHeight() / 2f;
        int height = rows.getChildAt(0).getHeight();
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 0.15 of a row height, 16 ms apart, add up to 1.5 rows. With 100-pixel rows
        // the finger ends 150 pixels down, past y's midpoint, so x drops below y.
        for (int step = 1; step <= 10; step++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + step * height * 0.15f, 0));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 1.5f * height, 0));
        // Idles one second so that the work posted by the drop completes before the order is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("y.mp3* x.mp3 z.mp3", rowTexts(rows));
        // The reorder is checked in PlayQueue too, not only in the sheet; the playing mark has
        // moved with y to the first row.
        assertEquals("y.mp3 x.mp3 z.mp3", queueTitles());
        // Child 2 is z.mp3; its clear button removes it from the queue and the count drops to 2.
        rows.getChildAt(2).findViewById(R.id.clear).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("y.mp3 x.mp3", queueTitles());
        assertEquals("y.mp3* x.mp3", rowTexts(rows));
        assertEquals("2", TestSupport.text(sheet.getWindow().getDecorView(), R.id.count));

        // The repeat pane changes the player's mode too.
        sheet.findViewById(R.id.loop_pane).performClick();
        assertEquals(PlayerContract.RepeatMode.SHUFFLE, binder.getRepeatMode());
        ImageView repeat = control.findViewById(R.id.repeat_mode);
        assertEquals(R.drawable.ic_icon_repeat_shuffle, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Tapping a row plays it and closes the sheet.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
        TestSupport.idleUntil(() -> shows(receiver, "x.mp3"));
        assertEquals("x.mp3", control.getSupportActionBar().getTitle());
    }

    /**
     * Joins the titles of the list's attached rows with spaces and appends * to a checked one. For
     * example, three rows with the middle one checked give "x.mp3 y.mp3* z.mp3". Rows scrolled off
     * screen are not children and are left out.
     */
    static String rowTexts(RecyclerView rows) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView title = rows.getChildAt(i).findViewById(R.id.title);
            text.append(i > 0 ? " " : "").append(title.getText()).append(title.isChecked() ? "*" : "");
        }
        return text.toString();
    }

    /**
     * Same format built from the PlayQueue singleton, without marks; an empty queue gives "".
     */
    static String queueTitles() {
        StringBuilder text = new StringBuilder();
        for (MediaItem item : PlayQueue.getInstance().getItems())
            text.append(text.length() > 0 ? " " : "").append(item.getTitle());
        return text.toString();
    }

    /**
     * Matches on "/" plus the name, so "q.jpg" does not match a URL ending in "xq.jpg". Before
     * anything is cast the last MediaInfo is null and the result is false.
     */
    static boolean shows(StandInReceiver receiver, String name) {
        return receiver.getLastMediaInfo() != null && receiver.getLastMediaInfo().getUrl().endsWith("/" + name);
    }
}
