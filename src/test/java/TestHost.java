import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test support: MicroEmulator's device in this JVM, set up as Headless does, and the game behind
 * the splash (trialState 1, stringTable of empty strings, as after a splash run without the
 * genuine bundle). The tests drive the loop one step at a time.
 */
public final class TestHost {
	private static MainCanvas canvas;

	public static synchronized MainCanvas start() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		System.setProperty("java.awt.headless", "true");
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(new Headless());
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		GameMIDlet midlet = new GameMIDlet();
		GameMIDlet.instance = midlet;
		set("trialState", new Integer(1));
		String[] table = new String[20];
		Arrays.fill(table, "");
		set("stringTable", table);
		set("midlet", midlet);
		midlet.startGame();
		canvas = MainCanvas.screen;
		while (canvas.tick == 0) {
			Thread.sleep(10);
		}
		canvas.running = false;
		Thread.sleep(200);
		return canvas;
	}

	private static void set(String name, Object value) throws Exception {
		Field f = BattleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Presses and releases a key, one loop step each. */
	public static void press(int key) {
		canvas.keyPressed(key);
		canvas.step();
		canvas.keyReleased(key);
		canvas.step();
	}

	/** Holds a key for n loop steps. */
	public static void hold(int key, int n) {
		canvas.keyPressed(key);
		for (int i = 0; i < n; i++) {
			canvas.step();
		}
		canvas.keyReleased(key);
		canvas.step();
	}

	/** Back to the title and a new game in the first scene. */
	public static MainCanvas newGame() throws Exception {
		start();
		canvas.stage.battle = null;
		canvas.stage.startScreen();
		canvas.step();
		press(KeyMapper.fire);
		return canvas;
	}
}
