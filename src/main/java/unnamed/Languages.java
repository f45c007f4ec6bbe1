package unnamed;

/**
 * The languages offered in the settings, in the same order as their locale codes: those whose
 * texts the app ships.
 */
public class Languages {
    public static final String[] DISPLAY_NAMES = {"English"};
    public static final String[] CODES = {"en"};
}
