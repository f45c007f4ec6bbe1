package unnamed;

import android.content.Context;

/**
 * Which rate prompt to offer: 2 = the full one ("enjoying it?", with a feedback way out) to users
 * who have cast successfully at least twice, 1 = the simple store prompt to the others, 0 = none
 * once the user has rated.
 */
public class RateTypeHelper {
    public static int getRateType(Context context) {
        if (Prefs.getBoolean("hasRated", false)) {
            return 0;
        }
        return Prefs.getInt("RateCastCount", 0) >= 2 ? 2 : 1;
    }
}
