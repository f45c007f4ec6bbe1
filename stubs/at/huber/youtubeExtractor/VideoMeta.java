// Stand-in for the video-site A extractor's video details (served only outside the reachable
// registries); the stand-in YouTubeExtractor never reports them.
package at.huber.youtubeExtractor;

public interface VideoMeta {
    String getTitle();
}
