// Stand-in for the video-site B stream extractor library (served only outside the reachable
// registries): it extracts nothing and reports through the listener's onFailure that no stream
// was found.
package uk.breedrapps.vimeoextractor;

import java.io.FileNotFoundException;

public class VimeoExtractor {
    private static final VimeoExtractor INSTANCE = new VimeoExtractor();

    public static VimeoExtractor getInstance() {
        return INSTANCE;
    }

    public void fetchVideoWithURL(String url, String referrer, OnVimeoExtractionListener listener) {
        listener.onFailure(new FileNotFoundException("no stream found for " + url));
    }
}
