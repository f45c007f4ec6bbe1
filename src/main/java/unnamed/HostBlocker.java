/*
 * Blocks web requests whose host appears in a hosts-style raw resource, as an eagerly created
 * singleton. The constructor reads the enabled switch from preferences, defaulting to on. It loads
 * the list on a single background thread, so lookups made before loading finishes find nothing.
 * The set is synchronized because the loader thread fills it while other threads query it.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostBlocker {

    private static HostBlocker instance = new HostBlocker();

    private Set<String> blockedHosts;
    private ExecutorService executor;
    private boolean enabled;

    private HostBlocker() {
        blockedHosts = Collections.synchronizedSet(new HashSet<String>());
        executor = Executors.newSingleThreadExecutor();
        enabled = Prefs.getBoolean("lfjldf", true);
        if (blockedHosts.size() == 0) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadHosts();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static HostBlocker getInstance() {
        return instance;
    }

    private void loadHosts() throws IOException {
        InputStream hostsStream = MyApplication.getInstance().getResources()
                .openRawResource(R.raw.host);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(hostsStream));
        String line = reader.readLine();
        while (line != null) {
            // Lines starting with '#' are skipped; every other line, including blank ones, is
            // stored exactly as read.
            if (line.startsWith("#")) {
                line = reader.readLine();
                continue;
            }
            this.blockedHosts.add(line);
            line = reader.readLine();
        }
        reader.close();
    }

    public boolean isBlocked(String url) {
        if (!TextUtils.isEmpty(url)) {
            String host = null;
            try {
                URI myUri = new URI(url);
                host = myUri.getHost();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            String hostString = "127.0.0.1\t" + host;
            return isEnabled() && blockedHosts.contains(hostString);

        }
        return false;
    }

    public WebResourceResponse emptyResponse() {
        // A new stream is built on each call, so every blocked request gets its own unread empty
        // body.
        return new WebResourceResponse("text/plain",
                "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
        Prefs.putBoolean("lfjldf", flag);
    }
}
