/*
 * Resolves a Vimeo page url into mp4 stream entries using the VimeoExtractor library. The
 * extractor's success callback builds one entry per stream not already held. It then hands the
 * callback and the new list to a main-thread Handler as two messages. The handler records the
 * callback, appends the list to sources, sorts it with MediaUtils.sortSources and reports SUCCESS.
 * Failures are reported as FAIL through the same Handler. sources keeps growing across resolves
 * until clear().
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class VimeoResolver implements UrlResolver {
    private Vector<WebVideoInfo> sources = new Vector<>();
    private PageResultCallback callback;
    /**
     * Bound to the main looper, so results reach the callback on the main thread whatever thread
     * the extractor calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                // Messages are told apart by the type of obj: a PageResultCallback replaces the
                // stored callback, and a Vector carries new entries.
                if (msg.obj instanceof PageResultCallback) {
                    callback = (PageResultCallback) msg.obj;
                }
                if (msg.obj instanceof Vector) {
                    // Appends without clearing, unlike YoutubeResolver, so entries from earlier
                    // resolves stay and the whole sorted list is reported.
                    sources.addAll((Vector<WebVideoInfo>) msg.obj);
                    MediaUtils.sortSources(sources);

                    if (callback != null) {
                        callback.onResult(PageResultCallback.Outcome.SUCCESS, sources);
                    }
                }

            }
        }
    };

    @Override
    public void resolve(String url, PageResultCallback callback) {
        // Stored for the handler; the listener below uses the callback parameter itself.
        this.callback=callback;

        uk.breedrapps.vimeoextractor.VimeoExtractor.getInstance().fetchVideoWithURL(url, null, new uk.breedrapps.vimeoextractor.OnVimeoExtractionListener() {
            @Override
            public void onSuccess(uk.breedrapps.vimeoextractor.VimeoVideo video) {
                // If the video or its stream map is null, no message is sent and the caller gets
                // no result.
                if (video != null){
                    Map<String, String> publishedUrls = video.getStreams();
                    if (publishedUrls != null) {
                        Set<String> keys = publishedUrls.keySet();
                        Vector<WebVideoInfo> videoUrls = new Vector<>();
                        for (String key : keys) {
                            String src = publishedUrls.get(key);
                            // Checked only against entries already in sources, not against others
                            // in this batch.
                            if (!containsSource(src)) {
                                WebVideoInfo info = new WebVideoInfo();
                                info.setResolution(key);
                                // Known quality keys set a numeric size. For example, "720p" gives
                                // 720, and "4K" lowercases to "4k" and gives 2160. Any other key
                                // leaves the size unset.
                                if (key.equals("144p")) {
                                    info.setSize(144);
                                } else if (key.equals("240p")) {
                                    info.setSize(240);
                                } else if (key.equals("360p")) {
                                    info.setSize(360);
                                } else if (key.equals("480p")) {
                                    info.setSize(480);
                                } else if (key.equals("540p")) {
                                    info.setSize(540);
                                } else if (key.equals("720p")) {
                                    info.setSize(720);
                                } else if (key.equals("1080p")) {
                                    info.setSize(1080);
                                } else if (key.toLowerCase().equals("2k")) {
                                    info.setSize(1440);
                                } else if (key.toLowerCase().equals("4k")) {
                                    info.setSize(2160);
                                }
                                info.setUrl(src);
                                info.setTitle(video.getTitle());
                                info.setMimeType("video/mp4");
                                videoUrls.add(info);
                            }
                        }
                        // Both messages are queued from this thread in order, so the handler
                        // stores the callback before it processes the list.
                        Message callbackMessage=handler.obtainMessage();
                        callbackMessage.obj = callback;
                        callbackMessage.sendToTarget();
                        Message sourcesMessage= handler.obtainMessage();
                        sourcesMessage.obj = videoUrls;
                        sourcesMessage.sendToTarget();
                    }

                }


             }
            // On extraction failure the caller is told FAIL on the main thread.
            @Override
            public void onFailure(Throwable throwable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(PageResultCallback.Outcome.FAIL, null);
                        }
                    }
                });
            }
        });
    }

    private boolean containsSource(String src) {
        boolean contained =false;
        if(src!=null) {
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i)!=null && src.equals(sources.get(i).getUrl())) {
                    contained = true;
                    break;
                }
            }
        }
        return contained;
    }

    public void clear() {
        if(sources!=null){
            sources.clear();
        }
    }
}
