import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource text and image loading, the key=value / section text format, and small array helpers.
 * Every parser accepts null text and returns 0 or null for a missing key or section.
 */
public final class CollisionUtil {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// ---- resources ----

	/** Whole resource as UTF-8 without a BOM; null if missing. */
	public static String readText(String path) {
		try {
			InputStream in = BattleCanvas.openResource(CollisionUtil.class, path);
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			in.close();
			String s = new String(out.toByteArray(), "UTF-8");
			return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
		} catch (Throwable e) {
			return null;
		}
	}

	/** ".png" through Image.createImage, anything else as a ".ps" PngStream; null on failure. */
	public static Image loadImage(String path) {
		if (path == null) return null;
		try {
			if (path.toLowerCase().endsWith(".png")) {
				InputStream in = BattleCanvas.openResource(CollisionUtil.class, path);
				if (in == null) return null;
				Image img = Image.createImage(in);
				in.close();
				return img;
			}
			PngStream p = new PngStream(path);
			if (p.data == null) return null;
			return p.toImage();
		} catch (Throwable e) {
			return null;
		}
	}

	/** A bare name becomes dir + name + ".ps". */
	public static Image loadImageInDir(String name, String dir) {
		return loadImage(dir + name + ".ps");
	}

	// ---- text format ----

	/** Trimmed lines without '\r', blank lines and '#' comments. */
	private static String[] lines(String text) {
		Vector v = new Vector();
		int p = 0, n = text.length();
		while (p < n) {
			int q = text.indexOf('\n', p);
			if (q < 0) q = n;
			String s = text.substring(p, q).trim();
			if (s.length() > 0 && s.charAt(0) != '#') v.addElement(s);
			p = q + 1;
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static String[] split(String s) {
		Vector v = new Vector();
		if (s.length() > 0) {
			int p = 0;
			while (true) {
				int q = s.indexOf(',', p);
				if (q < 0) break;
				v.addElement(s.substring(p, q).trim());
				p = q + 1;
			}
			v.addElement(s.substring(p).trim());
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** Decimal with optional '-'; bad or empty gives 0. */
	private static int num(String s) {
		if (s == null) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static byte[] toBytes(String[] a) {
		if (a == null) return null;
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) r[i] = (byte) num(a[i]);
		return r;
	}

	private static short[] toShorts(String[] a) {
		if (a == null) return null;
		short[] r = new short[a.length];
		for (int i = 0; i < a.length; i++) r[i] = (short) num(a[i]);
		return r;
	}

	private static int[] toInts(String[] a) {
		if (a == null) return null;
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++) r[i] = num(a[i]);
		return r;
	}

	/** Value of the first line whose name (text before the first '=') equals key; null if none. */
	public static String getString(String text, String key) {
		if (text == null || key == null) return null;
		String[] l = lines(text);
		for (int i = 0; i < l.length; i++) {
			int e = l[i].indexOf('=');
			if (e >= 0 && l[i].substring(0, e).trim().equals(key)) return l[i].substring(e + 1).trim();
		}
		return null;
	}

	public static byte getByte(String text, String key) {
		return (byte) num(getString(text, key));
	}

	public static short parseShortField(String text, String key) {
		return (short) num(getString(text, key));
	}

	public static int parseInt(String text, String key) {
		return num(getString(text, key));
	}

	/** The value split at ','; null if the key is missing. */
	public static String[] getStringList(String text, String key) {
		String v = getString(text, key);
		return v == null ? null : split(v);
	}

	public static byte[] parseByteArray(String text, String key) {
		return toBytes(getStringList(text, key));
	}

	public static short[] parseShortArray(String text, String key) {
		return toShorts(getStringList(text, key));
	}

	/** Lines between the first line equal to start and the next line equal to end; null if no start. */
	public static String extractSection(String text, String start, String end) {
		if (text == null) return null;
		String[] l = lines(text);
		int i = 0;
		while (i < l.length && !l[i].equals(start)) i++;
		if (i == l.length) return null;
		StringBuffer sb = new StringBuffer();
		for (i++; i < l.length && !l[i].equals(end); i++) sb.append(l[i]).append('\n');
		return sb.toString();
	}

	/** Section rows with the label up to the first sep dropped; null if the section is missing. */
	public static String[] parseStrings(String text, String start, String end, String sep) {
		String sec = extractSection(text, start, end);
		if (sec == null) return null;
		String[] l = lines(sec);
		for (int i = 0; i < l.length; i++) {
			int e = sep == null || sep.length() == 0 ? -1 : l[i].indexOf(sep);
			if (e >= 0) l[i] = l[i].substring(e + sep.length()).trim();
		}
		return l;
	}

	public static byte[] parseBytes(String text, String start, String end, String sep) {
		return toBytes(parseStrings(text, start, end, sep));
	}

	public static short[] parseShortMulti(String text, String start, String end, String sep) {
		return toShorts(parseStrings(text, start, end, sep));
	}

	public static int[] parseInts(String text, String start, String end, String sep) {
		return toInts(parseStrings(text, start, end, sep));
	}

	/** Section rows split at ','; rows may be ragged. */
	public static String[][] parseStringTable(String text, String start, String end, String sep) {
		String[] rows = parseStrings(text, start, end, sep);
		if (rows == null) return null;
		String[][] r = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) r[i] = split(rows[i]);
		return r;
	}

	public static byte[][] parseByteArray2D(String text, String start, String end, String sep) {
		String[][] t = parseStringTable(text, start, end, sep);
		if (t == null) return null;
		byte[][] r = new byte[t.length][];
		for (int i = 0; i < t.length; i++) r[i] = toBytes(t[i]);
		return r;
	}

	public static short[][] parseShortTable(String text, String start, String end, String sep) {
		String[][] t = parseStringTable(text, start, end, sep);
		if (t == null) return null;
		short[][] r = new short[t.length][];
		for (int i = 0; i < t.length; i++) r[i] = toShorts(t[i]);
		return r;
	}

	// ---- drawing ----

	/** Draws value (negatives as 0) with digit d taken from region (d*w, 0, w, h) of digits. */
	public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int w, int h, int anchor) {
		if (digits == null) return;
		String s = String.valueOf(value < 0 ? 0 : value);
		int total = s.length() * w;
		if ((anchor & Graphics.RIGHT) != 0) x -= total;
		for (int i = 0; i < s.length(); i++)
			g.drawRegion(digits, (s.charAt(i) - '0') * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Greedy per-character wrap to maxWidth in font; '\n' forces a break; null gives no lines. */
	public static String[] wrapText(String text, int maxWidth) {
		Vector v = new Vector();
		if (text != null) {
			int start = 0, n = text.length();
			for (int i = 0; i < n; i++) {
				if (text.charAt(i) == '\n') {
					v.addElement(text.substring(start, i));
					start = i + 1;
				} else if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
					v.addElement(text.substring(start, i));
					start = i;
				}
			}
			if (start < n) v.addElement(text.substring(start));
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	// ---- geometry and arrays ----

	/** Strict overlap; false if either is null. */
	public static boolean intersects(Rect a, Rect b) {
		return a != null && b != null && a.x < b.x + b.width && b.x < a.x + a.width
				&& a.y < b.y + b.height && b.y < a.y + a.height;
	}

	public static byte[] appendByte(byte[] a, int v) {
		int n = a == null ? 0 : a.length;
		byte[] r = new byte[n + 1];
		if (n > 0) System.arraycopy(a, 0, r, 0, n);
		r[n] = (byte) v;
		return r;
	}

	public static short[] appendShort(short[] a, int v) {
		int n = a == null ? 0 : a.length;
		short[] r = new short[n + 1];
		if (n > 0) System.arraycopy(a, 0, r, 0, n);
		r[n] = (short) v;
		return r;
	}

	public static boolean containsByte(byte[] a, int v) {
		if (a != null) for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
		return false;
	}

	public static boolean containsShort(short[] a, int v) {
		if (a != null) for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
		return false;
	}

	/** Copy without element i; null when it becomes empty; unchanged if i is out of range. */
	public static byte[] removeByteAt(byte[] a, int i) {
		if (a == null || i < 0 || i >= a.length) return a;
		if (a.length == 1) return null;
		byte[] r = new byte[a.length - 1];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	public static short[] removeShortAt(short[] a, int i) {
		if (a == null || i < 0 || i >= a.length) return a;
		if (a.length == 1) return null;
		short[] r = new short[a.length - 1];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	public static short[][] removeRow(short[][] a, int i) {
		if (a == null || i < 0 || i >= a.length) return a;
		if (a.length == 1) return null;
		short[][] r = new short[a.length - 1][];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	/** "a,b,c" for debug output. */
	public static String joinValues(byte[] a) {
		if (a == null) return "null";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]);
		return sb.toString();
	}
}
