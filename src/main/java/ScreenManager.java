/**
 * Tracks the screen shown (0 battle, 1 field, 2 errand list, 3 errand sub-list) and its touch
 * buttons.
 */
public final class ScreenManager {
	public static int screen = 1;

	public static void setScreen(int id) {
		screen = id;
	}

	//菜单打开时左下角回主菜单，右下角返回
	public static TouchTarget findTarget(int x, int y) {
		if (screen != 1) {
			return null;
		}
		int h = GameState.screenHeight;
		int w = GameState.screenWidth;
		TouchTarget[] targets = { new TouchTarget(0, h - 24, 48, 24, 3), new TouchTarget(w - 48, h - 24, 48, 24, 2) };
		for (int i = 0; i < targets.length; i++) {
			TouchTarget t = targets[i];
			if (x >= t.x && x < t.x + t.width && y >= t.y && y < t.y + t.height) {
				return t;
			}
		}
		return null;
	}
}
