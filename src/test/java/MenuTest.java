/*
 * Drives the ring menu through simulated key presses and checks the game's shared static state
 * after each action. Each test starts with TestHost.newGame, which returns the shared canvas to
 * the title and begins a fresh game, so values such as 500 money and three potions hold at the
 * start. open picks a ring entry by counting moves from the first one. The save test deletes its
 * record stores afterwards, so the title's cursor and saves do not carry into other tests.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	/** New game, menu opened with the right soft key, ring moved n places (negative: left), fire. */
	static GameMenuScreen open(int n) throws Exception {
		MainCanvas c = TestHost.newGame();
		TestHost.press(KeyMapper.rightSoft);
		// Positive n moves right and negative n moves left; n of 0 takes zero left presses and
		// fires on the entry the ring opens on.
		keys(n > 0 ? KeyMapper.right : KeyMapper.left, Math.abs(n));
		TestHost.press(KeyMapper.fire);
		// After fire, the chosen entry's screen is held in stage.menu.
		return c.stage.menu;
	}

	static void keys(int key, int n) {
		for (int i = 0; i < n; i++) TestHost.press(key);
	}

	static Enemy leader() {
		return GameState.party[0];
	}

	static byte[] record() throws Exception {
		// The false argument does not create the store, so this throws when nothing has been
		// saved; the save is read as record 1.
		RecordStore rs = RecordStore.openRecordStore(GameState.saveStoreName, false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	/** Deletes the saves and puts the title cursor back on new game. */
	static void wipe(MainCanvas c) {
		String[] s = { GameState.saveStoreName, GameState.smsSaveStoreName };
		// Each delete is attempted on its own, and a failure is ignored, because either store may
		// not exist.
		for (int i = 0; i < 2; i++) try { RecordStore.deleteRecordStore(s[i]); } catch (Exception e) { }
		c.stage.startScreen();
		TestHost.press(KeyMapper.up);
	}

	@Test
	public void potionHealsTheLeaderAndIsUsedUp() throws Exception {
		open(1);
		// Lowering stats[3] below the maximum makes the heal visible.
		leader().stats[3] = 50;
		TestHost.press(KeyMapper.fire);
		assertEquals(leader().getMaxHp(), leader().stats[3]);
		// A new game holds three potions, so one use leaves two.
		assertEquals(2, GameState.countItem(1));
	}

	@Test
	public void leftSoftClosesTheRingBackToTheField() throws Exception {
		MainCanvas c = TestHost.newGame();
		// These values are kept to show that closing the ring changes neither money nor party.
		int money = GameState.money, members = GameState.party.length;
		TestHost.press(KeyMapper.rightSoft);
		assertEquals(3, c.stage.state);
		TestHost.press(KeyMapper.leftSoft);
		assertNull(c.stage.menu);
		assertEquals(members, GameState.party.length);
		assertEquals(money, GameState.money);
		// Walking left after the close shows that the field takes movement keys again.
		TestHost.hold(KeyMapper.left, 3);
		assertTrue(leader().x < 200);
	}

	@Test
	public void swordGoesOnAndOff() throws Exception {
		open(2);
		int before = leader().stats[17];
		keys(KeyMapper.fire, 3);
		assertEquals(0, GameState.bagSlots[0]);
		// Wearing the sword adds 10 to stats[17], and taking it off restores the old value.
		assertEquals(before + 10, leader().stats[17]);
		keys(KeyMapper.fire, 2); // the same piece again: off
		assertEquals(-1, GameState.bagSlots[0]);
		assertEquals(before, leader().stats[17]);
	}

	@Test
	public void buyThreePotionsThenSellOne() throws Exception {
		open(4);
		keys(KeyMapper.fire, 2); // buy, items
		// With two right presses and a fire, three potions are bought: 500 minus 440 is 60, or 20
		// each, and the count goes from 3 to 6.
		keys(KeyMapper.right, 2);
		TestHost.press(KeyMapper.fire);
		assertEquals(440, GameState.money);
		assertEquals(6, GameState.countItem(1));
		keys(KeyMapper.rightSoft, 2);
		TestHost.press(KeyMapper.right); // sell
		keys(KeyMapper.fire, 3);
		// Selling one potion returns 10, half the buying price, so 440 becomes 450.
		assertEquals(450, GameState.money);
		assertEquals(5, GameState.countItem(1));
	}

	@Test
	public void stonesOneAndTwoMakeStoneThree() throws Exception {
		open(3);
		keys(KeyMapper.fire, 2); // stone 1 with stone 2
		// The two stones are merged into one, so the three crystals of a new game become two.
		assertEquals(2, GameState.crystals.length);
		assertEquals(2, GameState.crystals[1][0]);
		assertEquals(-1, GameState.bagSlotIds[0]);
		assertEquals(0, leader().stats[16]); // their HP bonus is gone
	}

	@Test
	public void saveThenContinueFromTheTitle() throws Exception {
		MainCanvas c = TestHost.newGame();
		try {
			// Moving to scene 2 and setting values that differ from a new game means each restored
			// field proves the load.
			c.stage.enterScene(2, 2);
			leader().setPosition(300, 250);
			leader().setDirection(3);
			GameState.money = 321;
			GameState.addItem(2, 5);
			GameState.errandRewarded[0] = 1;
			GameState.acceptedIds = new byte[] { 2 };
			TestHost.press(KeyMapper.rightSoft);
			TestHost.press(KeyMapper.left);
			keys(KeyMapper.fire, 2); // settings, 储存进度
			assertTrue(c.stage.menu.saveShown);
			byte[] first = record();
			keys(KeyMapper.rightSoft, 2); // ring, then the title
			// Leaving for the title clears the party, so the checks below see only what was
			// loaded.
			assertNull(GameState.party);
			TestHost.press(KeyMapper.down);
			// With down, the title cursor moves from new game to continue.
			TestHost.press(KeyMapper.fire);
			assertEquals("field", GameState.sceneName);
			assertEquals(300, leader().x);
			assertEquals(250, leader().y);
			assertEquals(3, leader().direction);
			assertEquals(1, GameState.party.length);
			assertEquals(321, GameState.money);
			assertEquals(3, GameState.countItem(1));
			assertEquals(5, GameState.countItem(2));
			assertEquals(1, GameState.errandRewarded[0]);
			assertEquals(2, GameState.acceptedIds[0]);
			// readGame reads back what saveGame wrote
			GameState.saveGame();
			// Identical bytes show that saving the loaded state reproduces the first save.
			assertArrayEquals(first, record());
		} finally {
			// Without the wipe, the saved game would stay, and later title screens would behave
			// differently.
			wipe(c);
		}
	}

	@Test
	public void musicSwitchFlips() throws Exception {
		open(-1);
		boolean on = GameMIDlet.instance.musicOn;
		TestHost.press(KeyMapper.down);
		TestHost.press(KeyMapper.fire);
		assertEquals(!on, GameMIDlet.instance.musicOn);
		// A second fire flips the switch back, so the test leaves the music setting as it found
		// it.
		TestHost.press(KeyMapper.fire);
		assertEquals(on, GameMIDlet.instance.musicOn);
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		GameMenuScreen m = open(-1);
		keys(KeyMapper.down, 3);
		TestHost.press(KeyMapper.fire);
		assertEquals(2, m.settingsPage);
		assertEquals("\u65b9\u5411\u952e\uff1a\u79fb\u52a8", m.helpLines[0]);
		// The right soft key leaves the help page for the first settings page.
		TestHost.press(KeyMapper.rightSoft);
		assertEquals(0, m.settingsPage);
	}
}
