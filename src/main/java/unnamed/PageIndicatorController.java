/*
 * Thin front for AnimationHandler that forwards scroll progress and stop requests.
 */
package unnamed;

public class PageIndicatorController {

private AnimationHandler animator;

public PageIndicatorController(com.rd.draw.data.a indicatorConfig, AnimationFactory.ValueUpdateListener listener) {
        animator = new AnimationHandler(indicatorConfig, listener);
        }

/**
 * Ends the running animation first; endInteractive then restarts the configured one from progress
 * 0, outside scrolling.
 */
public void reset() {
        if (animator != null) {
        animator.stop();
        animator.endInteractive();
        }
        }

public void setProgress(float progress) {
        if (animator != null) {
        animator.onScroll(progress);
        }
        }

public void stop() {
        if (animator != null) {
        animator.stop();
        }
        }
        }
