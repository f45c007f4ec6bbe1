// Stand-in for the video-site A extractor's stream format (served only outside the reachable
// registries): audio bitrate (-1 = no audio), file extension and video height.
package at.huber.youtubeExtractor;

public interface Format {
    int getAudioBitrate();

    String getExt();

    int getHeight();
}
