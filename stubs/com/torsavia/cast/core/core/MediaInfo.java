// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// MediaInfo: what is sent to a receiver (media URL, MIME type, subtitle); title, description and
// icon are taken but not kept, as the stand-in receiver shows nothing.
package com.torsavia.cast.core.core;

public class MediaInfo {
    private final String url;
    private final String mimeType;
    private final SubtitleInfo subtitleInfo;

    public MediaInfo(String url, String mimeType, String title, String description, String iconUrl,
                     SubtitleInfo subtitleInfo) {
        this.url = url;
        this.mimeType = mimeType;
        this.subtitleInfo = subtitleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }
}
