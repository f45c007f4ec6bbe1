package com.torsavia.cast.xcast;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;

import com.torsavia.cast.core.device.StandInReceiver;
import com.torsavia.cast.xcast.intent.IntentParser;
import com.torsavia.cast.xcast.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import unnamed.BookmarkDao;
import unnamed.HistoryManager;
import unnamed.KeyValue;
import unnamed.PageResultCallback;
import unnamed.PlaylistHolder;
import unnamed.Prefs;
import unnamed.VideoUrlResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page's found media cast, and shared links and opened media, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    /**
     * Two variants with RESOLUTION 640x360 and 1280x720. Their relative URIs resolve against
     * /live/master.m3u8 to /live/low/index.m3u8 and /live/hi/index.m3u8, and the sheet labels each
     * entry by its resolution.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhi/index.m3u8\n";
    /**
     * No RESOLUTION on either stream entry. An I-frame entry carries one, plus its own URI, and
     * must not be listed. The second variant uses an absolute path, which resolves against the
     * host rather than /live/.
     */
    private static final String BARE_MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
            + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=86000,RESOLUTION=640x360,URI=\"low/iframe.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000\n/live/hi/index.m3u8\n";
    /**
     * Shared by both variants. Segment names are relative, so under /live/low/ they fetch "LOW0|"
     * then "LOW1|", and joined in order they give "LOW0|LOW1|".
     */
    private static final String VARIANT = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /**
     * Its proxy listens on a fixed port, so it is stopped in tearDown; otherwise the next test's
     * service could not take that port.
     */
    private PlayService.PlayBinder binder;
    private NanoHTTPD server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // The site: a page, its mp4, HLS master playlists (with and without RESOLUTION) of two variants and their segments.
        server = TestSupport.serve("/page.html", "<video src=\"clip.mp4\"></video>", "/clip.mp4", "MP4-BYTES",
                "/live/master.m3u8", MASTER, "/live/bare.m3u8", BARE_MASTER, "/live/low/index.m3u8", VARIANT, "/live/hi/index.m3u8", VARIANT,
                "/live/low/seg0.ts", "LOW0|", "/live/low/seg1.ts", "LOW1|", "/live/hi/seg0.ts", "HI0|", "/live/hi/seg1.ts", "HI1|");
        // serve asked for port 0, so the OS picks a free port; every site URL in these tests is
        // built from this base.
        base = "http://127.0.0.1:" + server.getListeningPort();
        binder = TestSupport.startPlayService();
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse of setUp: screens first, then the proxy, then the site.
        TestSupport.destroyStarted();
        TestSupport.stopPlayService(binder);
        server.stop();
    }

    /** Home screen: connect the receiver, type the page's address in the search box, GO. */
    private WebBrowser openFromHome(String receiver, String url) {
        WebHomeActivity home = TestSupport.start(WebHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // The cast item opens the device picker; pickDevice then taps the receiver's row by its
        // name in that dialog.
        shadowOf(home).clickMenuItem(R.id.cast);
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice(receiver);
        home.findViewById(R.id.search).performClick();
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView input = home.getWindow().getDecorView().findViewById(R.id.auto_complete);
        input.setText(url);
        // GO submits the address. The home screen only forwards it by starting WebBrowser, so the
        // captured intent is started for real here.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
        return TestSupport.start(WebBrowser.class, next);
    }

    /** What the WebView would report while loading the page and the media it embeds. */
    private WebView loadPage(WebBrowser browser, String url, String... resources) {
        WebView web = browser.findViewById(R.id.webview);
        // Robolectric's WebView only records loadUrl and fetches nothing, so this first checks
        // that the browser asked for the page. The calls below then replay the callbacks in a
        // WebView's order: page start, title, each resource.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Clips");
        for (String resource : resources)
            shadowOf(web).getWebViewClient().onLoadResource(web, resource);
        // Runs what the callbacks posted to the main looper. Playlists are fetched on other
        // threads, so callers still wait with idleUntil.
        ShadowLooper.idleMainLooper();
        return web;
    }

    private static String received(StandInReceiver receiver) {
        // Null until anything has arrived, which lets idleUntil conditions compare against a
        // literal with equals and not fail on null.
        return receiver.getReceivedBytes() == null ? null : new String(receiver.getReceivedBytes());
    }

    @Test
    public void pageMediaFoundListedAndCastToReceiver() throws Exception {
        String page = base + "/page.html";
        WebBrowser browser = openFromHome("Stand-in Chromecast receiver", page);
        View source = browser.findViewById(R.id.source);
        // Gray while nothing has been found; after the media come in, the same button turns red.
        assertEquals(R.drawable.float_gray, shadowOf(source.getBackground()).getCreatedFromResId());
        WebView web = loadPage(browser, page, base + "/clip.mp4", base + "/live/master.m3u8");
        // Three entries: the mp4 plus one per variant of the master, and none for the master
        // playlist itself.
        TestSupport.idleUntil(() -> PlaylistHolder.getInstance().size() == 3);
        assertEquals(R.drawable.float_red, shadowOf(source.getBackground()).getCreatedFromResId());

        // The titled page is in the history.
        KeyValue visit = new HistoryManager().loadHistory(10).get(0);
        assertEquals(page, visit.getValue());
        assertEquals(web.getTitle(), visit.getKey());

        // The sheet lists the mp4 and one entry per variant with its resolution.
        source.performClick();
        ShadowLooper.idleMainLooper();
        View decor = browser.getWindow().getDecorView();
        assertNotNull(TestSupport.findText(decor, "mp4"));
        assertNotNull(TestSupport.findText(decor, "640x360"));
        assertNotNull(TestSupport.findText(decor, "1280x720"));

        // Picking the mp4 casts it; remote media go through the proxy while remember_route is on.
        TestSupport.tapText(decor, "mp4");
        // The receiver picked by name in openFromHome.
        StandInReceiver tv = TestSupport.receiver(1);
        TestSupport.idleUntil(() -> "MP4-BYTES".equals(received(tv)));
        assertEquals("http://127.0.0.1:8896/remote/" + Uri.encode(base + "/clip.mp4"), tv.getLastMediaInfo().getUrl());

        // With the sheet's switch off, the receiver gets the page's own URL.
        source.performClick();
        ShadowLooper.idleMainLooper();
        // The switch turns the proxy off for this pick. The received bytes already equal
        // "MP4-BYTES" from the first cast, so the wait below watches the URL instead.
        decor.findViewById(R.id.switch_button).performClick();
        TestSupport.tapText(decor, "mp4");
        TestSupport.idleUntil(() -> (base + "/clip.mp4").equals(tv.getLastMediaInfo().getUrl()));

        // Closed by a tap outside it, the sheet stops watching the playlist as it does after a pick.
        int watchers = PlaylistHolder.getInstance().countObservers();
        source.performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup root = (ViewGroup) decor;
        // Taps the top-most child of the decor view, the area outside the sheet.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertNull(TestSupport.findText(decor, "mp4"));
        assertEquals(watchers, PlaylistHolder.getInstance().countObservers());
    }

    @Test
    public void mediaPickedWithNoReceiverOpensThePlayerOnceOneConnects() {
        String page = base + "/page.html";
        // Opened directly with extra_url, skipping the home screen, so no receiver has been
        // connected.
        WebBrowser browser = TestSupport.start(WebBrowser.class, new Intent().putExtra("extra_url", page));
        loadPage(browser, page, base + "/clip.mp4");
        TestSupport.idleUntil(() -> PlaylistHolder.getInstance().size() == 1);
        browser.findViewById(R.id.source).performClick();
        ShadowLooper.idleMainLooper();
        // With nothing connected, picking the media brings up the device picker rather than
        // casting.
        TestSupport.tapText(browser.getWindow().getDecorView(), "mp4");
        ShadowLooper.idleMainLooper();
        TestSupport.pickDevice("Stand-in DLNA receiver");
        Intent player = shadowOf(browser).getNextStartedActivity();
        // Compares against null when nothing started, so that case fails as an assertion rather
        // than a NullPointerException.
        assertEquals(ControlActivity.class.getName(), player == null ? null : player.getComponent().getClassName());
    }

    @Test
    public void hlsOnDlnaConvertsToJoinedStreamOrSendsThePlaylist() throws Exception {
        String page = base + "/page.html";
        WebBrowser browser = openFromHome("Stand-in DLNA receiver", page);
        WebView web = loadPage(browser, page, base + "/live/master.m3u8");
        // Only the master was seen, so two entries, one per variant.
        TestSupport.idleUntil(() -> PlaylistHolder.getInstance().size() == 2);
        StandInReceiver tv = TestSupport.receiver(0);
        View source = browser.findViewById(R.id.source);
        View decor = browser.getWindow().getDecorView();

        // Convert, with "always do": the proxy serves the variant's segments joined.
        source.performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.tapText(decor, "640x360");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's layout comes from the com.rateus.lib library, hence its R class for the
        // checkbox id.
        AppCompatCheckBox always = prompt.findViewById(com.rateus.lib.R.id.checkbox);
        always.performClick();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The low variant's two segments, joined in playlist order.
        TestSupport.idleUntil(() -> "LOW0|LOW1|".equals(received(tv)));
        String stream = tv.getLastMediaInfo().getUrl();
        // The joined stream is served under /stream/ on the proxy; the URL is kept for the check
        // at the end.
        assertTrue(stream.startsWith("http://127.0.0.1:8896/stream/"));

        // The choice is remembered: the next HLS entry converts without asking.
        assertTrue(Prefs.getBoolean("convert_m3u", false));
        // Dialogs shown so far; any AlertDialog after this index would mean the remembered choice
        // was ignored.
        int prompts = ShadowDialog.getShownDialogs().size();
        source.performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.tapText(decor, "1280x720");
        TestSupport.idleUntil(() -> "HI0|HI1|".equals(received(tv)));
        for (Dialog shown : ShadowDialog.getShownDialogs().subList(prompts, ShadowDialog.getShownDialogs().size()))
            assertFalse(shown instanceof AlertDialog);

        // Asked again and declined: the receiver gets the playlist (rewritten with absolute URIs).
        Prefs.putBoolean("ask_always", true);
        Prefs.putBoolean("always_do", false);
        source.performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.tapText(decor, "640x360");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Received bytes are non-null from the earlier casts. The playlist is rewritten, so
        // seg1.ts appears as base + "/live/low/seg1.ts".
        TestSupport.idleUntil(() -> received(tv).contains(base + "/live/low/seg1.ts"));
        assertTrue(received(tv).startsWith("#EXTM3U"));

        // A master playlist whose variants carry no RESOLUTION (one by an absolute path) lists each
        // variant's own URI, and not its I-frame list.
        web.loadUrl(base + "/bare.html");
        loadPage(browser, base + "/bare.html", base + "/live/bare.m3u8");
        TestSupport.idleUntil(() -> PlaylistHolder.getInstance().size() == 2);
        // The low variant resolves relative to /live/bare.m3u8, and the hi variant's absolute path
        // resolves against the host.
        assertEquals(base + "/live/low/index.m3u8", PlaylistHolder.getInstance().get(0).getUrl());
        assertEquals(base + "/live/hi/index.m3u8", PlaylistHolder.getInstance().get(1).getUrl());

        // Once the site is gone, the joined stream is answered with an error, not an empty stream.
        server.stop();
        // With the site stopped, the proxy cannot fetch the segments, and the stream URL kept
        // above now answers 500.
        assertEquals(500, ((HttpURLConnection) new URL(stream).openConnection()).getResponseCode());
    }

    @Test
    public void videoSitePagesWithoutStreamsReportFailure() {
        // As the browser resolves a watch page and a player page; the extractors find no stream.
        List<PageResultCallback.Outcome> outcomes = new ArrayList<>();
        // One watch page and one player page, each resolved the way the browser does.
        for (String page : new String[]{"https://m.youtube.com/watch?v=abc", "https://player.vimeo.com/video/123"})
            VideoUrlResolver.getInstance().resolve(new VideoUrlResolver.Request(page, "Clip")).fetch((result, data) -> outcomes.add(result));
        // Results come back asynchronously, so this waits for both callbacks. Both are FAIL, so
        // their order does not matter.
        TestSupport.idleUntil(() -> outcomes.size() == 2);
        assertEquals(Arrays.asList(PageResultCallback.Outcome.FAIL, PageResultCallback.Outcome.FAIL), outcomes);
    }

    @Test
    public void blockersBookmarksAndDialogs() throws Exception {
        String page = base + "/page.html";
        WebBrowser browser = openFromHome("Stand-in Chromecast receiver", page);
        WebView web = loadPage(browser, page);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An ad host gets an empty answer, a page host passes; off in the blocker dialog, both pass.
        String ad = "http://ads.mopub.com/banner.js";
        // Waits until the ad host is intercepted at all, then checks what that answer contains.
        TestSupport.idleUntil(() -> client.shouldInterceptRequest(web, ad) != null);
        // read() returning -1 means the intercepted answer has an empty body.
        assertEquals(-1, client.shouldInterceptRequest(web, ad).getData().read());
        // Null lets the WebView load the page host's request itself.
        assertNull(client.shouldInterceptRequest(web, base + "/clip.mp4"));

        // A popup is held back (snackbar) while the popup blocker is on, loaded when it is off;
        // either way its hidden WebView is destroyed.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String popup = base + "/popup.html";
        openPopup(web, chrome, popup);
        // The popup was held back, so the main WebView's last URL is still the page.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNotNull(TestSupport.findText(browser.getWindow().getDecorView(), browser.getString(R.string.popup_blocked)));

        shadowOf(browser).clickMenuItem(R.id.blocker);
        ShadowLooper.idleMainLooper();
        View blocker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // These two clicks turn both blockers off; the clicks further on turn them back on, so the
        // rest of the test runs with both on.
        blocker.findViewById(R.id.ad_block_switch).performClick();
        blocker.findViewById(R.id.popup_block_switch).performClick();
        assertNull(client.shouldInterceptRequest(web, ad));
        openPopup(web, chrome, popup);
        assertEquals(popup, shadowOf(web).getLastLoadedUrl());
        blocker.findViewById(R.id.ad_block_switch).performClick();
        blocker.findViewById(R.id.popup_block_switch).performClick();
        assertNotNull(client.shouldInterceptRequest(web, ad));

        // Bookmarks: added, then a duplicate; a free user keeps at most 5.
        shadowOf(browser).clickMenuItem(R.id.add_bookmark);
        assertEquals(browser.getString(R.string.boo_added), ShadowToast.getTextOfLatestToast());
        // The same page a second time is refused with the "exists" toast.
        shadowOf(browser).clickMenuItem(R.id.add_bookmark);
        assertEquals(browser.getString(R.string.boo_exists), ShadowToast.getTextOfLatestToast());
        BookmarkDao bookmarks = new BookmarkDao();
        // Four more bookmarks make five with the page's, so adding other.html hits the limit and
        // the count stays 5.
        for (int i = 0; i < 4; i++) {
            BookmarkDao.Bookmark b = new BookmarkDao.Bookmark();
            b.setTitle("t" + i);
            b.setUrl(base + "/" + i);
            b.setTime(i);
            bookmarks.insert(b);
        }
        web.loadUrl(base + "/other.html");
        shadowOf(browser).clickMenuItem(R.id.add_bookmark);
        ShadowLooper.idleMainLooper();
        assertEquals(5, bookmarks.getAll().size());
        assertNotNull(TestSupport.findText(browser.getWindow().getDecorView(), browser.getString(R.string.boo_limit)));
        // Marks the user as having bought the upgrade; the same add then goes through and the
        // count reaches 6.
        Prefs.putBoolean("iab_state_web_cast", true);
        shadowOf(browser).clickMenuItem(R.id.add_bookmark);
        assertEquals(6, bookmarks.getAll().size());

        // How to use; with nothing found the source button opens the feedback dialog.
        shadowOf(browser).clickMenuItem(R.id.how_to_use);
        ShadowLooper.idleMainLooper();
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo.isShowing());
        howTo.dismiss();
        // No resources were reported for this page, so nothing is found.
        browser.findViewById(R.id.source).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                browser.getString(R.string.no_res_found)));

        // A video-site watch page with nothing found after 30 s: the "no source found" dialog.
        client.onPageStarted(web, "https://m.youtube.com/watch?v=abc", null);
        // The watch page starts a 30-second wait on the main looper; advancing the looper's clock
        // by 30 seconds fires it without real waiting.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                browser.getString(R.string.no_source_found)));
    }

    private static void openPopup(WebView web, WebChromeClient chrome, String url) {
        // As the platform does, the transport travels in a Message to the main looper.
        // onCreateWindow fills it with the browser's hidden WebView, and the page start on that
        // WebView tells the browser the popup's URL.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        chrome.onCreateWindow(web, false, true, message);
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, url, null);
        // Checked before idling, so the hidden WebView must be destroyed within the page-start
        // callback itself.
        assertTrue(shadowOf(popup).wasDestroyCalled());
        ShadowLooper.idleMainLooper();
    }

    /** The screen a shared or opened intent is forwarded to, and the URI it carries. */
    private Intent route(Intent intent) {
        // Started through TestSupport.start so tearDown destroys it.
        WebHomeActivity home = TestSupport.start(WebHomeActivity.class, intent);
        return shadowOf(home).getNextStartedActivity();
    }

    private static Uri carried(Intent next) {
        // Home puts IntentParser's parcelable Results under this extra; its URI is the link or
        // stream being forwarded.
        return ((IntentParser.Results) next.getParcelableExtra("extra_ref_or_stream")).getUri();
    }

    @Test
    public void homeEntriesSharedLinksAndOpenedMediaReachTheirScreens() {
        // Home: a site tile and a suggestion open the browser on their address.
        WebHomeActivity home = TestSupport.start(WebHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The first tile in the home grid.
        assertEquals("https://m.youtube.com", shadowOf(home).getNextStartedActivity().getStringExtra("extra_url"));
        home.findViewById(R.id.search).performClick();
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView input = home.getWindow().getDecorView().findViewById(R.id.auto_complete);
        input.setText("vim");
        // Picks the suggestion at position 1 for "vim" and compares with the adapter's item, not
        // with a literal.
        input.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(input.getAdapter().getItem(1), shadowOf(home).getNextStartedActivity().getStringExtra("extra_url"));

        // A shared text's link and an opened http URL go to the browser, the rest to MainActivity.
        String page = base + "/page.html";
        // The link is pulled out of the surrounding words of the shared text.
        Intent next = route(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this video " + page + " it is great"));
        assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
        assertEquals(page, carried(next).toString());
        WebBrowser browser = TestSupport.start(WebBrowser.class, next);
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opened with a link, the browser hides its address input.
        assertEquals(View.GONE, browser.findViewById(R.id.input_layout).getVisibility());

        next = route(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/clip.mp4")));
        assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
        // Rebuilt (turned), the home screen doesn't forward the link again.
        ActivityController<WebHomeActivity> turned = Robolectric.buildActivity(WebHomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/clip.mp4"))).setup();
        assertNotNull(shadowOf(turned.get()).getNextStartedActivity());
        // recreate rebuilds the activity as a rotation would; the rebuilt screen must not forward
        // the link a second time.
        turned.recreate();
        assertNull(shadowOf(turned.get()).getNextStartedActivity());
        turned.pause().stop().destroy();

        Uri content = Uri.parse("content://media/external/video/media/7");
        next = route(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Android moves a shared stream into the intent's ClipData when it starts the activity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4");
        // No EXTRA_STREAM is set, so the URI reaches the screen only through the ClipData.
        share.setClipData(ClipData.newRawUri(null, content));
        next = route(share);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(content, carried(next));
        // A file: URI goes to MainActivity, like a content: one.
        next = route(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/a.mp4"), "video/mp4"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A VIEW without data starts nothing.
        home = TestSupport.start(WebHomeActivity.class, new Intent(Intent.ACTION_VIEW));
        // Nothing is started, and the home screen stays open rather than finishing.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** A WebView that cannot be made, as on a system without a WebView package. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * Replaces WebView's (Context, AttributeSet) constructor, the one layout inflation calls,
         * so inflating the browser's layout throws.
         */
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs) {
            throw new RuntimeException("no WebView package");
        }
    }

    /**
     * The shadow applies to this test alone.
     */
    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutWebViewTheBrowserOpensNoWebViewActivity() {
        WebBrowser browser = TestSupport.start(WebBrowser.class, new Intent().putExtra("extra_url", base + "/page.html"));
        // The browser forwards to NoWebViewActivity and finishes itself.
        assertEquals(NoWebViewActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }
}
