package unnamed;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns what the user typed into a url to load.
 */
public class UrlUtils {

    public static final String URL_SUFFIX = ".com";

    private static final String SEARCH_URL = "https://www.google.com/search?q=";

    /**
     * Text with a scheme is kept, "www..." and other host-like text get https://. Any other text
     * becomes a web search when search is true, else the fallback is returned.
     */
    public static String fixUrl(String input, boolean search, String fallback) {
        if (input == null) {
            return fallback;
        }
        String text = input.trim();
        if (text.matches("(?i)^[a-z][a-z0-9+.-]*://.*") || text.toLowerCase().startsWith("about:")) {
            return text;
        }
        if (text.toLowerCase().startsWith("www.")
                || (!text.contains(" ") && Patterns.WEB_URL.matcher(text).matches())) {
            return "https://" + text;
        }
        if (!search) {
            return fallback;
        }
        try {
            return SEARCH_URL + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return SEARCH_URL + text;
        }
    }
}
