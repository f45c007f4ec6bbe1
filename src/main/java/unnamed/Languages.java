package unnamed;

/**
 * The languages offered in the settings, in the same order as their locale codes.
 */
public class Languages {
    public static final String[] DISPLAY_NAMES = {"English", "Español", "Português", "Français", "Deutsch"};
    public static final String[] CODES = {"en", "es", "pt", "fr", "de"};
}
