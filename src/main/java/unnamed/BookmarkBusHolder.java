package unnamed;

import com.squareup.otto.Bus;

/**
 * One bus shared by the whole process. AddBookmarkEvent carries no data, so receivers only learn
 * that it was posted: the browser's menu asks the page on show to be bookmarked.
 */
public class BookmarkBusHolder {

    private static Bus bus = new Bus();

    public static Bus getBus(){
        return bus;
    }

    public static class AddBookmarkEvent{

    }
}
