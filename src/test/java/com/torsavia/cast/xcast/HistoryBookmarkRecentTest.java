/*
 * Robolectric tests for the history, bookmark and recent-video screens, opened from the drawers of
 * four screens. The data comes from browsing pages in WebBrowser, or from HistoryManager,
 * BookmarkDao and RecentDao directly. Rows are read from the RecyclerView after it is forced
 * through measure and layout. History and recent lists put header rows among the entries, so entry
 * positions are offset by them. Premium is switched on by writing the "iab_state_web_cast" flag to
 * Prefs; without it, some taps open PremiumActivity instead. PlayQueue is a single shared
 * instance, so tearDown empties it for the next test.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import unnamed.BookmarkDao;
import unnamed.BrowserChromeClient;
import unnamed.DeviceCheck;
import unnamed.HistoryManager;
import unnamed.KeyValue;
import unnamed.PlayQueue;
import unnamed.Prefs;
import unnamed.RecentDao;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, bookmarks and recent videos, opened from the drawers. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBookmarkRecentTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, used to date recent entries one and
     * three days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private PlayService.PlayBinder binder;

    @After
    public void tearDown() {
        // Destroyed so their browser fragments leave the app's buses; the queue is process-wide.
        TestSupport.destroyStarted();
        TestSupport.stopPlayService(binder);
        PlayQueue.getInstance().clear();
    }

    private WebBrowser browser(String url) {
        // The page travels in the "extra_url" extra, the same key the history and bookmark screens
        // are checked to send.
        return TestSupport.start(WebBrowser.class, new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class).putExtra("extra_url", url));
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Robolectric does not lay out views by itself; measuring and laying out at 1080 × 8000
        // attaches the rows, so findViewByPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private static View row(Activity activity, int position) {
        // Returns null for a position the layout manager has not attached.
        return list(activity).getLayoutManager().findViewByPosition(position);
    }

    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static boolean emptyShown(Activity activity) {
        return activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE;
    }

    private static WebView webView(WebBrowser browser) {
        return browser.findViewById(R.id.webview);
    }

    @Test
    public void drawersOfFourScreensOpenTheThreeScreens() {
        // Home, browser, main and IPTV screens each have the same three drawer items, and
        // TestSupport.drawer checks which activity each one opens.
        Activity[] screens = {TestSupport.start(WebHomeActivity.class, null), browser("http://127.0.0.1/start"),
                TestSupport.start(MainActivity.class, null), TestSupport.start(IPTVActivity.class, null)};
        for (Activity screen : screens) {
            TestSupport.drawer(screen, R.id.history, HistoryActivity.class);
            TestSupport.drawer(screen, R.id.book_marks, BookmarkActivity.class);
            TestSupport.drawer(screen, R.id.recent, RecentVideoActivity.class);
        }
    }

    @Test
    public void historyOfBrowsedPagesOpensInBrowser() throws Exception {
        WebBrowser browser = browser("http://127.0.0.1/start");
        WebView webView = webView(browser);
        // Robolectric's WebView loads nothing and calls no chrome client, so the title callback is
        // made by hand after each loadUrl.
        BrowserChromeClient chrome = (BrowserChromeClient) shadowOf(webView).getWebChromeClient();
        for (String page : new String[]{"http://127.0.0.1/a", "http://127.0.0.1/b"}) {
            webView.loadUrl(page);
            chrome.onReceivedTitle(webView, "Page");
            // Keeps the two saves apart in time, so their newest-first order is fixed.
            Thread.sleep(5);
        }
        HistoryActivity history = TestSupport.start(HistoryActivity.class, TestSupport.drawer(browser, R.id.history, HistoryActivity.class));
        // Three rows: a header at position 0, then b and a, newest first; the start page got no
        // title callback and is not listed.
        assertEquals(3, list(history).getAdapter().getItemCount());
        assertEquals("http://127.0.0.1/b", text(history, 1, R.id.url));
        assertEquals("http://127.0.0.1/a", text(history, 2, R.id.url));
        assertFalse(emptyShown(history));

        // Premium on, so the tap opens the page; the next test shows the tap without it.
        Prefs.putBoolean("iab_state_web_cast", true);
        row(history, 1).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b", open.getStringExtra("extra_url"));
        // The history screen finishes itself once it has opened the page.
        assertTrue(history.isFinishing());
        WebBrowser opened = TestSupport.start(WebBrowser.class, open);
        // The browser started from that intent loads the URL it was given.
        assertEquals("http://127.0.0.1/b", shadowOf(webView(opened)).getLastLoadedUrl());
    }

    @Test
    public void historyKeepsNewest50DeletesClearsAndGatesNonPremium() throws Exception {
        HistoryActivity empty = TestSupport.start(HistoryActivity.class, null);
        assertEquals(0, list(empty).getAdapter().getItemCount());
        assertTrue(emptyShown(empty));

        // Pages 0 to 59 are saved 2 ms apart, so Page 59 is the newest.
        for (int i = 0; i < 60; i++) {
            KeyValue page = new KeyValue();
            page.setKey("Page " + i);
            page.setValue("http://127.0.0.1/" + i);
            new HistoryManager().saveHistory(page);
            Thread.sleep(2);
        }
        HistoryActivity history = TestSupport.start(HistoryActivity.class, null);
        // 51 rows are the header plus the newest 50 pages: Page 59 at position 1 down to Page 10
        // at position 50.
        assertEquals(51, list(history).getAdapter().getItemCount());
        assertEquals("Page 59", text(history, 1, R.id.title));
        assertEquals("Page 10", text(history, 50, R.id.title));

        // Without premium a tap opens the premium screen instead of the page.
        row(history, 1).performClick();
        Intent premium = shadowOf(history).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // The premium screen gets action 1 in its extra, and history stays open.
        assertEquals(1, premium.getIntExtra("extra_action", 0));
        assertFalse(history.isFinishing());

        // The row's close button deletes Page 59, so Page 58 moves up to position 1.
        row(history, 1).findViewById(R.id.close).performClick();
        assertEquals("Page 58", text(history, 1, R.id.title));
        // 60 saved minus 1 deleted leaves 59 stored, so only the screen stops at 50 and storage
        // keeps them all.
        assertEquals(59, new HistoryManager().loadHistory(100).size());

        // The clear button sits on the header row at position 0, and it empties both the list and
        // storage.
        row(history, 0).findViewById(R.id.clear).performClick();
        assertEquals(0, list(history).getAdapter().getItemCount());
        assertTrue(new HistoryManager().loadHistory(100).isEmpty());
        assertTrue(emptyShown(history));
    }

    @Test
    public void bookmarkOfBrowserOpensInBrowser() {
        WebBrowser browser = browser("http://127.0.0.1/news");
        ((BrowserChromeClient) shadowOf(webView(browser)).getWebChromeClient()).addBookmark();
        BookmarkActivity bookmarks = TestSupport.start(BookmarkActivity.class, TestSupport.drawer(browser, R.id.book_marks, BookmarkActivity.class));
        assertEquals(1, list(bookmarks).getAdapter().getItemCount());
        // Bookmarks have no header row, so the first entry is at position 0, unlike history.
        assertEquals("http://127.0.0.1/news", text(bookmarks, 0, R.id.url));
        row(bookmarks, 0).performClick();
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", open.getStringExtra("extra_url"));
    }

    @Test
    public void bookmarkEditsWithUrlRequiredAndDeletes() {
        BookmarkDao.Bookmark saved = new BookmarkDao.Bookmark();
        saved.setTitle("Old");
        saved.setUrl("http://127.0.0.1/old");
        saved.setTime(1000);
        new BookmarkDao().insert(saved);
        BookmarkActivity bookmarks = TestSupport.start(BookmarkActivity.class, null);
        assertFalse(emptyShown(bookmarks));

        row(bookmarks, 0).findViewById(R.id.more).performClick();
        // tapPopupItem picks an entry from the popup menu that the row's more button opened.
        TestSupport.tapPopupItem(R.id.edit);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = editor.findViewById(R.id.edit_name);
        EditText url = editor.findViewById(R.id.edit_url);
        Button ok = editor.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1/old", url.getText().toString());
        url.setText("");
        // OK is disabled while the URL field is empty, and it comes back on once a URL is typed.
        assertFalse(ok.isEnabled());
        url.setText("http://127.0.0.1/new");
        name.setText("New");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The saved edit reaches the list after the looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals("New", text(bookmarks, 0, R.id.title));
        assertEquals("http://127.0.0.1/new", new BookmarkDao().getAll().get(0).getUrl());

        row(bookmarks, 0).findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.delete);
        assertEquals(0, list(bookmarks).getAdapter().getItemCount());
        assertTrue(new BookmarkDao().getAll().isEmpty());
        assertTrue(emptyShown(bookmarks));
    }

    /**
     * Inserts a recent entry with the mime type always set to video/mp4.
     */
    private static void saveRecent(String path, String title, long time) {
        RecentDao.RecentItem item = new RecentDao.RecentItem();
        item.path = path;
        item.title = title;
        item.mime = "video/mp4";
        item.time = time;
        new RecentDao().insertRecent(item);
    }

    @Test
    public void recentVideoAddedToEmptyQueuePlaysOnReceiver() throws Exception {
        binder = TestSupport.startPlayService();
        // The queue starts empty, so adding the clip makes it the first item.
        PlayQueue.getInstance().clear();
        File clip = TestSupport.mediaFile("clip.mp4", 3000);
        saveRecent(clip.getAbsolutePath(), "Clip", System.currentTimeMillis());

        WebHomeActivity home = TestSupport.start(WebHomeActivity.class, null);
        // A receiver is connected first, so the queued clip has somewhere to play.
        shadowOf(home).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        RecentVideoActivity recent = TestSupport.start(RecentVideoActivity.class, TestSupport.drawer(home, R.id.recent, RecentVideoActivity.class));
        // Position 1, because position 0 is today's header.
        assertEquals("Clip", text(recent, 1, R.id.title));
        row(recent, 1).findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.add_to_queue);

        // With the queue empty and a receiver connected, adding opens ControlActivity, and the
        // binder already holds the clip as its current media.
        Intent control = shadowOf(recent).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), binder.getCurrentMedia().getPath());
        TestSupport.start(ControlActivity.class, control);
        // Receiver 0 belongs to the DLNA device picked above.
        StandInReceiver receiver = TestSupport.receiver(0);
        // Playback starts without blocking, so the test waits until the receiver has been sent
        // media info.
        TestSupport.idleUntil(() -> receiver.getLastMediaInfo() != null);
        assertTrue(receiver.getLastMediaInfo().getUrl().startsWith("http://127.0.0.1:8896/"));
        // The receiver got the file's bytes, unchanged and in full.
        assertTrue(Arrays.equals(TestSupport.bytes(clip), receiver.getReceivedBytes()));
    }

    @Test
    public void recentGroupsByDayGatesOlderEntriesQueuesAndDeletes() {
        RecentVideoActivity empty = TestSupport.start(RecentVideoActivity.class, null);
        assertTrue(emptyShown(empty));

        // All three entries are dated relative to one now, so the day grouping does not depend on
        // when the test runs.
        long now = System.currentTimeMillis();
        saveRecent("/sdcard/old.mp4", "Old", now - 3 * DAY);
        saveRecent("/sdcard/yesterday.mp4", "Yesterday", now - DAY);
        saveRecent("/sdcard/today.mp4", "Today", now);
        RecentVideoActivity recent = TestSupport.start(RecentVideoActivity.class, null);
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Expected rows: 0 today's header, 1 Today, 2 yesterday's header, 3 Yesterday, 4 the older
        // day's header, 5 Old. Only today and yesterday get a word before the date.
        assertEquals("Today - " + date.format(new Date(now)), text(recent, 0, R.id.time));
        assertEquals("Today", text(recent, 1, R.id.title));
        assertEquals("Yesterday - " + date.format(new Date(now - DAY)), text(recent, 2, R.id.time));
        // An older day's header shows only the date, taken from the start of that day.
        assertEquals(date.format(new Date(DeviceCheck.getDayStart(now - 3 * DAY))), text(recent, 4, R.id.time));
        assertEquals("Old", text(recent, 5, R.id.title));
        assertFalse(emptyShown(recent));

        // An entry older than today is behind the premium screen.
        row(recent, 3).findViewById(R.id.more).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());

        // With a queue already holding an item, add to queue only appends it.
        PlayQueue.getInstance().clear();
        VideoItem queued = new VideoItem();
        queued.setPath("/sdcard/queued.mp4");
        PlayQueue.getInstance().addItem(queued);
        row(recent, 1).findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.add_to_queue);
        assertEquals("Added to the queue", ShadowToast.getTextOfLatestToast());
        // The queue grows from one item to two, and no screen is started.
        assertEquals(2, PlayQueue.getInstance().size());
        assertNull(shadowOf(recent).getNextStartedActivity());

        // Deleting the last entry of a day drops its header too.
        row(recent, 1).findViewById(R.id.more).performClick();
        TestSupport.tapPopupItem(R.id.delete);
        assertEquals(4, list(recent).getAdapter().getItemCount());
        assertEquals("Yesterday", text(recent, 1, R.id.title));
        assertEquals(2, new RecentDao().listRecent(10).size());
    }
}
