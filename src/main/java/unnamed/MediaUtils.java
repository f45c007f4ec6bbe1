package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.torsavia.cast.core.core.MediaInfo;
import com.torsavia.cast.core.core.SubtitleInfo;
import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.service.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media helpers: path and type tests, the MediaInfo/SubtitleInfo sent to a receiver (with URLs of
 * the local proxy), SRT to WebVTT, and the HLS playlist rewriting the proxy serves. A local path is
 * an absolute file path; file:// and content:// URIs are local media too, but not local paths.
 */
public class MediaUtils {
    private static final String HLS_MIME = "application/vnd.apple.mpegurl";
    private static final Pattern RESOLUTION = Pattern.compile("(\\d{3,4}x\\d{3,4}|\\d{3,4}p)");
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    public static boolean isLocalPath(String path) {
        return path != null && path.startsWith("/");
    }

    public static boolean isLocalFile(String path) {
        return isLocalPath(path) || (path != null && (path.startsWith("file://") || path.startsWith("content://")));
    }

    /**
     * A local audio or video file, judged by its extension.
     */
    public static boolean isPlayableMedia(String path) {
        return isLocalPath(path) && (isVideo(path) || isAudio(path));
    }

    /**
     * The lower-case extension of the last path segment without the dot (query and fragment
     * dropped), or null when there is none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0 && !isLocalPath(path)) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end && !isLocalPath(path)) {
            end = fragment;
        }
        String name = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static boolean isAudio(MediaItem item) {
        return item != null && (item.getType() == 1 || startsWith(item.getMime(), "audio/"));
    }

    public static boolean isVideo(MediaItem item) {
        return item != null && (item.getType() == 0 || startsWith(item.getMime(), "video/") || HLS_MIME.equals(item.getMime()));
    }

    public static boolean isImage(MediaItem item) {
        return item != null && (item.getType() == 2 || startsWith(item.getMime(), "image/"));
    }

    public static boolean isAudio(String path) {
        return startsWith(MediaFormats.getMimeType(path), "audio/");
    }

    public static boolean isVideo(String path) {
        return startsWith(MediaFormats.getMimeType(path), "video/");
    }

    public static boolean isImage(String path) {
        return startsWith(MediaFormats.getMimeType(path), "image/");
    }

    private static boolean startsWith(String text, String prefix) {
        return text != null && text.toLowerCase(Locale.ENGLISH).startsWith(prefix);
    }

    /**
     * Web media as a playable item. The resolution is kept for the recent list, which shows it.
     */
    public static MediaItem toMediaItem(WebVideoInfo media) {
        VideoItem item = new VideoItem();
        item.setPath(media.getUrl());
        item.setTitle(media.getTitle());
        if (media.getMimeType() != null) {
            item.setMime(media.getMimeType());
        }
        item.setResolution(media.getResolution());
        item.setSize(media.getSize());
        return item;
    }

    /**
     * The item as served by the local proxy: local files, file:// and content:// URIs, converted
     * streams ("WEVLF6IK:" list files) and remote URLs (relayed).
     */
    public static MediaInfo createMediaInfo(MediaItem item, ProxyServer server, SubtitleInfo subtitleInfo) throws MalformedURLException {
        if (item == null || item.getPath() == null || server == null) {
            return null;
        }
        return new MediaInfo(proxyUrl(server, item.getPath()), item.getMime(), item.getTitle(), "", null, subtitleInfo);
    }

    public static MediaInfo createHlsMediaInfo(String url, String mime) {
        return new MediaInfo(url, mime, null, "", null, null);
    }

    /**
     * The item's own URL, sent to the receiver unchanged.
     */
    public static MediaInfo createDirectMediaInfo(MediaItem item, SubtitleInfo subtitleInfo) {
        return new MediaInfo(item.getPath(), item.getMime(), item.getTitle(), "", null, subtitleInfo);
    }

    /**
     * Null when there is no file. The label is the file name.
     */
    public static SubtitleInfo createSubtitleInfo(File file, ProxyServer server, String mime) throws MalformedURLException {
        if (file == null || server == null) {
            return null;
        }
        return new SubtitleInfo(proxyUrl(server, file.getAbsolutePath()), mime, file.getName(), Locale.getDefault().getLanguage());
    }

    private static String proxyUrl(ProxyServer server, String path) throws MalformedURLException {
        String url;
        if (path.startsWith(ProxyServer.STREAM_MARKER)) {
            url = server.getHostUrl() + ProxyServer.PATH_STREAM + EncodeUtils.encodePath(path.substring(ProxyServer.STREAM_MARKER.length()));
        } else if (path.startsWith("content://")) {
            url = server.getHostUrl() + ProxyServer.PATH_CONTENT + Uri.encode(path);
        } else if (path.startsWith("file://")) {
            url = server.getHostUrl() + EncodeUtils.encodePath(Uri.parse(path).getPath());
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            url = server.getHostUrl() + ProxyServer.PATH_REMOTE + Uri.encode(path);
        } else {
            url = server.getHostUrl() + EncodeUtils.encodePath(path);
        }
        return new URL(url).toString();
    }

    public static boolean isSubtitleFile(String ext) {
        return "srt".equalsIgnoreCase(ext) || "vtt".equalsIgnoreCase(ext);
    }

    /**
     * A WebVTT version of the subtitle file: a .vtt file is returned as it is, an SRT file is
     * converted into the cache folder. Null when there is no file or it cannot be read.
     */
    public static String toVttPath(String path) {
        if (path == null) {
            return null;
        }
        if ("vtt".equals(getExtension(path))) {
            return path;
        }
        try {
            String srt = new String(readAll(new FileInputStream(path)), "UTF-8");
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            File dir = new File(MyApplication.getAppContext().getCacheDir(), "subtitles");
            dir.mkdirs();
            File vtt = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".vtt");
            writeText(vtt, srtToVtt(srt));
            return vtt.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SRT cues are kept as they are (their numbers become cue ids); only the header is added and
     * the decimal comma of the timings becomes a dot.
     */
    static String srtToVtt(String srt) {
        if (srt.startsWith("\uFEFF")) {
            srt = srt.substring(1);
        }
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (String line : srt.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            if (line.contains("-->")) {
                line = line.replace(',', '.');
            }
            vtt.append(line).append('\n');
        }
        return vtt.toString();
    }

    /**
     * For receivers that play HLS: the playlist is rewritten with absolute URIs and served by the
     * proxy. The result is "<url>/<single>": single "true" means the original URL can be sent as
     * it is (it is no playlist, or it has no relative URI); null on failure.
     */
    public static void resolveM3u8(final MediaItem item, final ProxyServer server, final ResultCallback<String> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    String url = item.getPath();
                    String text = fetchText(url);
                    if (!text.startsWith("#EXTM3U")) {
                        result = url + "/true";
                    } else {
                        boolean changed = false;
                        StringBuilder playlist = new StringBuilder();
                        for (String line : text.split("\n")) {
                            String resolved = resolveLine(url, line.trim());
                            changed |= !resolved.equals(line.trim());
                            playlist.append(resolved).append('\n');
                        }
                        if (!changed) {
                            result = url + "/true";
                        } else {
                            File file = new File(cacheDir("m3u8"), idOf(url) + ".m3u8");
                            writeText(file, playlist.toString());
                            result = proxyUrl(server, file.getPath()) + "/false";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                postResult(callback, result);
            }
        });
    }

    /**
     * For receivers without HLS: the segment URLs of the playlist (of its first variant for a
     * master playlist) are written to a list file, which the proxy serves as one joined MPEG-TS
     * stream. The result is "<list file>/false", "<url>/true" when the URL is no playlist, or
     * null on failure.
     */
    public static void convertM3u8(final MediaItem item, final ResultCallback<String> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    String url = item.getPath();
                    String text = fetchText(url);
                    if (!text.startsWith("#EXTM3U")) {
                        result = url + "/true";
                    } else {
                        String playlistUrl = url;
                        if (text.contains("#EXT-X-STREAM-INF")) {
                            playlistUrl = firstUri(url, text);
                            text = playlistUrl == null ? "" : fetchText(playlistUrl);
                        }
                        StringBuilder segments = new StringBuilder();
                        for (String line : text.split("\n")) {
                            line = line.trim();
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                segments.append(new URL(new URL(playlistUrl), line)).append('\n');
                            }
                        }
                        if (segments.length() > 0) {
                            File file = new File(cacheDir("m3u8"), idOf(url) + ".txt");
                            writeText(file, segments.toString());
                            result = file.getPath() + "/false";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                postResult(callback, result);
            }
        });
    }

    private static String firstUri(String base, String text) throws MalformedURLException {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                return new URL(new URL(base), line).toString();
            }
        }
        return null;
    }

    /**
     * URI lines and URI="..." attributes made absolute against the playlist URL.
     */
    private static String resolveLine(String base, String line) throws MalformedURLException {
        if (line.isEmpty()) {
            return line;
        }
        if (!line.startsWith("#")) {
            return new URL(new URL(base), line).toString();
        }
        Matcher matcher = URI_ATTRIBUTE.matcher(line);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String uri = new URL(new URL(base), matcher.group(1)).toString();
            matcher.appendReplacement(resolved, Matcher.quoteReplacement("URI=\"" + uri + "\""));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * The first "1280x720" or "720p" found in the URL, or null.
     */
    public static String getResolutionFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = RESOLUTION.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Largest size (quality) first.
     */
    public static void sortSources(Vector<WebVideoInfo> sources) {
        Collections.sort(sources, Collections.reverseOrder(new WebVideoInfoComparator()));
    }

    /**
     * The site's own favicon.
     */
    public static String faviconUrl(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
    }

    /**
     * An id of the media's URL; files made from that URL (converted playlists) carry it in their
     * name.
     */
    public static String getMediaId(WebVideoInfo media) {
        return idOf(media.getUrl());
    }

    private static String idOf(String url) {
        return Integer.toHexString(String.valueOf(url).hashCode());
    }

    private static File cacheDir(String name) {
        File dir = new File(MyApplication.getAppContext().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    private static String fetchText(String url) throws IOException {
        return new String(readAll(new URL(url).openStream()), "UTF-8").replace("\r\n", "\n");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeText(File file, String text) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    private static void runInBackground(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void postResult(final ResultCallback<String> callback, final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    // Last loaded items per media type (0 video, 1 audio, 2 image).
    private static final SparseArray<ArrayList<MediaItem>> cachedItems = new SparseArray<>();

    /**
     * Reads the phone's videos from MediaStore, newest first, on a background thread; the callback
     * gets a list (empty when there are none) on that thread.
     */
    public static void loadVideos(MediaListCallback callback) {
        load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT}, null, new RowReader() {
            @Override
            public MediaItem read(Cursor cursor) {
                VideoItem item = new VideoItem();
                item.setDuration(cursor.getLong(5));
                item.setWidth(cursor.getInt(6));
                item.setHeight(cursor.getInt(7));
                // The history shows this as the resolution.
                item.setResolution(item.getWidth() + "x" + item.getHeight());
                return item;
            }
        }, callback);
    }

    /**
     * Reads the phone's music from MediaStore, newest first, on a background thread. The item's
     * position holds the album id, the album-art key the covers read (see getAlbumArtUri).
     */
    public static void loadAudios(MediaListCallback callback) {
        load(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK}, MediaStore.Audio.Media.IS_MUSIC + " != 0", new RowReader() {
            @Override
            public MediaItem read(Cursor cursor) {
                AudioItem item = new AudioItem();
                item.setDuration(cursor.getLong(5));
                item.setArtist(cursor.getString(6));
                item.setPosition(cursor.getInt(7));
                item.setTrackNumber(cursor.getInt(8));
                return item;
            }
        }, callback);
    }

    /**
     * Reads the phone's pictures from MediaStore, newest first, on a background thread.
     */
    public static void loadImages(MediaListCallback callback) {
        load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED}, null, new RowReader() {
            @Override
            public MediaItem read(Cursor cursor) {
                return new ImageItem();
            }
        }, callback);
    }

    /** Makes the item of one row from the columns after the first five, which fillItem reads. */
    private interface RowReader {
        MediaItem read(Cursor cursor);
    }

    private static void load(final Uri uri, final String[] projection, final String selection,
                             final RowReader reader, final MediaListCallback callback) {
        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaItem> items = new ArrayList<>();
                ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
                Cursor cursor = resolver.query(uri, projection, selection, null,
                        MediaStore.MediaColumns.DATE_ADDED + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        MediaItem item = reader.read(cursor);
                        fillItem(item, cursor);
                        items.add(item);
                    }
                    cursor.close();
                }
                callback.onLoaded(items);
            }
        });
    }

    /**
     * The first five columns of every query: path, title, MIME type, size and date added (seconds).
     */
    private static void fillItem(MediaItem item, Cursor cursor) {
        item.setPath(cursor.getString(0));
        item.setTitle(cursor.getString(1));
        // Without a MIME type the item keeps its class's default one.
        if (cursor.getString(2) != null)
            item.setMime(cursor.getString(2));
        item.setSize(cursor.getLong(3));
        item.setTime(cursor.getLong(4) * 1000);
    }

    public static void cacheItems(ArrayList<MediaItem> items, int type) {
        synchronized (cachedItems) {
            cachedItems.put(type, items);
        }
    }

    /**
     * Orders folders by path, ignoring case.
     */
    public static int comparePaths(String path1, String path2) {
        return path1.compareToIgnoreCase(path2);
    }

    /**
     * True for the primary shared storage root (shown as internal storage).
     */
    public static boolean isInternalStorage(File file) {
        return file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * The MediaStore album-art Uri of an album id (an audio item keeps it as its position).
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }
}
