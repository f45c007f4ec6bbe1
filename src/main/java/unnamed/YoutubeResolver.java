/*
 * Resolves a YouTube url into playable entries with the YouTubeExtractor library. The extractor's
 * completion callback starts a worker thread that turns each kept format into a WebVideoInfo. It
 * then passes the callback and the list to a main-thread Handler as two messages; the handler
 * replaces sources with the new list, sorts it and reports SUCCESS. An empty or null extraction is
 * reported as FAIL on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.torsavia.cast.xcast.MyApplication;

import java.util.Vector;

public class YoutubeResolver implements UrlResolver {
    private Vector<WebVideoInfo> sources = new Vector<>();
    private String url;
    private PageResultCallback callback;
    /**
     * Main-looper handler: a PageResultCallback message replaces the stored callback, and a Vector
     * message becomes the new contents of sources.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (msg.obj instanceof PageResultCallback) {
                    callback = (PageResultCallback) msg.obj;
                }
                if (msg.obj instanceof Vector) {
                    // Cleared first, so each successful extraction replaces the previous list
                    // instead of adding to it.
                    sources.clear();
                    sources.addAll((Vector<WebVideoInfo>) msg.obj);
                    MediaUtils.sortSources(sources);

                    if (callback != null) {
                        callback.onResult(PageResultCallback.Outcome.SUCCESS, sources);
                    }
                }

            }
        }
    };

    public YoutubeResolver() {
    }

    public void setUrl(String url) {
        this.url = url;
        if(sources.size()>0){
            if(sources.get(0).getQuality()==null){

            }

        }
    }

    @Override
    public void resolve(String videoUrl, final PageResultCallback callback) {
        // A null url and urls containing "googlevideo.com" or "#" are not extracted and get no
        // callback.
        if (videoUrl == null || videoUrl.contains("googlevideo.com") || videoUrl.contains("#")) {
        } else {
            // Built with the application context from MyApplication.getAppContext().
            // extract(videoUrl, true, true) starts the extraction, and onExtractionComplete
            // receives the files keyed by itag.
            new at.huber.youtubeExtractor.YouTubeExtractor(MyApplication.getAppContext()) {
                @Override
                public void onExtractionComplete(SparseArray<at.huber.youtubeExtractor.YtFile> ytFiles, at.huber.youtubeExtractor.VideoMeta videoMeta) {
                    // The list is built on a separate thread, and only the results are handed to
                    // the main-thread handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (ytFiles != null && ytFiles.size() > 0) {
                                Vector<WebVideoInfo> videoUrls = new Vector<>();
                                for (int i = 0, itag; i < ytFiles.size(); i++) {
                                    // The SparseArray is walked by index; keyAt gives the itag
                                    // used to fetch each file.
                                    itag = ytFiles.keyAt(i);

                                    at.huber.youtubeExtractor.YtFile ytFile = ytFiles.get(itag);
                                    at.huber.youtubeExtractor.Format format = ytFile.getFormat();
                                    // Only formats where both format.getAudioBitrate() and format.getHeight()
                                    // are non-negative are kept. format.getHeight() becomes the size.
                                    if (format != null && format.getAudioBitrate() >= 0 && format.getHeight() >= 0) {
                                        int height = format.getHeight();

                                        WebVideoInfo video = new WebVideoInfo();

                                        video.setSize(height);
                                        // Only 144, 240, 360, 480, 720 and 1080 get a resolution
                                        // label; any other height, such as 1440, keeps just the
                                        // numeric size.
                                        if (height == 144) {
                                            video.setResolution("144p");
                                        } else if (height == 360) {
                                            video.setResolution("360p");
                                        } else if (height == 480) {
                                            video.setResolution("480p");
                                        } else if (height == 240) {
                                            video.setResolution("240p");
                                        } else if (height == 720) {
                                            video.setResolution("720p");
                                        } else if (height == 1080) {
                                            video.setResolution("1080p");
                                        }
                                        video.setUrl(ytFile.getUrl());


                                        // A url ending in ".m3u8" gets the HLS type. Otherwise the
                                        // type is "video/" plus format.getExt(), e.g. "video/mp4" when
                                        // format.getExt() is "mp4".
                                        if (isM3u8(ytFile.getUrl())) {
                                            video.setMimeType("application/vnd.apple.mpegurl");
                                        } else {
                                            video.setMimeType("video/" + format.getExt());
                                        }


                                        video.setTitle(videoMeta.getTitle());
                                        videoUrls.add(video);

                                    }
                                }
                                // Sent even when every format was filtered out, so an empty list
                                // can arrive with SUCCESS. The callback message is queued first,
                                // so it is stored before the list is handled.
                                Message callbackMessage=YoutubeResolver.this.handler.obtainMessage();
                                callbackMessage.obj = callback;
                                callbackMessage.sendToTarget();
                                Message sourcesMessage= YoutubeResolver.this.handler.obtainMessage();
                                sourcesMessage.obj = videoUrls;
                                sourcesMessage.sendToTarget();
                            } else {
                                // Nothing extracted: the caller is told on the main thread.
                                YoutubeResolver.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onResult(PageResultCallback.Outcome.FAIL, null);
                                        }
                                    }
                                });
                            }
                        }

                    }).start();

                }
            }.extract(videoUrl, true, true);
        }
    }

    /**
     * Matches only the exact ending, so "index.m3u8?x=1" returns false and gets the "video/" type
     * instead.
     */
    private boolean isM3u8(String url) {
        return url != null && url.endsWith(".m3u8");
    }

    /**
     * Empties sources; the handler also clears them on each new result.
     */
    public void clear() {
        if (sources != null) {
            sources.clear();
        }
    }
}
