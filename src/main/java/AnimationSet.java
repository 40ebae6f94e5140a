import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and sequences of one binary .ani file, big-endian: short id; byte n, n x {byte len,
 * name}; short n, n x {byte image, short sx, sy, w, h, dx, dy, bx, by, bw, bh}; byte n, n x
 * {byte len, len x short frame}.
 * Images are resolved at first draw from basePath + name, so setBasePath may follow load.
 */
public final class AnimationSet {
	public short animId;
	public boolean mirrored;
	//每个序列的帧数
	public int[] frameCounts = new int[0];
	//帧序列（帧表索引）
	public short[][] sequences = new short[0][];
	//帧表：{image, sx, sy, w, h, dx, dy, bx, by, bw, bh}
	private short[][] frames = new short[0][];
	private String[] names = new String[0];
	private Image[] images;
	private String basePath = "";

	public AnimationSet() {
	}

	public AnimationSet(String aniPath) {
		this();
		load(aniPath);
	}

	/** A missing or truncated file leaves an empty set. */
	public final void load(String aniPath) {
		frameCounts = new int[0];
		sequences = new short[0][];
		frames = new short[0][];
		names = new String[0];
		images = null;
		PngStream in = new PngStream(aniPath);
		if (in.data == null) {
			return;
		}
		try {
			short id = in.readShort();
			String[] n = new String[in.readByte() & 0xff];
			for (int i = 0; i < n.length; i++) {
				byte[] b = new byte[in.readByte() & 0xff];
				for (int j = 0; j < b.length; j++) {
					b[j] = in.readByte();
				}
				n[i] = new String(b);
			}
			short[][] f = new short[in.readShort() & 0xffff][11];
			for (int i = 0; i < f.length; i++) {
				f[i][0] = (short) (in.readByte() & 0xff);
				for (int j = 1; j < 11; j++) {
					f[i][j] = in.readShort();
				}
			}
			short[][] s = new short[in.readByte() & 0xff][];
			int[] c = new int[s.length];
			for (int i = 0; i < s.length; i++) {
				s[i] = new short[c[i] = in.readByte() & 0xff];
				for (int j = 0; j < c[i]; j++) {
					s[i][j] = in.readShort();
				}
			}
			animId = id;
			names = n;
			frames = f;
			sequences = s;
			frameCounts = c;
		} catch (Exception e) {
			System.out.println("ani error: " + aniPath);
		}
		in.reset();
	}

	public final void setBasePath(String dir) {
		basePath = dir == null ? "" : dir;
		images = null;
	}

	public final void print() {
		System.out.println("ani " + animId + ": " + sequences.length + " sequences");
		for (int i = 0; i < sequences.length; i++) {
			StringBuffer sb = new StringBuffer("  " + i + ":");
			for (int j = 0; j < sequences[i].length; j++) {
				sb.append(' ').append(sequences[i][j]);
			}
			System.out.println(sb.toString());
		}
	}

	// The frame table row, or null when seq/frame is out of range.
	private short[] frame(int seq, int fr) {
		if (seq < 0 || seq >= sequences.length || fr < 0 || fr >= sequences[seq].length) {
			return null;
		}
		int i = sequences[seq][fr];
		return i >= 0 && i < frames.length ? frames[i] : null;
	}

	public final void drawFrame(Graphics g, int seq, int fr, int x, int y) {
		short[] f = frame(seq, fr);
		if (f == null || g == null) {
			return;
		}
		if (images == null) {
			images = new Image[names.length];
			String dir = basePath.length() > 0 && !basePath.endsWith("/") ? basePath + "/" : basePath;
			for (int i = 0; i < names.length; i++) {
				try {
					images[i] = CollisionUtil.loadImage(names[i].startsWith("/") ? names[i] : dir + names[i]);
				} catch (Exception e) {
				}
			}
		}
		Image img = f[0] < images.length ? images[f[0]] : null;
		if (img == null || f[1] < 0 || f[2] < 0 || f[3] <= 0 || f[4] <= 0
				|| f[1] + f[3] > img.getWidth() || f[2] + f[4] > img.getHeight()) {
			return;
		}
		// 2 = Sprite.TRANS_MIRROR, 0 = TRANS_NONE (javax.microedition.lcdui.game.Sprite)
		g.drawRegion(img, f[1], f[2], f[3], f[4], mirrored ? 2 : 0,
				mirrored ? x - f[5] - f[3] : x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws like drawFrame; returns the next frame index, or -1 after the last. */
	public final int drawSelection(Graphics g, int seq, int fr, int x, int y) {
		drawFrame(g, seq, fr, x, y);
		return frame(seq, fr + 1) != null ? fr + 1 : -1;
	}

	/** The frame box {x, y, w, h} relative to the anchor, or null. The last three ints are unused. */
	public final short[] getFrameData(int seq, int fr, int a, int b, int c) {
		short[] f = frame(seq, fr);
		if (f == null) {
			return null;
		}
		return new short[] { mirrored ? (short) (-f[7] - f[9]) : f[7], f[8], f[9], f[10] };
	}
}
