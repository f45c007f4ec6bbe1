package unnamed;

import android.net.Uri;

/**
 * Builds the local media item for a file:// or content:// Uri opened from outside, by its MIME
 * type: audio, image, or else video. A file Uri becomes its plain path.
 */
public class MediaFactory {

    public static Playable create(String uri, String mime) {
        MediaItem item;
        if (mime != null && mime.startsWith("audio/")) {
            item = new AudioItem();
        } else if (mime != null && mime.startsWith("image/")) {
            item = new ImageItem();
        } else {
            item = new VideoItem();
        }
        Uri parsed = Uri.parse(uri);
        item.setPath("file".equals(parsed.getScheme()) ? parsed.getPath() : uri);
        item.setTitle(parsed.getLastPathSegment());
        // Without a MIME type the item keeps its class's default one.
        if (mime != null)
            item.setMime(mime);
        return item;
    }
}
