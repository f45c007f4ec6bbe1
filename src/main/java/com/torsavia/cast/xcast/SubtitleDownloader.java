/*
 * Runs a subtitle search and download on a background daemon thread and reports back on the main
 * thread through DownloadListener. download shows an indeterminate progress dialog unless the
 * activity is finishing, calls onStarted at once, and the thread asks SubtitleSearchClient for
 * URLs and saves the first one. The outcome is posted to the main looper as onDownloaded, with the
 * file's path and name, or as onFailed; the dialog stays up until dismiss is called.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import unnamed.MediaUtils;
import unnamed.SubtitleSearchClient;

/**
 * Looks a video's subtitle up with the online subtitle service and downloads the first match
 * into the cache folder, with a progress dialog meanwhile.
 */
public class SubtitleDownloader {
    private final Activity activity;
    /**
     * Bound to the main looper, so listener results run on the UI thread even though the work runs
     * on its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    public SubtitleDownloader(Activity activity) {
        this.activity = activity;
    }

    public void download(final String query, final String videoPath, final String title, final DownloadListener listener) {
        if (!activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setMessage(title);
            dialog.show();
        }
        // onStarted runs on the calling thread, before the search starts.
        listener.onStarted();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    List<String> urls = new SubtitleSearchClient().search(query, videoPath);
                    // An empty result or an IOException leaves file null, which becomes onFailed.
                    if (!urls.isEmpty()) {
                        file = save(urls.get(0), title);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final File result = file;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onFailed();
                        } else {
                            listener.onDownloaded(result.getPath(), result.getName());
                        }
                    }
                });
            }
        });
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private File save(String url, String title) throws IOException {
        String ext = MediaUtils.getExtension(url);
        File dir = new File(activity.getCacheDir(), "subtitles");
        // The result of mkdirs is not checked; a folder that already exists is fine.
        dir.mkdirs();
        // Characters not allowed in file names become underscores, e.g. title "a/b: c" gives "a_b_
        // c"; a null title gives "subtitle".
        File file = new File(dir, (title == null ? "subtitle" : title.replaceAll("[\\\\/:*?\"<>|]", "_"))
                + "." + (MediaUtils.isSubtitleFile(ext) ? ext : "srt"));
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second call does nothing.
        dialog = null;
    }

    public interface DownloadListener {
        void onStarted();

        void onDownloaded(String file, String text);

        void onFailed();
    }
}
