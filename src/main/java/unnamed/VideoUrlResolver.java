/*
 * Picks the resolver that will look up media for a page URL and adjusts the URL for it. YouTube
 * watch pages go to the YouTube resolver, player.vimeo.com links go to the Vimeo resolver, and
 * anything else goes to the general media resolver along with the page title. Callers use one
 * shared instance, calling resolve and then fetch, which passes the possibly rewritten URL to the
 * chosen resolver. The URL, title and chosen resolver are kept between those calls, and each valid
 * resolve replaces them.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class VideoUrlResolver {
	private static final String TAG = VideoUrlResolver.class.getName();

	public static class Request {
		public String url;
		public String title;
		
		public Request(String url, String title) {
			this.url = url;
			this.title = title;
		}
		
		public Request() {
		}
	}
	
	private static VideoUrlResolver instance;
	
	private String url;
	private String title;
	private UrlResolver resolver;
	
 	private YoutubeResolver youtubeResolver;
 	private VimeoResolver vimeoResolver;
 	private MediaUrlResolver fallbackResolver;
	
	public static VideoUrlResolver getInstance() {
		if (instance == null) {
			instance = new VideoUrlResolver();
		}
		return instance;
	}
	
	private VideoUrlResolver() {
		initResolvers();
	}
	
	/**
	 * Returns this so fetch can be chained. A null request or empty URL leaves the previous URL
	 * and resolver in place.
	 */
	public VideoUrlResolver resolve(Request request) {
		if (request != null && !TextUtils.isEmpty(request.url)) { 
			this.url = request.url;
			this.title = request.title;
			Log.d(TAG, "url == " + url);
			
			if (isYoutubeUrl(url)) {
				resolveYoutube(url);
			} else if (isVimeoUrl(url)) {
				resolveVimeo(url);
			} else { 
				resolver = fallbackResolver;
			    fallbackResolver.setPageTitle(title);
			}
		}
		return this;
	}
	
	private void initResolvers() {
		if (youtubeResolver == null) {
			youtubeResolver = new YoutubeResolver();
		}
		if (vimeoResolver == null) {
			vimeoResolver = new VimeoResolver();
		}
		if (fallbackResolver == null) {
			fallbackResolver = new MediaUrlResolver();
		}
	}
	
	private void resolveYoutube(String url) {
		resolver = null;
		if (isYoutubeWatchUrl(url)) {
			Uri uri = Uri.parse(url);
			List<String> params = uri.getQueryParameters("v");
			if(params != null && params.size() > 0){
				this.url = "https://m.youtube.com/watch?v=" + params.get(0);
			}
			resolver = youtubeResolver;
		} else if (isSubtitleUrl(url) && youtubeResolver != null) {
			youtubeResolver.setUrl(url);
		}
	}
	
	private void resolveVimeo(String url) {
        try {
            URL vimeoUrl = new URL(url);
            String path = vimeoUrl.getPath();
            if(path != null) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < path.length(); i++) {
                    char c = path.charAt(i);
                    if (c >= '0' && c <= '9') {
                        buffer.append(c);
                    }
                }
                Log.i("vimeovideoid=", buffer.toString());
                this.url = "https://vimeo.com/" + buffer.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        resolver = vimeoResolver;
    }
	
	private boolean isYoutubeUrl(String url) {
		return (url != null && url.contains("youtube.com/"))
				|| url.contains("googlevideo.com");
	}
	

	private boolean isYoutubeWatchUrl(String url) {
		return url != null && url.contains("youtube.com/watch?") && !url.contains("googlevideo.com");
	}

	private boolean isSubtitleUrl(String url) {
		return url != null && url.endsWith("fmt=vtt");
	}
	
	private boolean isVimeoUrl(String url) {
		return url != null
				&& (url.startsWith("https://player.vimeo.com/video/")
				|| url.startsWith("https://player.vimeo.com/"));
	}
	
	/**
	 * Does nothing when the last resolve chose no resolver.
	 */
	public void fetch(PageResultCallback callback) {
		if (resolver != null) {
			resolver.resolve(url, callback);
		}
	}
	
	/**
	 * Clears all three resolvers, whichever one was chosen.
	 */
	public void cancel() {
		if (youtubeResolver != null) {
			youtubeResolver.clear();
		}
		if (vimeoResolver != null) {
			vimeoResolver.clear();
		}
		if (fallbackResolver != null) {
			fallbackResolver.clear();
		}
	}
}
