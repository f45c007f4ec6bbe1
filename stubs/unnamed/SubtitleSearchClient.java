// Stand-in for the client of the online subtitle service (a hosted subtitle search that cannot be
// had here): every search finds nothing.
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SubtitleSearchClient {
    /**
     * Download URLs of subtitle files matching the query (a title) for the video file.
     */
    public List<String> search(String query, String videoPath) {
        Log.i("SubtitleSearchClient", "subtitle service not available; no result for " + query);
        return new ArrayList<>();
    }
}
