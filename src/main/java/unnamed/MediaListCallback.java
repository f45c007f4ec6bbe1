package unnamed;

import java.util.ArrayList;

/**
 * Gets the media items a MediaUtils loader read. Called on a background thread.
 */
public interface MediaListCallback {
    void onLoaded(ArrayList<MediaItem> items);
}
