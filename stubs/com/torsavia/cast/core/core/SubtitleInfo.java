// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// SubtitleInfo: a subtitle track sent along with a MediaInfo (URL and MIME type; label and
// language are taken but not kept).
package com.torsavia.cast.core.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;

    public SubtitleInfo(String url, String mimeType, String label, String language) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }
}
