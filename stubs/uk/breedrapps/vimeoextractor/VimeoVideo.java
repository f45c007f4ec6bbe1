// Stand-in for the video-site B extractor's video (served only outside the reachable registries):
// title and streams (quality label -> url); the stand-in VimeoExtractor never reports one.
package uk.breedrapps.vimeoextractor;

import java.util.Map;

public interface VimeoVideo {
    String getTitle();

    Map<String, String> getStreams();
}
