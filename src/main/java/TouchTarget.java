/**
 * A touch button: type 2 back, 3 main menu.
 */
public final class TouchTarget {
	public int x, y, width, height;
	public int type;

	public TouchTarget(int x, int y, int width, int height, int type) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.type = type;
	}
}
