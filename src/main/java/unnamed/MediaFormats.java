package unnamed;

import java.util.HashMap;

/**
 * Media formats by file extension.
 */
public class MediaFormats {
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[][] types = {
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mkv", "video/x-matroska"},
                {"webm", "video/webm"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
                {"mov", "video/quicktime"}, {"flv", "video/x-flv"}, {"wmv", "video/x-ms-wmv"},
                {"ts", "video/MP2T"}, {"m2ts", "video/MP2T"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"},
                {"m3u8", "application/vnd.apple.mpegurl"}, {"m3u", "application/vnd.apple.mpegurl"},
                {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/wav"},
                {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"flac", "audio/flac"},
                {"wma", "audio/x-ms-wma"}, {"amr", "audio/amr"}, {"mid", "audio/midi"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"srt", "application/x-subrip"}, {"vtt", "text/vtt"}};
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    /**
     * The lower-case extension, e.g. "mp4" or "m3u8"; "" when the path has none.
     */
    public static String getFormat(String path) {
        String ext = MediaUtils.getExtension(path);
        return ext == null ? "" : ext;
    }

    /**
     * The MIME type for the path's extension, or null when it is not a known media type.
     */
    public static String getMimeType(String path) {
        return MIME_TYPES.get(getFormat(path));
    }
}
