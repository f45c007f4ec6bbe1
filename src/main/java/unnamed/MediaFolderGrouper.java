/*
 * Splits a flat item list into folders keyed by what PathUtils.getParentPath returns for each
 * item. Folders keep the order in which they first appear, and items keep list order within each
 * folder.
 */
package unnamed;

import java.util.ArrayList;

public class MediaFolderGrouper {

    public static ArrayList<MediaFolder> groupByFolder(ArrayList<MediaItem> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        ArrayList<MediaFolder> dest = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            MediaItem asset = list.get(i);
            // While no folder exists yet, including when every earlier item was rejected, the item
            // starts a new folder.
            if (dest.size() == 0) {
                createFolder(dest, asset);
            } else {
                addToFolder(dest, asset);
            }
        }
        return dest;
    }

    private static void addToFolder(ArrayList<MediaFolder> dest, MediaItem asset) {
        boolean hasFolder = false;
        for (int j = 0; j < dest.size(); j++) {
            MediaFolder folder = dest.get(j);
            String folderPath = PathUtils.getParentPath(asset.getPath());
            // Linear search: items whose parent paths are A, B, A give folder A holding the first
            // and third items, then folder B holding the second.
            if (folder.getPath().equals(folderPath)) {
                folder.addItem(asset);
                hasFolder = true;
                break;
            }
        }
        if (!hasFolder) {
            createFolder(dest, asset);
        }
    }

    private static void createFolder(ArrayList<MediaFolder> dest, MediaItem asset) {
        String folderPath = PathUtils.getParentPath(asset.getPath());
        // Items with no parent path are dropped.
        if (folderPath == null) {
            return;
        }
        MediaFolder folder = MediaFolder.create();
        folder.setPath(folderPath);
        folder.addItem(asset);
        // A folder whose only item addItem rejected is left out, so every folder holds items.
        if (folder.getItems() != null)
            dest.add(folder);
    }
}
