/*
 * WebView client for the in-app browser. It answers requests to listed hosts with empty responses,
 * keeps the WebBrowser's URL and navigation buttons current, shows an SSL warning dialog, and
 * checks every loaded resource for media URLs. A detected media URL is resolved through
 * VideoUrlResolver, and a non-empty result replaces the shared playlist. currentUrl is set only by
 * a successful resolution, and onUrlChanged reacts only once it is set.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsavia.cast.xcast.WebBrowser;

import java.util.Vector;

public class BrowserWebViewClient extends WebViewClient {

    private Activity activity;
    private VideoSelectSheet videoSheet;
    private String currentUrl;
    private String previousUrl;
    private WebView webView;

    public BrowserWebViewClient(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * True only for a non-null activity that is neither destroyed nor finishing; it gates dialogs
     * and UI updates that run after asynchronous work.
     */
    private boolean isActivityAlive() {
        return activity != null && !activity.isDestroyed()
                && !activity.isFinishing();
    }

    /**
     * Called by BrowserFragment when the page playlist changes.
     */
    public void onMediaListChanged() {
        if (videoSheet != null) {
            videoSheet.refresh();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        onUrlChanged(url, view.getTitle());
        // Fragment URLs containing '#' do not update the displayed URL.
        if (activity != null && activity instanceof WebBrowser && url != null
                && !url.contains("#")) {
            ((WebBrowser) activity).setUrl(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Reruns the start logic with the final URL, so the URL display and the change check also
        // see where any redirects ended.
        this.onPageStarted(view, url, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A blocked host gets an empty text/plain response instead of a network load; both
        // overloads apply the same check.
        if (HostBlocker.getInstance().isBlocked(request.getUrl().toString())) {
            return HostBlocker.getInstance().emptyResponse();
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (HostBlocker.getInstance().isBlocked(url)) {
            return HostBlocker.getInstance().emptyResponse();
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every loaded subresource refreshes the back and forward buttons and is passed to
        // MediaUrlDetector, and a match is resolved with the page's current title.
        updateNavigationButtons();
        MediaUrlDetector detector = new MediaUrlDetector();
        detector.detect(url, new MediaUrlDetector.MediaUrlListener() {
            @Override
            public void onMediaUrl(String url) {
                resolveMedia(url, view.getTitle());
            }
        });
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        if (!isActivityAlive())
            return;
        // The dialog receives the handler, which decides whether the load proceeds or is
        // cancelled.
        DialogHelper.showSslWarningDialog(activity, handler);
    }

    private void resolveMedia(String url, String title) {
        if (url == null)
            return;
        VideoUrlResolver.Request request = new VideoUrlResolver.Request(url,
                title);
        VideoUrlResolver.getInstance().resolve(request)
                .fetch(new PageResultCallback() {
                    @Override
                    public void onResult(Outcome result, Vector<WebVideoInfo> data) {
                        // Only a non-empty result replaces the playlist, even after the activity
                        // is gone. The WebBrowser cast and updates run only while the activity is
                        // alive, and previousUrl ends equal to currentUrl.
                        if (data != null && data.size() > 0) {

                            PlaylistHolder.getInstance().clear();
                            PlaylistHolder.getInstance().addItems(data);

                            if (!isActivityAlive())
                                return;
                            WebBrowser webBrowser = (WebBrowser) activity;
                            webBrowser.setUrl(webView.getUrl());
                            currentUrl = webView.getUrl();
                            webBrowser.isEnabled = false;
                            if (currentUrl == null
                                    || !currentUrl.equals(previousUrl)) {
                                previousUrl = currentUrl;
                            }
                        }
                    }
                });
    }

    private void updateNavigationButtons() {
        if (webView == null || activity == null || !(activity instanceof WebBrowser)) {
            return;
        }
        WebBrowser webBrowser = (WebBrowser) activity;
        webBrowser.setGoBackEnabled(webView.canGoBack());
        webBrowser.setForwardEnabled(webView.canGoForward());
        // Refresh stays enabled whatever the history state.
        webBrowser.setRefreshEnabled(true);
    }

    private void onUrlChanged(String url, String title) {
        // Acts only when a known currentUrl differs from the new URL. For example, with currentUrl
        // "a" and url "b" it clears the playlist, cancels pending resolution, resolves "b" and
        // stores it.
        if (currentUrl != null && !currentUrl.equals(url)) {
            PlaylistHolder.getInstance().clear();
            VideoUrlResolver.getInstance().cancel();
            resolveMedia(url, title);
            currentUrl = url;
        }
    }
}
