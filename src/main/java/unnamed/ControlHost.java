package unnamed;

/**
 * A page hosted by ControlActivity that rebuilds itself when the activity asks (e.g. after the
 * language changed).
 */
public interface ControlHost {
    void onRefresh();
}
