/*
 * Chrome client for the in-app browser WebView. It drives the activity's progress bar, suppresses
 * JavaScript dialogs and reroutes popup windows into the main WebView. On each new page title it
 * saves history and starts resolving playable media, and non-empty results replace the shared
 * PlaylistHolder contents and update the hosting WebBrowser's URL. Bookmarking also lives here,
 * with a cap for non-premium users.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torsavia.cast.xcast.AdManager;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.PremiumActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.WebBrowser;

import java.util.ArrayList;
import java.util.Vector;

public class BrowserChromeClient extends WebChromeClient {
    private Activity activity;
    private VideoSelectSheet videoSheet;
    private String currentUrl;
    private String lastUrl;
    private WebView webView;

    /**
     * Non-premium users may hold at most five bookmarks; at five or more, a snackbar with a
     * premium action appears and nothing is saved. Otherwise the current page is stored with the
     * current time unless the DAO already contains it. With no WebView, title and URL are empty
     * strings.
     */
    public void addBookmark() {
        if (!AdManager.isPremium()) {
            BookmarkDao dao = new BookmarkDao();
            ArrayList<BookmarkDao.Bookmark> bookmarks = dao.getAll();
            if (bookmarks != null && bookmarks.size() >= 5) {
                LogHelper.showSnackbar(webView, R.string.boo_limit, activity.getString(R.string.get_premium), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, PremiumActivity.class));
                    }
                });
                return;
            }
        }

        BookmarkDao dao = new BookmarkDao();
        BookmarkDao.Bookmark bookmark = new BookmarkDao.Bookmark();
        bookmark.setTime(System.currentTimeMillis());
        bookmark.setTitle(webView == null ? "" : webView.getTitle());
        bookmark.setUrl(webView == null ? "" : webView.getUrl());

        if (dao.contains(bookmark)) {
            LogHelper.showToast(R.string.boo_exists);
        } else {
            dao.insert(bookmark);
            LogHelper.showToast(R.string.boo_added);
        }
    }

    public BrowserChromeClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Called by BrowserFragment when the page playlist changes.
     */
    public void onMediaListChanged() {
        // The refresh happens only while a selection sheet is attached.
        if (videoSheet != null) {
            videoSheet.refresh();
        }
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (activity != null && activity instanceof WebBrowser) {
            ProgressBar progressBar = ((WebBrowser) activity).getProgressBar();
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                // The bar hides at 95 percent and above, e.g. 94 keeps it visible and 95 hides it.
                if (newProgress >= 95)  {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup WebView is never shown. Its first page start is redirected into the main
        // webView, and the popup is then stopped and destroyed.
        WebView newPage = new WebView(activity);
        newPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                view.stopLoading();
                view.destroy();
                if (PopupBlocker.getInstance().isEnabled()) {
                    LogHelper.showSnackbar(webView, R.string.popup_blocked, MyApplication.getAppContext().getResources()
                            .getString(R.string.tap_to_open), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(url);
                        }
                    });
                } else {
                    webView.loadUrl(url);
                }
            }
        });

        // The popup WebView is handed back through the transport and the message is sent, which
        // makes the engine load the popup's page into newPage and so trigger the redirect above.
        // Returning true tells WebView that a window was created.
        if (resultMsg != null && resultMsg.obj != null) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newPage);
            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // History is saved on every title callback, before the checks below, with the title as key
        // and the URL as value.
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(view.getTitle());
        keyValue.setValue(view.getUrl());
        new HistoryManager().saveHistory(keyValue);

        // URLs containing '#' are skipped, so fragment-only navigation keeps the current playlist.
        // Otherwise the old playlist is cleared and any pending resolution cancelled before a new
        // one starts for this page.
        if (view != null && view.getUrl() != null && title != null
                && !view.getUrl().contains("#")) {
            if (activity != null && activity instanceof WebBrowser){
                ((WebBrowser)activity).setUrl(view.getUrl());
            }
            PlaylistHolder.getInstance().clear();
            VideoUrlResolver.getInstance().cancel();

            resolveMedia(view.getUrl(), title);

            currentUrl = view.getUrl();
        }
    }

    private void resolveMedia(String url, String title) {
        if (url == null) return;
        VideoUrlResolver.Request request =
                new VideoUrlResolver.Request(url, title);
        // Only a non-empty result replaces the playlist, and it does so even after the activity is
        // gone. The URL and isEnabled updates on WebBrowser run only while the activity is alive,
        // and lastUrl ends equal to currentUrl after each such result.
        VideoUrlResolver.getInstance().resolve(request).fetch(new PageResultCallback() {
            @Override
            public void onResult(Outcome result, Vector<WebVideoInfo> data) {
                if (data != null && data.size() > 0) {
                    PlaylistHolder.getInstance().clear();
                    PlaylistHolder.getInstance().addItems(data);
                    if (activity == null || activity.isDestroyed() || activity.isFinishing()){
                        return;
                    }
                    ((WebBrowser)activity).setUrl(webView.getUrl());
                    currentUrl = webView.getUrl();
                    ((WebBrowser)activity).isEnabled = false;
                    if (currentUrl == null || !currentUrl.equals(lastUrl)) {
                        lastUrl = currentUrl;
                    }
                }
            }
        });
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Cancelling the result without showing anything makes prompt() return null to the page;
        // confirm() likewise returns false, and alert() just returns.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }
}
