// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// MediaInfo: what is sent to a receiver (media URL, MIME type, title, description, icon, subtitle).
package com.torsavia.cast.core.core;

public class MediaInfo {
    private final String url;
    private final String mimeType;
    private final String title;
    private final String description;
    private final String iconUrl;
    private final SubtitleInfo subtitleInfo;

    public MediaInfo(String url, String mimeType, String title, String description, String iconUrl,
                     SubtitleInfo subtitleInfo) {
        this.url = url;
        this.mimeType = mimeType;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.subtitleInfo = subtitleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }
}
