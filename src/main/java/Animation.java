import javax.microedition.lcdui.Graphics;

/**
 * Plays one AnimationSet: the current sequence and frame, drawn at an anchor point (the feet).
 */
public class Animation {
	public AnimationSet animations;
	//当前序列的帧数，至少为1（调用者用它取模）
	public int frameCount = 1;
	protected int seq;
	protected int frame;

	public Animation(AnimationSet set) {
		this.animations = set;
	}

	/** Selects a sequence, restarts at frame 0 and sets frameCount (1 when absent or empty). */
	public final void setAnimation(int n) {
		seq = n;
		frame = 0;
		frameCount = animations != null && n >= 0 && n < animations.frameCounts.length ? animations.frameCounts[n] : 0;
		if (frameCount < 1) {
			frameCount = 1;
		}
	}

	public final void setFrame(int n) {
		frame = n;
	}

	public void draw(Graphics g, int x, int y) {
		if (animations != null) {
			animations.drawFrame(g, seq, frame, x, y);
		}
	}
}
