package unnamed;

import java.util.Locale;

/**
 * Path tests for media. A local path is an absolute file path; file:// and content:// URIs are
 * local media too, but not local paths.
 */
public class MediaUtils {

    public static boolean isLocalPath(String path) {
        return path != null && path.startsWith("/");
    }

    public static boolean isLocalFile(String path) {
        return isLocalPath(path) || (path != null && (path.startsWith("file://") || path.startsWith("content://")));
    }

    /**
     * A local audio or video file, judged by its extension.
     */
    public static boolean isPlayableMedia(String path) {
        return isLocalPath(path) && (MediaUtils2.isVideo(path) || MediaUtils2.isAudio(path));
    }

    /**
     * The lower-case extension of the last path segment without the dot (query and fragment
     * dropped), or null when there is none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0 && !isLocalPath(path)) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end && !isLocalPath(path)) {
            end = fragment;
        }
        String name = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
