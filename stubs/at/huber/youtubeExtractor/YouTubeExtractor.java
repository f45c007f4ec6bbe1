// Stand-in for the video-site A stream extractor library (served only outside the reachable
// registries): it extracts nothing and reports that no stream was found (null files, null meta).
package at.huber.youtubeExtractor;

import android.content.Context;
import android.util.SparseArray;

public abstract class YouTubeExtractor {
    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(String url, boolean parseDashManifest, boolean includeWebM) {
        onExtractionComplete(null, null);
    }
}
