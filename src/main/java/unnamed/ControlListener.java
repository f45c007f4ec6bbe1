package unnamed;

/**
 * Hears the local playback-position estimate (PlaybackTimer): a tick with the position in ms, and
 * the end of the item.
 */
public interface ControlListener {
    void onProgress(long position);

    void onCompleted();
}
