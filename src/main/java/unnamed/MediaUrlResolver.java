/*
 * Turns a media url into playable source entries by its extension and hands the accumulated list
 * to a PageResultCallback. Direct files (mp4, flv, 3gp, webm, mp3, ogg) are added at once with a
 * mime type. An HLS playlist is fetched and parsed on a background thread, which adds the playlist
 * or its variants and then reports through MyApplication's runOnMainThread. Both paths and every
 * call share the sources vector, which grows until clear() is called. containsSource keeps a url
 * from being added twice.
 */
package unnamed;

import android.text.TextUtils;

import com.torsavia.cast.xcast.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class MediaUrlResolver implements UrlResolver {
    private static String TAG = MediaUrlResolver.class.getName();
    /**
     * A Vector, so the caller thread and the playlist thread can both add entries. This same
     * object is what every callback receives.
     */
    private Vector<WebVideoInfo> sources = new Vector<>();
    /**
     * Copied into each entry as its title when the entry is made, so it must be set before resolve
     * for it to apply.
     */
    private String pageTitle;

    public MediaUrlResolver() {

    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * Outcomes: an empty url gives FAIL. An unsupported url, or one already in sources, gets no
     * callback at all. Otherwise the result is SUCCESS if sources holds any entry afterwards, else
     * FAIL.
     */
    @Override
    public void resolve(String url, final PageResultCallback callback) {


            if (TextUtils.isEmpty(url)) {
                if (callback != null) {
                    callback.onResult(PageResultCallback.Outcome.FAIL, null);
                }
            } else if (isSupportedMedia(url) && !containsSource(url)) {

                // Each extension test is independent and matches either the ending or the
                // extension followed by a query, so "clip.mp4?t=1" matches mp4. A url that matches
                // two tests gets two entries.
                if (url.endsWith(".mp4") || url.contains(".mp4?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("video/mp4");
                    sources.add(info);
                }
                if (url.endsWith(".flv") || url.contains(".flv?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("video/flv");
                    sources.add(info);
                }
                if (url.endsWith(".3gp") || url.contains(".3gp?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("video/3gp");
                    sources.add(info);
                }
                if (url.endsWith(".webm") || url.contains(".webm?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("video/webm");
                    sources.add(info);
                }
                if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                    // Runs asynchronously, so the check below sees sources before the playlist is
                    // read, and the parse thread later reports again on its own.
                    parseHls(url, callback);
                }
                if (url.endsWith(".mp3") || url.contains(".mp3?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("audio/mp3");
                    sources.add(info);
                }
                if (url.endsWith(".ogg") || url.contains(".ogg?")) {
                    WebVideoInfo info = new WebVideoInfo();
                    info.setTitle(pageTitle);
                    info.setUrl(url);
                    info.setMimeType("audio/ogg");
                    sources.add(info);
                }
                // Counts every entry collected so far, including ones from earlier calls.
                if(sources.size()>0) {
                    if (callback != null) {
                        callback.onResult(PageResultCallback.Outcome.SUCCESS, sources);
                    }

                }else {
                    if (callback != null) {
                    callback.onResult(PageResultCallback.Outcome.FAIL, null);
                     }
                }
            }



    }
    /**
     * Synchronized because the playlist thread calls it while the caller thread may add entries.
     * It compares getUrl() exactly, so the same file with a different query string counts as new.
     */
    private synchronized boolean containsSource(String url) {
        boolean contained =false;
        if(url!=null) {
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i)!=null && sources.get(i).getUrl().equals(url)) {
                    contained = true;
                    break;
                }
            }
        }
        return contained;
    }
    private void parseHls(final String url, final PageResultCallback callback) {
        // Network reading happens off the calling thread. Results go into the shared sources, and
        // the callback is reached through runOnMainThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String line;
                BufferedReader reader = null;
                InputStream stream = null;

                URL playlistUrl = null;
                try {
                    // If the url is malformed or cannot be opened, stream stays null and reading
                    // is skipped. SUCCESS is still reported with the existing sources.
                    playlistUrl = new URL(url);
                    stream = playlistUrl.openStream();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (stream != null) {
                    try {
                        reader = new BufferedReader(new InputStreamReader(stream));
                        line = reader.readLine();

                        // A playlist with segments is added as a whole; a master playlist adds each variant
                        while (line != null) {
                            // Tag lines are skipped unless they carry RESOLUTION=. Such a line is
                            // a variant header whose next line is the variant uri; an I-frame
                            // list's tag holds its own uri and names no playable variant.
                            if (line.startsWith("#") && (!line.contains("RESOLUTION=") || line.startsWith("#EXT-X-I-FRAME-STREAM-INF"))) {
                                line = reader.readLine();
                                continue;
                            } else if (line.contains(".ts")) {
                                if (!containsSource(url)) {
                                    WebVideoInfo info = new WebVideoInfo();
                                    info.setTitle(pageTitle);
                                    info.setResolution(MediaUtils.getResolutionFromUrl(url));
                                    info.setUrl(url);
                                    info.setMimeType("application/vnd.apple.mpegurl");
                                    sources.add(info);
                                }
                                break;
                            } else if (line.contains(".m3u8") || line.contains("RESOLUTION=")) {
                                String resolution = null;
                                if (line.contains("RESOLUTION=")) {
                                    // Attributes are split on commas, e.g.
                                    // "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360"
                                    // yields "640x360". If several pieces contain the key, the
                                    // last one wins.
                                    String[] attributes = line.split(",");
                                    if (attributes != null && attributes.length > 0) {
                                        for (int i = 0; i < attributes.length; i++) {
                                            String attribute = attributes[i];
                                            if (attribute.contains("RESOLUTION=")) {
                                                attribute = attribute.substring(attribute.indexOf("RESOLUTION=") + ("RESOLUTION=").length());
                                                resolution = attribute;
                                            }
                                        }
                                    }
                                }
                                // After a header the variant uri is on the next line; a bare uri
                                // line is the variant itself. At end of stream it is null and the
                                // loop ends.
                                if (line.startsWith("#")) line = reader.readLine();
                                if (line == null) continue;
                                // Relative variant uris are resolved against the playlist's url.
                                if (!line.startsWith("http")) {
                                    // For example, a playlist at ".../p/master.m3u8" and the line
                                    // "low/index.m3u8" give ".../p/low/index.m3u8".
                                    line = new URL(new URL(url), line).toString();
                                }
                                if (line.startsWith("http")) {
                                    if (!containsSource(line)) {
                                        WebVideoInfo info = new WebVideoInfo();
                                        info.setTitle(pageTitle);

                                        info.setMimeType("application/vnd.apple.mpegurl");
                                        info.setUrl(line);
                                        // Without a RESOLUTION attribute, the resolution is
                                        // derived from the variant url by
                                        // MediaUtils.getResolutionFromUrl.
                                        if (resolution == null) {
                                            resolution = MediaUtils.getResolutionFromUrl(line);
                                            info.setResolution(resolution);
                                        } else {
                                            info.setResolution(resolution);
                                        }

                                        sources.add(info);

                                    }
                                }
                            }
                            line = reader.readLine();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        try {
                            if (stream != null)
                                stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }
                // Posted after reading ends or fails, so in every case handled above the caller
                // gets SUCCESS here, even with an empty list.
                MyApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(PageResultCallback.Outcome.SUCCESS, sources);
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Empties the shared list, so the next resolve starts fresh and an already-seen url can be
     * added again.
     */
    public void clear() {
        if(sources!=null){
            sources.clear();
        }
    }

    /**
     * Accepts the same extensions that resolve handles; resolve has already turned away empty urls
     * before calling it.
     */
    private boolean isSupportedMedia(String url) {
        return !TextUtils.isEmpty(url) && (url.endsWith(".mp4")||url.contains(".mp4?") || url.endsWith(".flv")||url.contains(".flv?") || url.endsWith(".3gp")||url.contains(".3gp?")
                || url.endsWith(".webm")||url.contains(".webm?") || url.endsWith(".m3u8")||url.contains(".m3u8?") || url.endsWith(".mp3")||url.contains(".mp3?")) || url.endsWith(".ogg")||url.contains(".ogg?");
    }
}
