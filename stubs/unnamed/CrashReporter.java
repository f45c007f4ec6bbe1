// Stand-in for the crash-reporting service (a hosted crash reporter that cannot be had here): it
// only logs that it was started; nothing is reported anywhere.
package unnamed;

import android.content.Context;
import android.util.Log;

public class CrashReporter {
    public static void init(Context context, ReportingKit kit) {
        Log.i("CrashReporter", "crash reporting is not available here; nothing is reported");
    }
}
