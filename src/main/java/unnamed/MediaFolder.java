/*
 * One folder of media items, made through create(), whose display name is taken from the last
 * element of its path.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

public class MediaFolder {
    private String path;
    private ArrayList<MediaItem> items = new ArrayList<>();
    private String name;

    private MediaFolder() {
    }

    public static MediaFolder create() {
        return new MediaFolder();
    }

    /**
     * Items whose path PathUtils rejects are silently dropped.
     */
    public void addItem(MediaItem item) {
        if (PathUtils.isValidPath(item.getPath())) {
            items.add(item);
        }
    }

    public ArrayList<MediaItem> getItems() {
        // Returns null rather than an empty list. Otherwise it returns a new list, so callers
        // can't change the folder's items through it.
        if (items.size() == 0) {
            return null;
        } else {
            ArrayList<MediaItem> result = new ArrayList<>(items.size());
            result.addAll(items);
            return result;
        }
    }

    public void setPath(String path) {
        this.path = path;
        File file = new File(path);
        // For "/storage/Music" the name is "Music"; a null path throws NullPointerException from
        // File.
        name = file.getName();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
