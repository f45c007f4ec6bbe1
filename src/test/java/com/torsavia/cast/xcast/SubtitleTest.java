/*
 * Checks subtitle handling for a cast video end to end with the real PlayService. For receiver 1,
 * an SRT pick is converted to WebVTT before sending, remembered per video in SubtitleDao with its
 * chooser row, turned off with None, and looked up online. A pick made while a later video plays
 * must not overwrite the earlier video's saved position. For receiver 0 a warning comes first and
 * the SRT is sent unchanged; a song offers no subtitles. subtitleFiles and openFromChooser are
 * setup and navigation steps shared by both tests.
 */
package com.torsavia.cast.xcast;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import unnamed.AudioItem;
import unnamed.ProgressStore;
import unnamed.SubtitleDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subtitles for a cast video. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    /**
     * One cue with CRLF line ends. Receiver 1 gets it with a WEBVTT header, LF line ends and a dot
     * before the milliseconds; receiver 0 gets these bytes unchanged.
     */
    private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n";
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        TestSupport.stopPlayService(binder);
    }

    @Test
    public void srtPickedForAWebVttReceiverIsConvertedRememberedAndTurnedOff() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in Chromecast receiver");
        File video = TestSupport.mediaFile("Movies/a.mp4", 5000);
        File srt = subtitleFiles(video);
        ControlActivity control = TestSupport.castVideo(main, video);
        StandInReceiver receiver = TestSupport.receiver(1);

        // Chooser -> "open file": the picker shows the video's folder, subtitle files only.
        AlertDialog picker = openFromChooser(control);
        View list = picker.getWindow().getDecorView();
        // The picker filters by extension: the .srt is listed and notes.txt is not.
        assertNotNull(TestSupport.findText(list, "a.srt"));
        assertNull(TestSupport.findText(list, "notes.txt"));
        MediaInfo before = receiver.getLastMediaInfo();
        TestSupport.tapText(list, "a.srt");
        // The wait is for both a new MediaInfo and subtitle bytes, because the video is sent again
        // together with its subtitle.
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != before && receiver.getReceivedSubtitle() != null);
        assertEquals(video.getName(), new File(receiver.getLastMediaInfo().getUrl()).getName());
        assertEquals("text/vtt", receiver.getLastMediaInfo().getSubtitleInfo().getMimeType());
        // Converted: a "WEBVTT" header and blank line, "00:00:01,000" becomes "00:00:01.000", each
        // CRLF becomes LF, and the cue ends with a blank line.
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.500\nHello\n\n", new String(receiver.getReceivedSubtitle(), "UTF-8"));
        // The stored pair is the subtitle path and the chooser row, 1, that the chooser shows
        // checked later. None keeps the path but stores 0.
        assertEquals(Pair.create(srt.getPath(), 1), new SubtitleDao().getSubtitle(video.getPath()));

        // Opened again, the video is sent with its subtitle; the chooser has it selected.
        MediaInfo first = receiver.getLastMediaInfo();
        control = TestSupport.openVideo(main, video);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != first && receiver.getReceivedSubtitle() != null);
        control.findViewById(R.id.subtitle).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getCheckedItemPosition());

        // None re-sends the video without a subtitle and is remembered.
        MediaInfo second = receiver.getLastMediaInfo();
        // Row 0 is None.
        shadowOf(chooser.getListView()).performItemClick(0);
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != second);
        assertNull(receiver.getLastMediaInfo().getSubtitleInfo());
        assertEquals(Pair.create(srt.getPath(), 0), new SubtitleDao().getSubtitle(video.getPath()));

        // Download: the online service finds nothing.
        control.findViewById(R.id.subtitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The expected text is read once; idleUntil then polls until the latest toast equals it.
        String failed = control.getString(R.string.subtitle_download_failed);
        TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // A subtitle choice for the next video keeps that video's place, not the one before's.
        File next = TestSupport.mediaFile("Movies/b.mp4", 5000);
        control = TestSupport.castVideo(main, next);
        // Three seconds of playback on b.mp4 give it a position of at least 3000 ms.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The earlier video's saved progress is taken before the pick so it can be compared
        // afterwards.
        long earlier = new ProgressStore().getProgress(video.getPath()), played = binder.getPosition();
        TestSupport.tapText(openFromChooser(control).getWindow().getDecorView(), "a.srt");
        ShadowLooper.idleMainLooper();
        assertTrue(played >= 3000);
        // The pick saves the current position under b.mp4 and leaves a.mp4's saved value as it
        // was.
        assertEquals(played, new ProgressStore().getProgress(next.getPath()));
        assertEquals(earlier, new ProgressStore().getProgress(video.getPath()));
    }

    @Test
    public void dlnaWarnsThenGetsTheSrtAsItIsAndSongsHaveNoSubtitles() throws Exception {
        binder = TestSupport.startPlayService();
        MainActivity main = TestSupport.mainConnectedTo("Stand-in DLNA receiver");
        File video = TestSupport.mediaFile("Movies/a.mp4", 5000);
        subtitleFiles(video);
        ControlActivity control = TestSupport.castVideo(main, video);
        StandInReceiver receiver = TestSupport.receiver(0);

        control.findViewById(R.id.subtitle).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(warning.getWindow().getDecorView(), control.getString(R.string.subtitle_may_not_support)));
        // Accepting the warning leads to the chooser, whose positive button opens the file picker.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "a.srt");
        TestSupport.idleUntil(() -> receiver.getReceivedSubtitle() != null);
        // Receiver 0 gets the file as text/srt, byte for byte.
        assertEquals("text/srt", receiver.getLastMediaInfo().getSubtitleInfo().getMimeType());
        assertEquals(SRT, new String(receiver.getReceivedSubtitle(), "UTF-8"));

        AudioItem song = new AudioItem();
        song.setPath(TestSupport.mediaFile("Music/x.mp3", 3000).getPath());
        song.setTitle("x.mp3");
        main.sendMedia(song);
        ShadowLooper.idleMainLooper();
        // Sending the song opens a new ControlActivity, and its subtitle button only shows a
        // toast.
        control = TestSupport.startNextActivity(ControlActivity.class);
        control.findViewById(R.id.subtitle).performClick();
        assertEquals(control.getString(R.string.audio_no_subtitles), ShadowToast.getTextOfLatestToast());
    }

    /** a.srt and a text file next to the video. */
    static File subtitleFiles(File video) throws Exception {
        // Both files go into the video's own folder, which is where the picker opens.
        File srt = new File(video.getParentFile(), "a.srt");
        Files.write(srt.toPath(), SRT.getBytes("UTF-8"));
        // A non-subtitle file sits beside the .srt so the picker's filter has something to
        // exclude.
        Files.write(new File(video.getParentFile(), "notes.txt").toPath(), "x".getBytes("UTF-8"));
        return srt;
    }

    /**
     * Opens the subtitle chooser, presses its positive button ("open file") and returns the picker
     * dialog that follows. Each step idles so the next dialog exists before getLatestDialog is
     * called.
     */
    static AlertDialog openFromChooser(ControlActivity control) {
        control.findViewById(R.id.subtitle).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
