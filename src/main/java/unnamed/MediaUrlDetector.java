package unnamed;

import java.util.HashSet;

/**
 * Utility class to detect media resource urls.
 */
public class MediaUrlDetector {

    private static final HashSet<String> ignoredExtensions =
            new HashSet<String>();

    static {
        ignoredExtensions.add("png");
        ignoredExtensions.add("jpg");
        ignoredExtensions.add("bmp");
        ignoredExtensions.add("js");
        ignoredExtensions.add("css");
        ignoredExtensions.add("ico");
        ignoredExtensions.add("gif");
    }
    /**
     * Detect if a url is for media or not. Call listener if
     * the url passed in matches.
     * @param url a url
     * @param listener the callback when there is a media url
     */
    public void detect(String url, MediaUrlListener listener) {
        // Checks run in order: excluded hosts first, then static resources, then media markers.
        if (url == null) return;
        if (url.contains("googlevideo.com")) return;
        // Any of these substrings rejects the url even if it also names media, e.g.
        // "clip.mp4?v=a.js".
        if (url.contains(".jpg") || url.contains(".jpeg")
                || url.contains(".png") || url.contains(".bmp")
                || url.contains(".gif") || url.contains(".ico")
                || url.contains(".js") || url.contains(".css")) return;
        boolean playbackUrl = url.contains(".mp4") || url.contains(".flv")
                || url.contains(".3gp") || url.contains(".webm")
                || url.contains(".m3u8") || url.contains(".mp3")
                || url.contains("https://m.youtube.com/watch?v=")
                || url.contains("player.vimeo.com");
        // A null listener means no callback is made.
        if (playbackUrl && listener != null) {
            listener.onMediaUrl(url);
        }
    }

    public interface MediaUrlListener {

        void onMediaUrl(String url);
    }
}
