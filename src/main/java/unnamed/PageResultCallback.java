/*
 * Receives the outcome of a page media lookup together with the videos it found.
 */
package unnamed;

import java.util.Vector;

public interface PageResultCallback {
    void onResult(Outcome result, Vector<WebVideoInfo> data);

    enum Outcome {
        SUCCESS,
        FAIL
    }
}
