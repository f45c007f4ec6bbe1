// Stand-in for the video-site A extractor's stream file (served only outside the reachable
// registries); the stand-in YouTubeExtractor never reports one.
package at.huber.youtubeExtractor;

public interface YtFile {
    String getUrl();

    Format getFormat();
}
