package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeUtils {
    /**
     * Notifications are drawn dark in night mode, so their icons and texts are drawn white.
     */
    public static boolean isDarkNotification(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
