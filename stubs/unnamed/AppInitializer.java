// Stand-in for the hosted services' start-up initializer (analytics/crash services that cannot be
// had here): it only logs.
package unnamed;

import android.util.Log;

public class AppInitializer {
    public static void init() {
        Log.i("AppInitializer", "hosted services are not available; nothing to start");
    }
}
