/*
 * Checks the state a new game starts with, and several rules kept by the game's shared code: key
 * settings reloaded from config, refused scenes, key presses latched between loop steps, item
 * stack limits, and screen sizes snapped to fixed layouts. Each test builds on the shared canvas
 * from TestHost.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class NewGameTest {
	@Test
	public void titleStartsANewGameInTheFirstScene() throws Exception {
		MainCanvas c = TestHost.newGame();
		// Phase 2 is the running field after the title's new game entry is fired.
		assertEquals(2, c.stage.phase);
		assertEquals("town", GameState.sceneName);
		// town event 1: role 2 joins
		assertEquals(2, GameState.party.length);
		assertEquals(500, GameState.money);
		assertEquals(3, GameState.countItem(1));
		assertEquals(3, GameState.crystals.length);
		assertTrue(c.stage.spriteLayer.sprites.length > 1);
		assertNotNull(GameState.currentTip);
	}

	@Test
	public void configSceneKeysAndItemRules() throws Exception {
		MainCanvas c = TestHost.newGame();
		// a keyset.txt entry of 0 keeps the key already mapped
		KeyMapper.leftSoft = -66;
		// Reloading the config leaves leftSoft as set, while entries that are not 0 overwrite
		// their keys, as up becomes -1.
		GameState.loadConfig();
		assertEquals(-66, KeyMapper.leftSoft);
		assertEquals(-1, KeyMapper.up);
		// The standard left soft key is restored so later tests press the key the game expects.
		KeyMapper.leftSoft = -6;
		// a scene with no map name is refused
		assertFalse(GameState.loadScene(99));
		// a key pressed and released between two loop calls is still reported once
		c.keyPressed(KeyMapper.up);
		c.keyReleased(KeyMapper.up);
		// Up is reported as bit 1, and the second call returns 0 because reading clears the latch.
		assertEquals(1 << 1, c.consumePressedKeys());
		assertEquals(0, c.consumePressedKeys());
		// stacks stop at 99, rows that reach 0 are dropped
		GameState.addItem(2, 150);
		assertEquals(99, GameState.countItem(2));
		int rows = GameState.items.length;
		GameState.removeItem(2, 99);
		// Removing all 99 drops the row, so the items array shrinks by one.
		assertEquals(rows - 1, GameState.items.length);
		assertEquals(0, GameState.countItem(2));
	}

	@Test
	public void screenSizesSnapToTheLayouts() throws Exception {
		TestHost.start();
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle old = d.getDisplayRectangle();
		// Each row gives a requested width and height, then the expected layout size, so a 120 by
		// 140 display becomes 128 by 149.
		int[][] cases = { { 120, 140, 128, 149 }, { 170, 200, 176, 208 }, { 240, 300, 240, 320 } };
		try {
			for (int i = 0; i < cases.length; i++) {
				d.setDisplayRectangle(new Rectangle(0, 0, cases[i][0], cases[i][1]));
				GameScreen s = new GameScreen() {
				};
				assertEquals(cases[i][2], s.getWidth());
				assertEquals(cases[i][3], s.getHeight());
			}
		} finally {
			d.setDisplayRectangle(old);
			// GameState's stored size is reset from the shared canvas, so later tests see its
			// layout.
			GameState.screenWidth = (short) MainCanvas.screen.screenWidth;
			GameState.screenHeight = (short) MainCanvas.screen.screenHeight;
		}
	}
}
