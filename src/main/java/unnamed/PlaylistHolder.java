/*
 * A lazily created singleton whose getInstance is synchronized, so only one instance is built. The
 * list grows only through addItems until clear empties it. After each add, selectedIndex is moved
 * to the item equal to current.
 */
package unnamed;

import java.util.Observable;
import java.util.Vector;

/**
 * Process-wide list of WebVideoInfo items. After addItems and clear, observers receive the new size
 * as the argument.
 */
public class PlaylistHolder extends Observable {

    private static PlaylistHolder instance;

    private PlaylistHolder() {
    }

    private Vector<WebVideoInfo> items = new Vector<>();

    private int selectedIndex;

    private WebVideoInfo current;

    public static synchronized PlaylistHolder getInstance() {
        if (instance == null) {
            instance = new PlaylistHolder();
        }
        return instance;
    }

    public void addItems(Vector<WebVideoInfo> items) {
        this.items.addAll(items);
        syncSelection();
        setChanged();
        notifyObservers(size());
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Stores the position of the first item equal to current. When current is null or nothing
     * matches, selectedIndex keeps its old value.
     */
    private void syncSelection() {
        if (current == null) {
            return;
        }
        for (WebVideoInfo item : items) {
            if (current.equals(item)) {
                selectedIndex = this.items.indexOf(item);
                break;
            }
        }
    }

    public synchronized void clear() {
        items.clear();
        setChanged();
        notifyObservers(size());
    }

    public int indexOf(WebVideoInfo item) {
        return items.indexOf(item);
    }

    public WebVideoInfo get(int index) {
        return items.get(index);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

}
