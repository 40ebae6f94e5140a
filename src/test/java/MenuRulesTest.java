/*
 * Checks the game menu opened with MenuTest.open. Empty or missing item slots and items with no
 * menu use change nothing. Purchase quantity is capped by money and at 99, and a dead role cannot
 * be chosen. Saving is refused while saveState is set, and a save made during an errand continues
 * in town.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuRulesTest {
	@Test
	public void anEmptySlotDoesNothing() throws Exception {
		MenuTest.open(1);
		Enemy r = MenuTest.leader();
		r.stats[3] = 50;
		// A slot with a zero count must not heal, and a null item list must not throw.
		GameState.items = new short[][] { { 1, 0 } };
		TestHost.press(KeyMapper.fire);
		assertEquals(50, r.stats[3]);
		GameState.items = null;
		TestHost.press(KeyMapper.fire);
		assertEquals(50, r.stats[3]);
	}

	@Test
	public void itemsWithNoUseInTheMenuAreNotSpent() throws Exception {
		MenuTest.open(1);
		MenuTest.keys(KeyMapper.down, 2); // grenade, for enemies
		TestHost.press(KeyMapper.fire);
		assertEquals(2, GameState.countItem(16));
		TestHost.press(KeyMapper.down); // revive item, counted only at a defeat
		TestHost.press(KeyMapper.fire);
		assertEquals(1, GameState.countItem(21));
	}

	@Test
	public void aVisitAndANewStoneRaiseTheCompletionFigures() throws Exception {
		MainCanvas c = TestHost.newGame();
		int visited = GameState.visitedPercent(), stones = GameState.crystalOwnedPercent();
		c.stage.enterScene(2, 1);
		assertTrue(GameState.visitedPercent() > visited);
		GameState.addCrystal(9);
		assertTrue(GameState.crystalOwnedPercent() > stones);
	}

	@Test
	public void quantityStopsAtMoneyAndAt99() throws Exception {
		GameMenuScreen m = MenuTest.open(4);
		MenuTest.keys(KeyMapper.fire, 2);
		GameState.money = 50; // price 20: two are affordable
		MenuTest.keys(KeyMapper.right, 3);
		assertEquals(2, m.quantity);
		GameState.money = 100000;
		// From 98, two presses of right stop at 99.
		m.quantity = 98;
		MenuTest.keys(KeyMapper.right, 2);
		assertEquals(99, m.quantity);
	}

	@Test
	public void aDeadRoleCannotBePicked() throws Exception {
		GameMenuScreen m = MenuTest.open(0);
		TestHost.press(KeyMapper.fire);
		assertEquals(3, m.screenId);
		// At 0 HP fire stays on screen 3; with 1 HP the same key moves to screen 2.
		MenuTest.leader().stats[3] = 0;
		TestHost.press(KeyMapper.fire);
		assertEquals(3, m.screenId);
		MenuTest.leader().stats[3] = 1;
		TestHost.press(KeyMapper.fire);
		assertEquals(2, m.screenId);
	}

	@Test
	public void saveIsRefusedWhileSaveStateIsSet() throws Exception {
		GameMenuScreen m = MenuTest.open(-1);
		GameState.saveState = 1;
		try {
			TestHost.press(KeyMapper.fire);
			assertFalse(m.saveShown);
			// record is expected to throw RecordStoreNotFoundException because nothing was saved.
			// Reaching fail means a record was written.
			MenuTest.record();
			fail();
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		} finally {
			GameState.saveState = 0;
		}
	}

	@Test
	public void aSaveDuringAnErrandContinuesInTown() throws Exception {
		MainCanvas c = TestHost.newGame();
		try {
			c.stage.enterScene(2, 1);
			// Set before the save, so continuing restores town scene 9 and clears errandActive.
			GameState.errandActive = 1;
			GameState.saveGame();
			c.stage.startScreen();
			TestHost.press(KeyMapper.down);
			TestHost.press(KeyMapper.fire);
			assertEquals("town", GameState.sceneName);
			assertEquals(9, GameState.currentScene);
			assertEquals(0, GameState.errandActive);
			// (95,120) is clear of walls: the leader walks up from there
			TestHost.hold(KeyMapper.up, 2);
			assertTrue(MenuTest.leader().y < 120);
		} finally {
			MenuTest.wipe(c);
		}
	}
}
