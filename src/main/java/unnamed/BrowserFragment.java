/*
 * Hosts the in-app web browser page. It builds and configures a WebView, turns typed text into a
 * page URL or a search, and drives the host activity's address bar, suggestion list and back,
 * forward, home and refresh buttons. While attached, it listens for playlist changes and bookmark
 * events and passes them on to its page and chrome clients. Click and back-press handling is
 * registered with the host activity only between onResume and onPause. The ignoreNextFocusHide
 * flag links the touch handler to the keyboard watcher, so one keyboard visibility change can pass
 * without closing the address bar.
 */
package unnamed;

import android.content.Context;
import com.squareup.otto.Subscribe;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.torsavia.cast.xcast.NoWebViewActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.WebBrowser;
import com.torsavia.cast.xcast.WebHomeActivity;

import java.util.Observable;
import java.util.Observer;

public class BrowserFragment extends BaseFragment implements BackPressHandler, TextWatcher, View.OnClickListener, View.OnFocusChangeListener, 
										View.OnTouchListener ,Observer {
    private WebView webView;
    private AutoCompleteTextView urlInput;
	private com.torsavia.cast.xcast.view.KeyboardVisibilityWatcher keyboardWatcher;
    private BrowserWebViewClient webClient;
	private BrowserChromeClient chromeClient;
	/**
	 * Set when a RecyclerView is touched. The next keyboard visibility change is then swallowed
	 * and the flag cleared, instead of the address bar being hidden.
	 */
	private boolean ignoreNextFocusHide;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered here and removed in onDetach, so playlist and bookmark notices arrive only
		// while the fragment is attached.
		PlaylistHolder.getInstance().addObserver(this);
		BookmarkBusHolder.getBus().register(BrowserFragment.this);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Notices are dropped once the context is gone, and either client is still null before
		// onViewCreated runs.
		if (isContextAlive()) {
			if (chromeClient != null) {
				chromeClient.onMediaListChanged();
			}
			if (webClient != null) {
				webClient.onMediaListChanged();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		PlaylistHolder.getInstance().deleteObserver(this);
		BookmarkBusHolder.getBus().unregister(BrowserFragment.this);
	}
	
	/**
	 * Delivered through the bookmark bus. The chrome client does the work, and nothing happens
	 * before the view has been created.
	 */
	@Subscribe
	public void addBookmark(BookmarkBusHolder.AddBookmarkEvent event) {
		if (chromeClient != null) {
			chromeClient.addBookmark();
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// If inflation fails for want of a WebView package, this stays null and null is returned
    	// as the view; any other failure is thrown on.
    	View view = null;
        try {
        	view = inflater.inflate(R.layout.web_view, container, false);
        }catch (Exception e) {
        	// Inflating fails when no system WebView package is installed
        	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT 
        		&& !PackageUtils.isInstalled(getActivity(), "com.android.webview")
        		&& !PackageUtils.isInstalled(getActivity(), "com.google.android.webview"))
        	{
        		startActivity(new Intent(getActivity(), NoWebViewActivity.class));
        		getActivity().finish();
        	} else {
        		throw e;
        	}
        }
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webview);
        // Pages load with JavaScript and DOM storage on, with nothing cached, fitted to a wide
        // viewport, and with pinch zoom but no on-screen zoom buttons.
        WebSettings wSet = webView.getSettings();
        wSet.setDomStorageEnabled(true);
        wSet.setJavaScriptEnabled(true);
        wSet.setAppCacheEnabled(false);
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSet.setUseWideViewPort(true);
        wSet.setLoadWithOverviewMode(true);
        wSet.setSupportZoom(true);
        wSet.setBuiltInZoomControls(true);
        wSet.setDisplayZoomControls(false);
        // With multiple windows enabled, window-open requests from pages go to the chrome client
        // instead of replacing the current page.
        wSet.setSupportMultipleWindows(true);
        wSet.setJavaScriptCanOpenWindowsAutomatically(true);
        wSet.setPluginState(WebSettings.PluginState.ON);
        // Mixed content mode exists only from Lollipop on. Compatibility mode lets some HTTP
        // content load inside HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wSet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
        // Both clients share this WebView and activity; update and addBookmark can reach them only
        // after this point.
        webClient = new BrowserWebViewClient(webView, getActivity());
        webView.setWebViewClient(webClient);
        chromeClient = new BrowserChromeClient(getActivity(), webView);
        webView.setWebChromeClient(chromeClient);
        webView.setOnTouchListener(this);
        
        FragmentActivity activity = getActivity();
        // The address bar belongs to the host activity, so it is wired only when the host is a
        // WebBrowser. The listeners added here are removed in onDestroy.
        if (activity != null && activity instanceof WebBrowser) {
	        urlInput = ((WebBrowser) activity).getUrlInput();
			if (urlInput != null) {
				urlInput.addTextChangedListener(this);
				urlInput.setOnFocusChangeListener(this);
			}
        }

		final Bundle arguments = getArguments();
		// A non-empty extraUrl argument opens that page at once. Otherwise the address bar is
		// shown and focused so the user can type.
		if (arguments != null && !TextUtils.isEmpty(arguments.getString("extraUrl"))) {
			loadInput(arguments.getString("extraUrl"));
		} else {
			if (activity != null) {
				((WebBrowser) activity).setInputVisible(true);
			}
			if (urlInput != null) {
				urlInput.requestFocus();
			}
		}
		
		keyboardWatcher = new com.torsavia.cast.xcast.view.KeyboardVisibilityWatcher();
		keyboardWatcher.attach(this);
		// When the keyboard hides, the address bar is hidden too, unless a list touch has set
		// ignoreNextFocusHide. That flag skips exactly one visibility change and is then cleared.
		keyboardWatcher.setListener(new com.torsavia.cast.xcast.view.KeyboardVisibilityWatcher.Listener() {
				@Override
				public void onVisibilityChanged(boolean visible) {
					if (!ignoreNextFocusHide) {
						if (!visible) {
							((WebBrowser) getActivity()).setInputVisible(false);
						}
					} else {
						ignoreNextFocusHide = false;
					}
				}
			});
    }

    private void loadInput(String input) {
    	if (!TextUtils.isEmpty(input)) {
            String url = UrlUtils.fixUrl(input, true, input + UrlUtils.URL_SUFFIX);
            if (url.startsWith("www")) {
                url = "https://" + url;
                CastAnalytics.sendClick("WebPage", "load_url/" + url);
            } else if (!url.startsWith("http")) {
                // It's a search keyword.
                url = "https://www.google.com/search?q=" + Uri.encode(input);
                CastAnalytics.sendClick("WebPage", "search/keyword" + url);
            }
    		// Any load in progress is stopped, and focus moves to the page, taking it from the
    		// address bar and so firing onFocusChange.
    		webView.stopLoading();
    		webView.requestFocus();	
    		webView.loadUrl(url);
    	}
    }

	/**
	 * Back and forward buttons follow the WebView history, and refresh is always enabled while a
	 * WebView exists. Nothing happens after onDestroy has nulled the WebView.
	 */
	private void updateNavigationState() {
		if (webView != null) {
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof WebBrowser) {
				((WebBrowser) activity).setGoBackEnabled(webView.canGoBack());
				((WebBrowser) activity).setForwardEnabled(webView.canGoForward());
				((WebBrowser) activity).setRefreshEnabled(true);
			}
		}
	}

    @Override
    public void onClick(View v) {
    	// Clicks come from the host activity's buttons while this fragment is resumed. Back and
    	// forward re-read the history state right after navigating.
    	switch (v.getId()) {
    	case R.id.go_back: 
			CastAnalytics.sendClick("web_browser", "backward");
    		goBack();
			updateNavigationState();
    		break;
    	case R.id.forward:
			CastAnalytics.sendClick("web_browser", "forward");
    		goForward();
			updateNavigationState();
    		break;
    	case com.rateus.lib.R.id.home:
			CastAnalytics.sendClick("web_browser", "home");
    		FragmentActivity activity = getActivity();
    		if(activity != null) {
    			Intent intent = new Intent(activity, WebHomeActivity.class);
    			activity.startActivity(intent);
    		}
    		break;
    	case R.id.refresh:
			CastAnalytics.sendClick("web_browser", "refresh");
    		reload();
    		break;
    	// This id closes the address panel rather than stepping back in page history.
    	case R.id.back:
    		dismissPanel();
    		break;
		}
    }
    
    /**
     * Returns true only when the address bar was visible, after hiding it and its suggestion list.
     * False means nothing changed.
     */
    private boolean dismissPanel() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof WebBrowser) {
			if (((WebBrowser) activity).isInputVisible()) {
				((WebBrowser) activity).setInputVisible(false);
				((WebBrowser) activity).setSuggestionsVisible(false);
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Returns whether a history step was taken. It returns false when there is no WebView or no
     * earlier page, which lets onBackPressed pass the key on.
     */
    private boolean goBack() {
    	if (webView != null && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	return false;
    }

    private boolean goForward(){
    	if (webView != null && webView.canGoForward()) {
			webView.goForward();
			return true;
		}
    	return false;
    }

    public void reload() {
    	if (webView != null) {
			webView.reload();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loading is stopped and the WebView paused while the fragment is out of the foreground.
        if (webView != null) {
        	webView.stopLoading();
        	webView.onPause();
        }

        FragmentActivity activity = getActivity();
        // Unregistered here and added again in onResume, so the activity sends clicks and back
        // presses here only while this fragment is resumed.
        if (activity != null && activity instanceof WebBrowser) {
        	((WebBrowser) activity).removeClickListener(this);
    		((WebBrowser) activity).removeBackHandler(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
			webView.onResume();
		}
        
    	FragmentActivity activity = getActivity();
    	if(activity != null && activity instanceof WebBrowser){
    		((WebBrowser) activity).addBackHandler(this);
    		((WebBrowser) activity).addClickListener(this);
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and nulled, so the null checks in the navigation and lifecycle
        // methods make later calls do nothing.
        if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		// The address bar belongs to the activity and can outlive this fragment, so its listeners
		// that point here are removed. The keyboard watcher is detached and its listener dropped
		// in the same way.
		if (urlInput != null) {
			urlInput.removeTextChangedListener(this);
			urlInput.setOnFocusChangeListener(null);
		}
		if (keyboardWatcher != null) {
			keyboardWatcher.detach(this);
			keyboardWatcher.setListener(null);
		}
    }
    
	@Override
	public boolean onBackPressed() {
		return goBack();
	}


	/**
	 * Any touch hides the suggestion list. A touch on the WebView also hides the address bar,
	 * while a touch on a RecyclerView sets the flag that makes the keyboard watcher skip its next
	 * change. Returning false leaves the event to the view, so scrolling and taps still work.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof WebBrowser) {
			((WebBrowser) activity).setSuggestionsVisible(false);
			if (view instanceof WebView) {
				((WebBrowser) activity).setInputVisible(false);
			} else if (view instanceof RecyclerView) {
				ignoreNextFocusHide = true;
			}
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * When the address bar loses focus with no text, suggestions are hidden. In every other case
	 * they are shown, but only while the address bar itself is visible.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof WebBrowser) {
			if (!hasFocus && view instanceof AppCompatAutoCompleteTextView
				&& TextUtils.isEmpty(((AppCompatAutoCompleteTextView) view).getText())) {
				((WebBrowser) activity).setSuggestionsVisible(false);
			} else if (((WebBrowser) activity).isInputVisible()) {
				((WebBrowser) activity).setSuggestionsVisible(true);
			}
		}
	}
}
