package unnamed;

import android.net.Uri;

public class EncodeUtils {
    /**
     * The path with each segment URL-encoded and the slashes kept, as the local proxy serves it.
     */
    public static String encodePath(String path) {
        return path == null ? null : Uri.encode(path, "/");
    }
}
