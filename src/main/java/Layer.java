/*
 * Keeps sprites in an array that is replaced on every change, and paints them sorted by y so
 * sprites lower on screen are drawn over those above.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list of sprites drawn in y order.
 */
public final class Layer {
	public Sprite[] sprites = new Sprite[0];

	public void add(Sprite s) {
		// Removing first keeps each sprite in the list only once and moves a re-added sprite to
		// the end.
		remove(s);
		Sprite[] larger = new Sprite[sprites.length + 1];
		System.arraycopy(sprites, 0, larger, 0, sprites.length);
		larger[sprites.length] = s;
		sprites = larger;
	}

	public void remove(Sprite s) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == s) {
				Sprite[] smaller = new Sprite[sprites.length - 1];
				System.arraycopy(sprites, 0, smaller, 0, i);
				System.arraycopy(sprites, i + 1, smaller, i, smaller.length - i);
				sprites = smaller;
				return;
			}
		}
	}

	public void paint(Graphics g) {
		// 按y坐标插入排序后绘制
		for (int i = 1; i < sprites.length; i++) {
			Sprite s = sprites[i];
			int j = i - 1;
			for (; j >= 0 && sprites[j].y > s.y; j--) {
				sprites[j + 1] = sprites[j];
			}
			sprites[j + 1] = s;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].paint(g);
		}
	}
}
