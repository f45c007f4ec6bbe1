/*
 * Mutable pair of integer x and y coordinates, usable as an AnimationValue.
 */
package unnamed;

public class PointValue implements AnimationValue {
	private int x;
	private int y;

	public PointValue() {
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
