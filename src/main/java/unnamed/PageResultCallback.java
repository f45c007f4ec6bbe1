package unnamed;

import java.util.Vector;

/**
 * Receives the media found for a resolved page, possibly empty or null.
 */
public interface PageResultCallback {
    void onResult(Outcome result, Vector<MediaInfo2> data);

    enum Outcome {
        SUCCESS,
        FAIL
    }
}
