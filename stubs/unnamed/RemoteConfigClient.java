// Stand-in for the remote-config service's client (a hosted remote config that cannot be had
// here): it answers the defaults shipped in an XML resource (res/xml/remote_config.xml, a
// <defaultsMap> of <entry><key/><value/></entry>); a fetch always succeeds and changes nothing.
package unnamed;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.torsavia.cast.xcast.MyApplication;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * setDefaults stores each entry's trimmed key and value text in a map, with an empty string for a
 * missing value and nothing for a missing key, and getBoolean parses the stored text, so any value
 * other than "true" (ignoring case) reads as false.
 */
public class RemoteConfigClient {
    private static final String TAG = "RemoteConfigClient";
    private static RemoteConfigClient instance;

    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized RemoteConfigClient getInstance() {
        if (instance == null)
            instance = new RemoteConfigClient();
        return instance;
    }

    public void setDefaults(int xmlResId) {
        XmlResourceParser parser = MyApplication.getAppContext().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null)
                            defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the defaults", e);
        } finally {
            parser.close();
        }
    }

    public void setConfigSettings(ConfigSettings settings) {
        Log.d(TAG, "developer mode " + settings.developerMode);
    }

    public PendingTask<Void> fetch(long cacheSeconds) {
        return new PendingTask<>(true);
    }

    public void activateFetched() {
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(defaults.get(key));
    }
}
