/*
 * Keeps a single shared play queue of MediaItems with a current item and its index. Items count as
 * duplicates when they are equal or have the same path. Adding or removing an item recomputes the
 * index from the current item. next and previous wrap around the ends, and nextRandom picks any
 * position.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Random;

public class PlayQueue {

    private ArrayList<MediaItem> items;
    /**
     * Created eagerly when the class loads, so every caller shares one queue.
     */
    private static PlayQueue instance = new PlayQueue();
    private MediaItem currentItem;
    /**
     * Position of currentItem by path, or -1 when it is null or not in the queue.
     */
    private int index;

    private PlayQueue() {
        items = new ArrayList<>();
    }

    public static PlayQueue getInstance() {
        return instance;
    }

    /**
     * Returns the live list, so changes made by the caller go straight into the queue; copyItems
     * gives a snapshot instead.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public ArrayList<MediaItem> copyItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.addAll(this.items);
        return items;
    }

    public void addItems(ArrayList<MediaItem> items) {
        if (items != null) {
            for (MediaItem item : items) {
                addItem(item);
            }
        }
    }

    public void refreshIndex() {
        setCurrent(getCurrent());
    }

    public void addItem(MediaItem item) {
        if (!containsItem(item)) {
            this.items.add(item);
            // Recomputing matters when the current item was not queued yet: its index goes from -1
            // to its new position.
            setCurrent(currentItem);
        }
    }

    public boolean containsItem(MediaItem item) {
        if (item == null || items.size() == 0) {
            return false;
        }

        // Falls back to a path comparison, so an item with the same path as a queued one counts as
        // contained.
        return items.contains(item) ? true : containsPath(item);
    }

    private boolean containsPath(MediaItem item) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).getPath().equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }

    public boolean removeItem(MediaItem item) {
        if (containsItem(item)) {
            // ArrayList.remove matches with equals, so an item found only by path is not removed
            // and false is returned.
            boolean res = items.remove(item);
            if (res) {
                setCurrent(currentItem);
            }
            return res;
        }
        return false;
    }

    public void clear() {
        items.clear();
    }

    public int getIndex() {
        return index;
    }

    public int indexOf(MediaItem item) {
        if (containsItem(item)) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Positions are found by path, matching the path rule in containsItem.
                if (items.get(i).getPath().equals(item.getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public MediaItem getCurrent() {
        return currentItem;
    }

    public MediaItem getItem(int index) {
        return isIndexOutOfRange(index) ? null : items.get(index);
    }

    public void setCurrent(MediaItem currentItem) {
        this.currentItem = currentItem;
        index = indexOf(currentItem);
    }

    public MediaItem nextRandom() {
        if (items.size() == 0) {
            return null;
        }

        Random r = new Random();
        do {
            // nextInt(size) is always within range, so the loop body runs once; the index is set
            // but currentItem is not.
            index = r.nextInt(items.size());
        } while (isIndexOutOfRange(index));

        return getItem(index);
    }

    public MediaItem next() {
        // For example, with 3 items and index 2, index becomes 3, is out of range and wraps to 0;
        // an index of -1 moves to 0.
        index++;
        if (isIndexOutOfRange(index)) {
            index = 0;
        }
        return getItem(index);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return items.size();
    }

    public MediaItem previous() {
        // For example, index 0 becomes -1 and wraps to size - 1; on an empty queue getItem returns
        // null.
        index--;
        if (isIndexOutOfRange(index)) {
            index = items.size() - 1;
        }
        return getItem(index);
    }

    private boolean isIndexOutOfRange(int index) {
        return index < 0 || index > items.size() - 1;
    }

}
