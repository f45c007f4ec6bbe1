// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// SubtitleInfo: a subtitle track sent along with a MediaInfo (URL, MIME type, label, language).
package com.torsavia.cast.core.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;
    private final String label;
    private final String language;

    public SubtitleInfo(String url, String mimeType, String label, String language) {
        this.url = url;
        this.mimeType = mimeType;
        this.label = label;
        this.language = language;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }
}
