package unnamed;

/**
 * What CastLauncher plays: a local MediaItem or web media (WebVideoInfo). Only web media have a
 * quality label.
 */
public interface Playable {
    default String getQuality() {
        return null;
    }
}
