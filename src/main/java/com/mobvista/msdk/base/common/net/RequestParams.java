/*
 * Collects request parameters under string names (plain string pairs, plus stream and file slots)
 * and turns them into either a request body or an encoded query string. buildEntity returns a
 * plain form entity when the stream and file maps are empty, and otherwise builds a
 * MultipartEntity holding every kind of parameter. encode and the form entity read only the string
 * pairs, while toString lists all three maps for logging. All three maps keep insertion order, so
 * output follows the order in which names were first added.
 */
package com.mobvista.msdk.base.common.net;

import android.text.TextUtils;

import com.mobvista.msdk.base.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import unnamed.bar;
import unnamed.bcy;
import unnamed.bdx;
import unnamed.bls;

public final class RequestParams {
    /**
     * Passed to the form entity and to encode, and exposed through getCharset.
     */
    private String charset = "UTF-8";
    /**
     * LinkedHashMap keeps first-insertion order; putting an existing key replaces its value but
     * keeps its original position.
     */
    private Map<String, FileParam> files = new LinkedHashMap();
    private Map<String, String> params = new LinkedHashMap();
    private Map<String, StreamParam> streams = new LinkedHashMap();

    private static final class FileParam {
        File file = null;
        String fileName = null;
        String contentType = null;

        FileParam() {
        }
    }

    private static final class StreamParam {
        InputStream stream = null;
        String fileName = null;
        String contentType = null;

        StreamParam() {
        }
    }

    /**
     * A null value is logged and dropped, and a null or empty key is dropped silently, so put("a",
     * null) and put("", "x") both leave params unchanged.
     */
    public final void put(String key, String value) {
        if (value == null) {
            LogUtils.warn("RequestParams", "\u4e0d\u80fd\u5411\u63a5\u53e3\u4f20\u9012null");
        }
        if (!TextUtils.isEmpty(key) && value != null) {
            this.params.put(key, value);
        }
    }

    /**
     * Removes the name from all three maps, so callers need not know which kind of parameter it
     * was.
     */
    public final void remove(String key) {
        this.params.remove(key);
        this.streams.remove(key);
        this.files.remove(key);
    }

    public final String getCharset() {
        return this.charset;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(28);
        for (Entry<String, String> entry : this.params.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(entry.getKey());
            result.append('=');
            result.append(entry.getValue());
        }
        for (Entry<String, StreamParam> entry : this.streams.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(entry.getKey());
            result.append('=');
            result.append("STREAM");
            if (!TextUtils.isEmpty(entry.getValue().fileName)) {
                result.append("_NAME_" + entry.getValue().fileName);
            }
        }
        for (Entry<String, FileParam> entry : this.files.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(entry.getKey());
            result.append('=');
            result.append("FILE_NAME_" + entry.getValue().file.getName());
        }
        return result.toString();
    }

    /**
     * In the multipart case parts are added as strings, then streams, then files; the listener is
     * passed only to the multipart entity.
     */
    final bar buildEntity(RequestListener listener) throws IOException {
        if (this.streams.isEmpty() && this.files.isEmpty()) {
            return buildFormEntity();
        }
        MultipartEntity entity = new MultipartEntity(listener);
        for (Entry<String, String> entry : this.params.entrySet()) {
            entity.addParam(entry.getKey(), entry.getValue());
        }
        for (Entry<String, StreamParam> entry : this.streams.entrySet()) {
            StreamParam param = entry.getValue();
            // Stream slots holding no stream are skipped, while file slots are added without a
            // null check.
            if (param.stream != null) {
                entity.addStream(entry.getKey(), param.fileName, param.stream, param.contentType);
            }
        }
        for (Entry<String, FileParam> entry : this.files.entrySet()) {
            FileParam fileParam = entry.getValue();
            entity.addFile(entry.getKey(), fileParam.file, fileParam.fileName, fileParam.contentType);
        }
        return entity;
    }

    /**
     * Any Throwable yields an empty string, and every '+' in the bdx.a output becomes "%20".
     */
    public final String encode() {
        String content = "";
        try {
            return bdx.a(toNameValuePairs(), this.charset).replace("+", "%20");
        } catch (Throwable e) {
            LogUtils.warn("RequestParams", "URLEncodedUtils failed");
            return content;
        }
    }

    /**
     * Returns null if the charset is unsupported, and buildEntity passes that null on to its
     * caller.
     */
    private bar buildFormEntity() {
        try {
            return new bcy(toNameValuePairs(), this.charset);
        } catch (UnsupportedEncodingException error) {
            LogUtils.debug("RequestParams", "createFormEntity failed", error);
            return null;
        }
    }

    /**
     * Converts only the string pairs, so streams and files never reach encode or the form entity.
     */
    private List<bls> toNameValuePairs() {
        List<bls> nameValuePairs = new LinkedList();
        for (Entry<String, String> entry : this.params.entrySet()) {
            nameValuePairs.add(new bls(entry.getKey(), entry.getValue()));
        }
        return nameValuePairs;
    }
}
