import javax.microedition.lcdui.Canvas;

/** Maps raw device key codes to game actions; keyset.txt can override the codes. */
public final class KeyMapper {
	// Raw key codes, MicroEmulator defaults.
	public static int up = -1, down = -2, left = -3, right = -4, fire = -5, leftSoft = -6, rightSoft = -7;
	// Actions for back/cancel (right soft) and a second confirm (left soft); never 1/2/5/6/8, below 31.
	public static int backKey = 20, altFireKey = 21;

	/** Canvas action (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE), backKey, altFireKey, or 0 if unmapped. */
	public static int toAction(int keyCode) {
		// Raw codes first, so a code reassigned in keyset.txt wins over the digit keys.
		if (keyCode == up) return Canvas.UP;
		if (keyCode == down) return Canvas.DOWN;
		if (keyCode == left) return Canvas.LEFT;
		if (keyCode == right) return Canvas.RIGHT;
		if (keyCode == fire) return Canvas.FIRE;
		if (keyCode == rightSoft) return backKey;
		if (keyCode == leftSoft) return altFireKey;
		switch (keyCode) {
		case Canvas.KEY_NUM2: return Canvas.UP;
		case Canvas.KEY_NUM8: return Canvas.DOWN;
		case Canvas.KEY_NUM4: return Canvas.LEFT;
		case Canvas.KEY_NUM6: return Canvas.RIGHT;
		case Canvas.KEY_NUM5: return Canvas.FIRE;
		}
		return 0;
	}

	/** Bit index for GameScreen's key masks; 0 = unmapped. */
	public static int getKeyBit(int keyCode) {
		return toAction(keyCode);
	}
}
