/*
 * Keeps a single shared, named playlist of MediaItems, with duplicates found only by path. It
 * tracks a current item and its index. Removing an item before the current position shifts the
 * index down so it stays on the same entry, and nextItem advances with wrap-around, updating the
 * current item. getItems hands out a copy.
 */
package unnamed;

import java.util.ArrayList;

public class PlaylistManager {

    private ArrayList<MediaItem> items;
    private static PlaylistManager instance = new PlaylistManager();
    private MediaItem currentItem;
    private int index;
    private String name;

    private PlaylistManager() {
        items = new ArrayList<>();
    }

    public static PlaylistManager getInstance() {
        return instance;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public void setCurrentItem(MediaItem currentItem) {
        this.currentItem = currentItem;
        // The index becomes -1 when the item is null or no listed item has its path.
        setIndex(indexOf(currentItem));
    }

    public MediaItem getCurrentItem() {
        return currentItem;
    }

    public void addItem(MediaItem item) {
        if (!containsItem(item)) {
            items.add(item);
        }
    }

    public void removeItem(MediaItem item) {
        if (containsItem(item)) {
            // For example, with index 3, removing the item at position 1 makes index 2. Removing
            // the current item leaves the index unchanged, so it now points at the entry that
            // followed it.
            if (indexOf(item) < index) {
                index--;
            }
            items.remove(item);
        }
    }

    public void addItems(ArrayList<MediaItem> items) {
        if (items != null) {
            for (MediaItem item : items) {
                addItem(item);
            }
        }
    }

    public boolean containsItem(MediaItem item) {
        if (item == null || items.size() == 0) {
            return false;
        }

        for (MediaItem temp : items) {
            // Compares by path only, so two different objects with the same path are one entry.
            if (item.getPath().equals(temp.getPath())) {
                return true;
            }
        }
        return false;
    }

    public boolean isIndexOutOfRange(int index) {
        return index < 0 || index > items.size() - 1;
    }

    public int indexOf(MediaItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (item.getPath().equals(items.get(i).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public MediaItem getItem(int index) {
        return isIndexOutOfRange(index) ? null : items.get(index);
    }

    public ArrayList<MediaItem> getItems() {
        // Returns a new list, so callers cannot change the playlist through it.
        ArrayList<MediaItem> items = new ArrayList<>();
        if (this.items != null) {
            items.addAll(this.items);
        }
        return items;
    }

    public MediaItem nextItem() {
        // For example, with 4 items and index 3, index becomes 4, is out of range and wraps to 0.
        index++;
        if (isIndexOutOfRange(index)) {
            index = 0;
        }
        // The slideshow's item becomes the current one, so the thumbnails mark it.
        currentItem = getItem(index);
        return currentItem;
    }

    public int getIndex() {
        return index;
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
