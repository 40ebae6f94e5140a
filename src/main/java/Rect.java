/** Axis-aligned box in map pixels; a zero-size box marks a point. */
public class Rect {
	public short x, y, width, height;

	public Rect() {
	}

	public Rect(int x, int y, int w, int h) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) w;
		this.height = (short) h;
	}
}
