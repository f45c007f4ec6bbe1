/*
 * Empty marker type taken by ValueUpdateListener.onValueUpdated and implemented by PointValue.
 */
package unnamed;

public interface AnimationValue {
}
