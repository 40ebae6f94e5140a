import javax.microedition.lcdui.Graphics;

/**
 * Base of every map sprite. x, y is the bottom-centre point in map coordinates.
 */
public class Sprite {
	public short x;
	public short y;
	public short width;
	public short height;
	public short hitWidth;
	public short hitHeight;
	public boolean visible = true;
	public byte id;
	//1 characters, 2 and 3 blockers, 5 lever
	public byte type;
	public boolean active;

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public Rect getHitBox() {
		return new Rect(x - hitWidth / 2, y - hitHeight, hitWidth, hitHeight);
	}

	//阻挡物画成灰色方块
	public void paint(Graphics g) {
		if (visible) {
			g.setColor(0x808080);
			g.fillRect(x - hitWidth / 2, y - hitHeight, hitWidth, hitHeight);
		}
	}
}
