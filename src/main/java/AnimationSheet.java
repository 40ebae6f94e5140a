import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle effect player. With a set, setAnimation(n) shows frame 0 of sequence n; with an image
 * cut into w x h cells (row-major), it shows cell n, anchored HCENTER|BOTTOM.
 */
public final class AnimationSheet extends Animation {
	private Image image;
	private int cellW, cellH;

	public AnimationSheet(AnimationSet set) {
		super(set);
	}

	public AnimationSheet(Image img, int w, int h) {
		super(null);
		image = img;
		cellW = w;
		cellH = h;
	}

	public final void draw(Graphics g, int x, int y) {
		if (animations != null) {
			super.draw(g, x, y);
			return;
		}
		if (image == null || g == null || cellW <= 0 || cellH <= 0) {
			return;
		}
		int cols = image.getWidth() / cellW;
		if (seq < 0 || cols == 0 || seq >= cols * (image.getHeight() / cellH)) {
			return;
		}
		g.drawRegion(image, seq % cols * cellW, seq / cols * cellH, cellW, cellH, 0, x, y,
				Graphics.HCENTER | Graphics.BOTTOM);
	}
}
