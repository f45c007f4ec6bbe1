package unnamed;

/**
 * A screen part that may consume the back press. Returns true when it did.
 */
public interface BackPressHandler {
    boolean onBackPressed();
}
