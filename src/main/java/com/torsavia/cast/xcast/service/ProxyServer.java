package com.torsavia.cast.xcast.service;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.net.wifi.WifiInfo;

import com.torsavia.cast.xcast.MyApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;
import unnamed.ConcatUrlInputStream;
import unnamed.MediaFormats;
import unnamed.WifiUtil;

/**
 * The local HTTP server a receiver fetches phone media from, at http://<Wi-Fi address>:<port>.
 * Paths (as MediaUtils builds them): a local file by its own absolute path; PATH_CONTENT plus
 * an encoded content:// URI; PATH_REMOTE plus an encoded http(s) URL, relayed; PATH_STREAM plus
 * the path of a segment list file (a converted HLS stream), served as the joined segments. Files
 * and content answer byte ranges (206), as receivers seek with them.
 */
public class ProxyServer extends NanoHTTPD {
    /**
     * Marks an item path that names a segment list file rather than media.
     */
    public static final String STREAM_MARKER = "WEVLF6IK:";
    public static final String PATH_STREAM = "/stream";
    public static final String PATH_CONTENT = "/content/";
    public static final String PATH_REMOTE = "/remote/";

    private final int port;

    public ProxyServer(int port) {
        super(port);
        this.port = port;
    }

    /**
     * http://<the device's Wi-Fi address>:<port>
     */
    public String getHostUrl() {
        WifiInfo info = WifiUtil.getWifiInfo(MyApplication.getAppContext());
        int ip = info == null ? 0 : info.getIpAddress();
        return "http://" + (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff) + ":" + port;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String range = session.getHeaders().get("range");
        Response response;
        try {
            if (uri.startsWith(PATH_STREAM + "/")) {
                response = serveStream(new File(uri.substring(PATH_STREAM.length())));
            } else if (uri.startsWith(PATH_REMOTE)) {
                response = serveRemote(uri.substring(PATH_REMOTE.length()), range);
            } else if (uri.startsWith(PATH_CONTENT)) {
                response = serveContent(Uri.parse(uri.substring(PATH_CONTENT.length())), range);
            } else {
                response = serveFile(new File(uri), range);
            }
        } catch (FileNotFoundException e) {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (IOException e) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        // Receivers that load subtitles from a page (e.g. Chromecast) need this.
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    /**
     * Byte ranges must reach the receiver as asked, so nothing is compressed.
     */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    private Response serveFile(File file, String range) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return serveRange(new FileInputStream(file), file.length(), mimeOf(file.getPath(), null), range);
    }

    private Response serveContent(Uri uri, String range) throws IOException {
        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String mime = mimeOf(uri.getPath(), resolver.getType(uri));
        long length = descriptor.getLength();
        if (length < 0) {
            return newChunkedResponse(Response.Status.OK, mime, descriptor.createInputStream());
        }
        return serveRange(descriptor.createInputStream(), length, mime, range);
    }

    /**
     * "bytes=a-b", "bytes=a-" and "bytes=-n" (the first range only) give 206 with Content-Range;
     * a start past the end gives 416; no or an unreadable Range header gives the whole body.
     */
    private Response serveRange(InputStream in, long length, String mime, String range) throws IOException {
        Response response;
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (!last.isEmpty()) {
                        end = Math.min(Long.parseLong(last), length - 1);
                    }
                }
                partial = dash >= 0;
            } catch (NumberFormatException e) {
                partial = false;
            }
        }
        if (partial && (start >= length || start > end)) {
            in.close();
            response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
        } else if (partial) {
            skipFully(in, start);
            response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        } else {
            response = newFixedLengthResponse(Response.Status.OK, mime, in, length);
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * The remote answer (status, type, length, range headers and body) is passed on, and so is
     * the receiver's Range header.
     */
    private Response serveRemote(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        final int code = connection.getResponseCode();
        final String message = connection.getResponseMessage();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        Response.IStatus status = new Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " " + (message == null ? "" : message);
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
        String mime = mimeOf(url, connection.getContentType());
        long length = -1;
        try {
            length = Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            // No length: the body is sent chunked.
        }
        Response response = length >= 0 ? newFixedLengthResponse(status, mime, in, length) : newChunkedResponse(status, mime, in);
        for (String header : new String[]{"Content-Range", "Accept-Ranges"}) {
            if (connection.getHeaderField(header) != null) {
                response.addHeader(header, connection.getHeaderField(header));
            }
        }
        return response;
    }

    /**
     * The segment URLs of the list file, one after another, as one MPEG-TS stream.
     */
    private Response serveStream(File list) throws IOException {
        ArrayList<String> urls = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(list));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    urls.add(line.trim());
                }
            }
        } finally {
            reader.close();
        }
        return newChunkedResponse(Response.Status.OK, "video/MP2T", new ConcatUrlInputStream(urls));
    }

    private static String mimeOf(String path, String known) {
        if (known != null) {
            return known;
        }
        String mime = MediaFormats.getMimeType(path);
        return mime == null ? "application/octet-stream" : mime;
    }
}
