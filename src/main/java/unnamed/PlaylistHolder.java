package unnamed;

import java.util.Observable;
import java.util.Vector;

/**
 * Process-wide list of MediaInfo2 items. After addItems and clear, observers receive the new size
 * as the argument.
 */
public class PlaylistHolder extends Observable {

    private static PlaylistHolder instance;

    private PlaylistHolder() {
    }

    private Vector<MediaInfo2> items = new Vector<>();

    private int selectedIndex;

    private MediaInfo2 current;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized PlaylistHolder getInstance() {
        if (instance == null) {
            instance = new PlaylistHolder();
        }
        return instance;
    }

    public void addItems(Vector<MediaInfo2> items) {
        this.items.addAll(items);
        syncSelection();
        setChanged();
        notifyObservers(size());
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Points selectedIndex at the first item equal to current. It is left unchanged when current
     * is null or not in the list.
     */
    private void syncSelection() {
        if (current == null) {
            return;
        }
        for (MediaInfo2 item : items) {
            if (current.equals(item)) {
                selectedIndex = this.items.indexOf(item);
                break;
            }
        }
    }

    /**
     * Leaves selectedIndex and current as they were.
     */
    public synchronized void clear() {
        items.clear();
        setChanged();
        notifyObservers(size());
    }

    public int indexOf(MediaInfo2 item) {
        return items.indexOf(item);
    }

    /**
     * Throws for an index outside 0..size()-1.
     */
    public MediaInfo2 get(int index) {
        return items.get(index);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

}
