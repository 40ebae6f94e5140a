/**
 * The wall rectangles of the current map.
 */
public final class Walls {
	public static Rect[] walls;

	public static boolean hits(Rect area) {
		for (int i = 0; area != null && walls != null && i < walls.length; i++) {
			if (CollisionUtil.intersects(walls[i], area)) {
				return true;
			}
		}
		return false;
	}
}
