/*
 * Drives the errand menu with TestHost key presses and checks the effects on GameState. Accepting
 * an errand moves the party to its map and swaps in the menu's enemies. The boss battle pays the
 * errand's prizes once. The right soft key steps back one menu level at a time. applyPrizes keeps
 * the bag sizes at their caps and money at zero or above.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ErrandTest {
	@Test
	public void acceptAnErrandAndLandOnItsMap() throws Exception {
		MainCanvas c = TestHost.newGame();
		// The left soft key opens the menu at level 1. Fire then goes to level 2 and on to the
		// prompt at level 4, and fire at the prompt accepts the errand.
		TestHost.press(KeyMapper.leftSoft);
		ErrandMenu m = c.stage.errandMenu;
		assertTrue(m.visible);
		assertEquals(1, m.menuLevel);
		TestHost.press(KeyMapper.fire);
		assertEquals(2, m.menuLevel);
		TestHost.press(KeyMapper.fire);
		assertEquals(4, m.menuLevel);
		TestHost.press(KeyMapper.fire);
		assertEquals("field", GameState.sceneName);
		assertEquals(1, GameState.currentErrand);
		assertEquals(1, GameState.acceptedIds[0]);
		assertFalse(m.visible);
		// While the errand is on, the field's enemy list is the very array the menu holds.
		assertSame(ErrandMenu.enemyList, GameState.sceneEnemies);
		// back to town, the quest menu opened and left, out to the field again
		TestHost.hold(KeyMapper.left, 20);
		assertEquals("town", GameState.sceneName);
		TestHost.press(KeyMapper.leftSoft);
		TestHost.press(KeyMapper.rightSoft);
		assertNull(c.stage.errandMenu);
		TestHost.hold(KeyMapper.right, 20);
		assertEquals("field", GameState.sceneName);
		c.stage.startEncounter();
		BattleCanvas b = BattleFlowTest.waitMenu(c.stage.battle);
		assertTrue(b.hasQuestReward);
		assertEquals(ErrandMenu.bossId, b.forcedEnemyIds[0]);
		// Every enemy is set to 1 HP so that each attack round can finish one off.
		for (int i = 0; i < b.enemyStats.length; i++) {
			b.enemyStats[i][0] = 1;
		}
		// Taken before the fight, so the sums below count only this battle and this errand.
		int money = GameState.money, stoneSlots = GameState.bagSlotIds.length;
		while (b.battlePhase == 1) {
			BattleFlowTest.attack(b);
		}
		while (c.stage.battle != null) {
			TestHost.press(KeyMapper.fire);
		}
		// the prizes come once: money grows by the battle's own money plus the errand's 200
		int won = 0;
		for (int i = 0; i < b.enemyStats.length; i++) {
			won += b.enemyStats[i][6];
		}
		assertEquals(money + won + 200, GameState.money);
		assertEquals(1, GameState.errandRewarded[0]);
		assertEquals(0, GameState.currentErrand);
		assertNull(c.stage.questState);
		// One stone slot more than before the fight is part of the errand's prizes.
		assertEquals(stoneSlots + 1, GameState.bagSlotIds.length);
		// the field fights its own enemies again
		assertEquals(3, GameState.sceneEnemies.length);
	}

	@Test
	public void noAtAPromptFromLevelThreeThenBackLeavesLevelByLevel() throws Exception {
		MainCanvas c = TestHost.newGame();
		TestHost.press(KeyMapper.leftSoft);
		ErrandMenu m = c.stage.errandMenu;
		TestHost.press(KeyMapper.fire);
		// Down picks the second errand, and fire on it leads to level 3 instead of 2. Down at the
		// prompt selects its second choice, and fire there returns to level 3.
		TestHost.press(KeyMapper.down);
		TestHost.press(KeyMapper.fire);
		assertEquals(3, m.menuLevel);
		TestHost.press(KeyMapper.fire);
		assertEquals(4, m.menuLevel);
		TestHost.press(KeyMapper.down);
		assertEquals(1, m.promptChoice);
		TestHost.press(KeyMapper.fire);
		assertEquals(3, m.menuLevel);
		TestHost.press(KeyMapper.rightSoft);
		assertEquals(2, m.menuLevel);
		TestHost.press(KeyMapper.rightSoft);
		assertEquals(1, m.menuLevel);
		TestHost.press(KeyMapper.rightSoft);
		assertNull(c.stage.errandMenu);
		assertEquals("town", GameState.sceneName);
	}

	@Test
	public void menuRules() throws Exception {
		MainCanvas c = TestHost.newGame();
		TestHost.press(KeyMapper.leftSoft);
		ErrandMenu m = c.stage.errandMenu;
		// the list scrolls when the cursor reaches rowCount
		m.rowCount = 1;
		m.moveDown();
		assertEquals(1, m.scrollOffset);
		// level 3 goes back to the level it came from
		m.menuLevel = 3;
		m.previousLevel = 1;
		m.cancel();
		assertEquals(1, m.menuLevel);
		// an errand that must be accepted first draws grey until accepted
		java.lang.reflect.Method accepted = ErrandMenu.class.getDeclaredMethod("isAccepted", new Class[] { byte.class });
		accepted.setAccessible(true);
		assertEquals(Boolean.FALSE, accepted.invoke(null, new Object[] { new Byte((byte) 2) }));
		GameState.acceptedIds = new byte[] { 2 };
		assertEquals(Boolean.TRUE, accepted.invoke(null, new Object[] { new Byte((byte) 2) }));
	}

	@Test
	public void prizesStopAtTheirCapsAndMoneyStaysAtLeastZero() throws Exception {
		TestHost.newGame();
		// bagSize 3 and bagSlotCount 5 must come out unchanged by the two prizes of 1. Money 100
		// with the -500 prize must end at 0, not -400.
		GameState.bagSize = 3;
		GameState.bagSlotCount = 5;
		GameState.money = 100;
		ErrandMenu.prizeList = new String[][] { { "\u88c5\u5907\u680f\u589e\u52a0", "1" }, { "\u9b54\u77f3\u680f\u589e\u52a0", "1" }, { "\u6539\u53d8\u91d1\u94b1", "-500" } };
		GameState.currentErrand = 1;
		ErrandMenu.applyPrizes();
		assertEquals(3, GameState.bagSize);
		assertEquals(5, GameState.bagSlotCount);
		assertEquals(0, GameState.money);
		assertEquals(1, GameState.errandRewarded[0]);
		assertEquals(0, GameState.currentErrand);
		// These static sizes are set back to 1 and 2 so that later tests do not inherit the values
		// above.
		GameState.bagSize = 1;
		GameState.bagSlotCount = 2;
	}
}
