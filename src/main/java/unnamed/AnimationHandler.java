/*
 * Turns the indicator configuration into a running animation. Each public entry point records
 * whether the change is interactive, then applyAnimation picks the animation kind from
 * indicatorConfig.v() and configures the matching cached instance from AnimationFactory. During a
 * scroll, onScroll sets started and the animation is moved to the given progress with setProgress;
 * endInteractive clears started and progress so the same animation plays on its own through
 * start(). The last configured animation is kept so stop() can end it. All kinds read their
 * positions, radius and duration from indicatorConfig at call time.
 */
package unnamed;

public class AnimationHandler {

    /**
     * True between onScroll and endInteractive; every start method checks it to choose setProgress
     * over start().
     */
    private boolean started;
    /**
     * Last scroll progress, passed to setProgress; endInteractive resets it to 0.
     */
    private float progress;
    private AnimationFactory factory;
    private com.rd.draw.data.a indicatorConfig;
    /**
     * Most recent animation configured by any start method. It is null until one runs, and while
     * it is null stop() does nothing. The NONE case leaves it unchanged.
     */
    private BaseAnimation animation;
    private AnimationFactory.ValueUpdateListener listener;

    public AnimationHandler(com.rd.draw.data.a indicatorConfig, AnimationFactory.ValueUpdateListener listener) {
        this.factory = new AnimationFactory(listener);
        this.listener = listener;
        this.indicatorConfig = indicatorConfig;
    }

    public void onScroll(float progress) {
        this.started = true;
        this.progress = progress;

        applyAnimation();
    }

    public void endInteractive() {
        this.started = false;
        this.progress = 0;

        applyAnimation();
    }

    public void stop() {
        if (animation != null) {
            animation.end();
        }
    }

    /**
     * Reads the type fresh on every call, so a type change in indicatorConfig takes effect at the
     * next scroll or end.
     */
    private void applyAnimation() {
        AnimationType type = indicatorConfig.v();
        switch (type) {
            case NONE:
                // With no animation the listener gets null, and the stored animation is left as it
                // was.
                listener.onValueUpdated(null);
                break;
            case COLOR:
                startColorAnimation();
                break;
            case SCALE:
                startScaleAnimation();
                break;
            case WORM:
                startWormAnimation();
                break;
            case FILL:
                startFillAnimation();
                break;
            case SLIDE:
                startSlideAnimation();
                break;
            case THIN_WORM:
                startThinWormAnimation();
                break;
            case DROP:
                startDropAnimation();
                break;
            case SWAP:
                startSwapAnimation();
                break;
            case SCALE_DOWN:
                startScaleDownAnimation();
                break;
        }
    }

    private void startColorAnimation() {
        // The pair passed to with() is k() first and l() second; the scale, fill and scale-down
        // animations use the same order.
        int selectedPosition = indicatorConfig.l();
        int selectingPosition = indicatorConfig.k();
        long duration = indicatorConfig.p();
        BaseAnimation animation = factory.getColorAnimation()
                .with(selectingPosition, selectedPosition)
                .duration(duration);
        // Interactive: jump to the scroll progress. Otherwise call start() on the configured
        // animation.
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        // Kept so stop() can end whichever animation ran last.
        this.animation = animation;
    }

    private void startScaleAnimation() {
        int selectedPosition = indicatorConfig.l();
        int selectingPosition = indicatorConfig.k();
        int radius = indicatorConfig.c();
        float scaleFactor = indicatorConfig.j();
        long duration = indicatorConfig.p();
        BaseAnimation animation = factory.getScaleAnimation()
                .with(selectingPosition, selectedPosition, radius, scaleFactor)
                .duration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    /**
     * Worm, slide, thin worm, drop and swap work on coordinates instead of positions. When
     * indicatorConfig.m() is true the pair is q() and r(); otherwise it is s() and q(). Each
     * position becomes a coordinate through AnimationUtils.getCoordinate.
     */
    private void startWormAnimation() {
        int selectedPosition;
        int selectingPosition;
        if (indicatorConfig.m()) {
            selectedPosition = indicatorConfig.q();
        } else {
            selectedPosition = indicatorConfig.s();
        }

        if (indicatorConfig.m()) {
            selectingPosition = indicatorConfig.r();
        } else {
            selectingPosition = indicatorConfig.q();
        }

        // The coordinate of selectedPosition goes first to with(), under the name
        // selectingCoordinate, and the coordinate of selectingPosition goes second.
        int selectingCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selectedPosition);
        int selectedCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selectingPosition);
        // selectedPosition 1 with selectingPosition 3 gives true; 3 with 1 gives false; equal
        // positions give false.
        boolean isRightSide = selectingPosition > selectedPosition;
        int radius = indicatorConfig.c();
        long duration = indicatorConfig.p();
        BaseAnimation animation = factory.getWormAnimation()
                .with(selectingCoordinate, selectedCoordinate, radius, isRightSide)
                .wormDuration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    private void startSlideAnimation() {
        // Same position choice and coordinate order as the worm animation, without a direction
        // flag.
        int selected = indicatorConfig.m() ? indicatorConfig.q() : indicatorConfig.s();
        int selecting = indicatorConfig.m() ? indicatorConfig.r() : indicatorConfig.q();

        int selectingCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selected);
        int selectedCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selecting);
        long duration = indicatorConfig.p();

        BaseAnimation animation = factory.getSlideAnimation()
                .with(selectingCoordinate, selectedCoordinate)
                .duration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    private void startFillAnimation() {
        int selectedPosition = indicatorConfig.l();
        int selectingPosition = indicatorConfig.k();
        int radius = indicatorConfig.c();
        int stroke = indicatorConfig.i();
        long duration = indicatorConfig.p();
        BaseAnimation animation = factory.getFillAnimation()
                .with(selectingPosition, selectedPosition, radius, stroke)
                .duration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    /**
     * Same inputs as the worm animation, including the direction flag, but built on the separate
     * thin-worm instance.
     */
    private void startThinWormAnimation() {
        int selected;
        int selecting;

        if (indicatorConfig.m()) {
            selected = indicatorConfig.q();
        } else {
            selected = indicatorConfig.s();
        }

        if (indicatorConfig.m()) {
            selecting = indicatorConfig.r();
        } else {
            selecting = indicatorConfig.q();
        }

        int selectingCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selected);
        int selectedCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selecting);
        boolean isRightSide = selecting > selected;
        int radius = indicatorConfig.c();
        long duration = indicatorConfig.p();

        BaseAnimation animation = factory.getThinWormAnimation()
                .with(selectingCoordinate, selectedCoordinate, radius, isRightSide)
                .wormDuration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    private void startDropAnimation() {
        int selected = indicatorConfig.m() ? indicatorConfig.q() : indicatorConfig.s();
        int selecting = indicatorConfig.m() ? indicatorConfig.r() : indicatorConfig.q();
        int selectingCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selected);
        int selectedCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selecting);
        int width = indicatorConfig.f();
        int height = indicatorConfig.e();
        // Unless the orientation is HORIZONTAL, the height replaces the width in the sizes below.
        if (indicatorConfig.u() != com.rd.draw.data.b.HORIZONTAL) {
            width = height;
        }
        int radius = indicatorConfig.c();
        long duration = indicatorConfig.p();
        // The two sizes are width plus three radii and width plus one radius. With width 20 and
        // radius 6 they are 38 and 26. Here dropDuration is set before with(), the reverse of the
        // other kinds.
        BaseAnimation animation = factory.getDropAnimation()
                .dropDuration(duration)
                .with(selectingCoordinate, selectedCoordinate, width + (radius * 3), width + radius, radius);

        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    /**
     * Swap uses the same coordinate pair as slide.
     */
    private void startSwapAnimation() {
        int selected = indicatorConfig.m() ? indicatorConfig.q() : indicatorConfig.s();
        int selecting = indicatorConfig.m() ? indicatorConfig.r() : indicatorConfig.q();

        int selectingCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selected);
        int selectedCoordinate = AnimationUtils.getCoordinate(indicatorConfig, selecting);
        long duration = indicatorConfig.p();

        BaseAnimation animation = factory.getSwapAnimation()
                .with(selectingCoordinate, selectedCoordinate)
                .duration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }

    /**
     * Same inputs as the scale animation, built on the scale-down instance.
     */
    private void startScaleDownAnimation() {
        int selected = indicatorConfig.l();
        int selecting = indicatorConfig.k();
        int radius = indicatorConfig.c();
        float scaleFactor = indicatorConfig.j();
        long duration = indicatorConfig.p();

        BaseAnimation animation = factory.getScaleDownAnimation()
                .with(selecting, selected, radius, scaleFactor)
                .duration(duration);
        if (started) {
            animation.setProgress(progress);
        } else {
            animation.start();
        }
        this.animation = animation;
    }
}
