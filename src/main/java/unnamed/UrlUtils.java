package unnamed;

import android.util.Patterns;

/**
 * Turns what the user typed into a url to load.
 */
public class UrlUtils {

    public static final String URL_SUFFIX = ".com";

    /**
     * Text with a scheme and "www..." text are kept, other host-like text gets https://. Any other
     * text is kept when search is true (the caller searches for it), else the fallback is returned.
     */
    public static String fixUrl(String input, boolean search, String fallback) {
        String text = input.trim();
        if (text.matches("(?i)^[a-z][a-z0-9+.-]*://.*") || text.toLowerCase().startsWith("about:")
                || text.toLowerCase().startsWith("www.")) {
            return text;
        }
        if (!text.contains(" ") && Patterns.WEB_URL.matcher(text).matches()) {
            return "https://" + text;
        }
        return search ? text : fallback;
    }
}
