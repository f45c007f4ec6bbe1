/*
 * A path is valid only when it is non-empty and exists on disk; its parent comes from
 * File.getParent, and a null path gives null.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;

public class PathUtils {
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static String getParentPath(String path) {
        return path == null ? null : new File(path).getParent();
    }
}
