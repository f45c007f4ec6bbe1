package unnamed;

import com.torsavia.cast.xcast.CastLauncher;

/**
 * Host of the video list adapters (a support Fragment): gives them the launcher that plays an
 * item, and opens the player side when nothing is casting yet.
 */
public interface CastController {
    CastLauncher getCastLauncher();

    void openPlayer(boolean castNow);
}
