/*
 * Casts media from MainActivity to a StandInReceiver and checks what the receiver gets, and how
 * ControlActivity, the mini controller and the notification control it. TestSupport starts the
 * play service, connects the main screen, writes media files and opens the control screen. Each
 * test stores the binder so tearDown can stop the service. The wheel helpers turn a grid offset
 * into a touch point and send a down event and an up event around a hold time. Idling the main
 * looper for set durations moves playback and timeouts forward.
 */
package com.torsavia.cast.xcast;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.core.service.capability.MediaControl.PlayStateStatus;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;
import com.torsavia.cast.xcast.view.GuideView;
import com.torsavia.cast.xcast.view.WheelController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.MiniControllerFragment;
import unnamed.Prefs;
import unnamed.RecentDao;

import static com.torsavia.cast.xcast.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video or a song cast from the local-media screen and controlled. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until a test starts the service; tearDown passes it to stopPlayService.
     */
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void videoIsServedByTheProxyControlledStoppedAndOffersResume() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        File file = TestSupport.mediaFile("Movies/a.mp4", 5000);
        ControlActivity control = TestSupport.castVideo(main, file);
        StandInReceiver receiver = TestSupport.receiver(0);
        // The receiver got the file's bytes exactly, so serving left the content unchanged.
        assertArrayEquals(TestSupport.bytes(file), receiver.getReceivedBytes());
        assertEquals(PlayStateStatus.Playing, receiver.getPlayState());
        assertEquals("a.mp4", control.getSupportActionBar().getTitle());
        assertEquals("10:00", text(control, R.id.time_total));
        // The player's event with its on/off dimension goes to the flags property, clicks to the count property.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("UA-000000000-2 ") && l.msg.contains("dimension1=on")));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("UA-000000000-1 ") && l.msg.contains("category=Click")));
        // Advancing the main looper by 3 s moves the played time to 0:03, so the progress updates
        // run on the looper's clock.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:03", text(control, R.id.time_played));

        // Wheel: centre pauses and plays, top and bottom step the volume (clicks 500 ms apart).
        WheelController wheel = control.findViewById(R.id.wheel_controller);
        // (0, 0) is the centre, and each centre tap toggles the receiver between paused and
        // playing.
        tap(wheel, 0, 0);
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Paused);
        tap(wheel, 0, 0);
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Playing);
        // dy -1 is the top button and dy 1 the bottom one. Each click moves the volume by 0.01:
        // from 0.50 to 0.51, then back to 0.50.
        tap(wheel, 0, -1);
        TestSupport.idleUntil(() -> Math.abs(receiver.getVolume() - 0.51f) < 0.001f);
        tap(wheel, 0, 1);
        TestSupport.idleUntil(() -> Math.abs(receiver.getVolume() - 0.50f) < 0.001f);
        // Holding the top button raises the volume step by step with the popup showing it.
        press(wheel, 0, -1, 1000);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        int shown = Integer.parseInt(((TextView) popup.getContentView().findViewById(R.id.volume)).getText().toString());
        assertTrue(shown > 52);
        assertEquals(shown / 100f, receiver.getVolume(), 0.001f);

        // Seek bar, then forward and rewind by the settings interval (15 s).
        SeekBar bar = control.findViewById(R.id.progress);
        bar.setProgress(300000);
        // Calling onStopTrackingTouch by hand sends the seek to 300000 ms (5:00), as lifting a
        // finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(300000, receiver.getPositionMs(), 500);
        // The real-time sleeps keep more than a second between seek commands. Forward adds 15000
        // to reach 315000, and rewind takes it back to 300000, each within 500 ms.
        Thread.sleep(1100);
        control.findViewById(R.id.forward).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(315000, receiver.getPositionMs(), 500);
        Thread.sleep(1100);
        control.findViewById(R.id.rewind).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(300000, receiver.getPositionMs(), 500);

        // Stop ends the cast, closes the screen and keeps the position; the video is in the recent list.
        control.findViewById(R.id.stop).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PlayStateStatus.Finished, receiver.getPlayState());
        assertTrue(control.isFinishing());
        // RecentDao holds the stopped file under its path, with its title.
        assertEquals("a.mp4", new RecentDao().getRecent(file.getPath()).title);

        // Another video plays, then the first one again: it offers its stored position.
        TestSupport.castVideo(main, TestSupport.mediaFile("Movies/b.mp4", 4000));
        control = TestSupport.castVideo(main, file);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The offer is built with resume_time_style from the stored 5:00 and the total of 10:00.
        // Its button seeks back to 300000 ms, within 1500 ms.
        assertEquals(control.getString(R.string.resume_time_style, "5:00/10:00"),
                ((TextView) popup.getContentView().findViewById(R.id.msg)).getText().toString());
        popup.getContentView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(300000, receiver.getPositionMs(), 1500);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBatteryGuideBubbleStaysInsideANarrowWindow() throws Exception {
        // The qualifiers give a 320x480 dp window at mdpi, so the bubble's left edge must stay at
        // 0 or more in that narrow window.
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        ControlActivity control = TestSupport.castVideo(main, TestSupport.mediaFile("Movies/a.mp4", 1000));
        ShadowLooper.idleMainLooper();
        // Native graphics measure the text as a phone does, so the bubble is wider than the room left of its anchor.
        View bubble = TestSupport.findText(control.getWindow().getDecorView(), control.getString(R.string.warning));
        // Climbs from the warning text up to its enclosing GuideView, the view whose position is
        // checked.
        while (!(bubble instanceof GuideView))
            bubble = (View) bubble.getParent();
        int[] location = new int[2];
        bubble.getLocationInWindow(location);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertTrue(location[0] >= 0);
    }

    @Test
    public void songsFollowTheQueueAndTheNotificationAndMiniControllerControlThem() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        ControlActivity control = TestSupport.playFromSongList(main, 0, "x.mp3", "y.mp3");
        StandInReceiver receiver = TestSupport.receiver(0);
        // idleUntil keeps going until the receiver has media info, so the byte check sees a
        // finished load.
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != null);
        assertArrayEquals(TestSupport.bytes(TestSupport.mediaFile("Music/x.mp3", 3000)), receiver.getReceivedBytes());

        // Right plays the next song of the folder, left the one before.
        WheelController wheel = control.findViewById(R.id.wheel_controller);
        // dx 1 is the right button and dx -1 the left. The end of the URL tells which file the
        // receiver was given.
        tap(wheel, 1, 0);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo().getUrl().endsWith("/y.mp3"));
        assertArrayEquals(TestSupport.bytes(TestSupport.mediaFile("Music/y.mp3", 3000)), receiver.getReceivedBytes());
        tap(wheel, -1, 0);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo().getUrl().endsWith("/x.mp3"));
        assertEquals("x.mp3", control.getSupportActionBar().getTitle());

        // The repeat button cycles all -> one -> shuffle -> all, kept in the prefs and the service.
        String[] toasts = {control.getString(R.string.repeat_one), control.getString(R.string.shuffle), control.getString(R.string.repeat_all)};
        PlayerContract.RepeatMode[] modes = {PlayerContract.RepeatMode.LOOP_ONE, PlayerContract.RepeatMode.SHUFFLE, PlayerContract.RepeatMode.LOOP_ALL};
        // Each click steps the mode. The stored loop_mode goes 1, 2, 0, that is (i + 1) % 3, while
        // the service reports LOOP_ONE, SHUFFLE, LOOP_ALL and a toast names the new mode.
        for (int i = 0; i < 3; i++) {
            control.findViewById(R.id.repeat_mode).performClick();
            assertEquals((i + 1) % 3, Prefs.getInt("loop_mode", -1));
            assertEquals(modes[i], binder.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // At the end of a song (10 s) repeat-all plays the next one, repeat-one the same again.
        assertEquals("0:10", text(control, R.id.time_total));
        MediaInfo ended = receiver.getLastMediaInfo();
        // 11 s passes the end of the 10 s song. The check compares media info by reference, so it
        // detects a new load even when the same file is loaded again, as in repeat-one.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != ended);
        assertTrue(receiver.getLastMediaInfo().getUrl().endsWith("/y.mp3"));
        // One click from repeat-all sets repeat-one, so y.mp3 is loaded again.
        control.findViewById(R.id.repeat_mode).performClick();
        MediaInfo ended2 = receiver.getLastMediaInfo();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != ended2);
        assertTrue(receiver.getLastMediaInfo().getUrl().endsWith("/y.mp3"));

        // The list screen shows the mini controller; its button pauses and plays.
        Fragment mini = main.getSupportFragmentManager().findFragmentById(R.id.controller);
        assertTrue(mini instanceof MiniControllerFragment);
        assertEquals("y.mp3", text(mini.getView(), R.id.title));
        mini.getView().findViewById(R.id.play_pause).performClick();
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Paused);
        mini.getView().findViewById(R.id.play_pause).performClick();
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Playing);

        // The notification's buttons act through LocalControlReceiver.
        View notification = TestSupport.notificationView();
        notification.findViewById(R.id.play_pause).performClick();
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Paused);
        notification.findViewById(R.id.stop).performClick();
        TestSupport.idleUntil(() -> receiver.getPlayState() == PlayStateStatus.Finished);
        // Stopping from the notification also finishes the control screen and removes the mini
        // controller from the list screen.
        assertTrue(control.isFinishing());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.controller));
    }

    @Test
    public void aFileTheReceiverCannotFetchEndsInTheBufferingQuestion() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        File missing = TestSupport.mediaFile("Movies/gone.mp4", 10);
        // Deleting the file leaves a path that cannot be served. After 2 s the receiver has no
        // media and the loading dialog shows; after 15 s more, the buffering question is the
        // latest dialog showing.
        missing.delete();
        ControlActivity control = TestSupport.openVideo(main, missing);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(TestSupport.receiver(0).getLastMediaInfo());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertNotNull(TestSupport.findText(loading.getWindow().getDecorView(), control.getString(R.string.loading)));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertNotNull(TestSupport.findText(question.getWindow().getDecorView(), control.getString(R.string.buffering_tips)));
    }

    /** Clicks the wheel at its centre plus (dx, dy) times a third of its size; clicks count 500 ms apart. */
    static void tap(WheelController wheel, int dx, int dy) throws InterruptedException {
        // Sleeping 600 ms in real time keeps each press past the 500 ms spacing, even right after
        // another tap.
        Thread.sleep(600);
        press(wheel, dx, dy, 50);
    }

    static void press(WheelController wheel, int dx, int dy, long ms) {
        // The point is the centre moved by a third of the width or height per unit: on a 300-pixel
        // wheel, (1, 0) lands at x = 150 + 100 = 250.
        float x = wheel.getWidth() / 2f + dx * wheel.getWidth() / 3f;
        float y = wheel.getHeight() / 2f + dy * wheel.getHeight() / 3f;
        // Both events share the down time t, and the up event's time is t + ms. The looper
        // advances by ms in between, so timed repeats during a hold can run.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up event runs whatever the release posted.
        ShadowLooper.idleMainLooper();
    }
}
