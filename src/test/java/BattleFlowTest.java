import static org.junit.Assert.*;

import org.junit.Test;

public class BattleFlowTest {
	static MainCanvas c;

	/** New game, walk in field scene 2 until an encounter starts, wait for its menu. */
	static BattleCanvas encounter() throws Exception {
		c = TestHost.newGame();
		c.stage.enterScene(2, 1);
		for (int i = 0; i < 40 && c.stage.battle == null; i++) {
			TestHost.hold(i % 2 == 0 ? KeyMapper.right : KeyMapper.left, 30);
		}
		assertNotNull(c.stage.battle);
		return waitMenu(c.stage.battle);
	}

	/** Steps the canvas while the intro or an action plays. */
	static BattleCanvas waitMenu(BattleCanvas b) throws Exception {
		for (int i = 0; i < 3000 && (b.battleState == 0 || b.battlePhase == 2 || b.battlePhase == 3 || b.battlePhase == 6); i++) {
			MainCanvas.screen.step();
			Thread.sleep(2);
		}
		return b;
	}

	/** Attack command on the first living enemy, then let the round play. */
	static void attack(BattleCanvas b) throws Exception {
		TestHost.press(KeyMapper.fire);
		assertEquals(1, b.menuMode);
		TestHost.press(KeyMapper.fire);
		waitMenu(b);
	}

	@Test
	public void wonBattleGivesExpLevelAndStoneExpAndReturnsToTheField() throws Exception {
		BattleCanvas b = encounter();
		Enemy a = b.actors[0];
		int x = a.x, y = a.y, money = GameState.money, maxHp = a.stats[4], exp = 0, stoneExp = 0;
		for (int i = 0; i < b.enemyStats.length; i++) {
			b.enemyStats[i][0] = 1;
			exp += b.enemyStats[i][7];
			stoneExp += b.enemyStats[i][8];
		}
		a.stats[1] = 89;
		while (b.battlePhase == 1) {
			attack(b);
		}
		assertEquals(4, b.battlePhase);
		// next threshold 10L^2 + 80L at level 2; exp beyond the old threshold dropped
		assertEquals(2, a.stats[0]);
		assertEquals(90, a.stats[1]);
		assertEquals(200, a.stats[2]);
		assertEquals(maxHp + 20, a.stats[4]);
		// stone exp split over the two carried stones, the third gets none
		assertEquals(GameState.crystals[0][8] * (stoneExp / 2) / 20, GameState.crystals[0][6]);
		assertEquals(GameState.crystals[1][8] * (stoneExp / 2) / 20, GameState.crystals[1][6]);
		assertEquals(0, GameState.crystals[2][6]);
		assertTrue(exp > 0 && GameState.money > money);
		while (c.stage.battle != null) {
			TestHost.press(KeyMapper.fire);
		}
		assertEquals("field", GameState.sceneName);
		assertEquals(x, a.x);
		assertEquals(y, a.y);
	}

	@Test
	public void fleeLeavesAtOnceWithoutRewards() throws Exception {
		BattleCanvas b = encounter();
		int money = GameState.money;
		TestHost.press(KeyMapper.left);
		TestHost.press(KeyMapper.fire);
		assertTrue(b.partyFled);
		assertNull(c.stage.battle);
		assertEquals("field", GameState.sceneName);
		assertEquals(money, GameState.money);
	}

	@Test
	public void lostBattleWithoutReviveItemReturnsToTownWithHalfTheMoney() throws Exception {
		BattleCanvas b = encounter();
		GameState.removeItem(21, 1);
		int money = GameState.money;
		b.actors[0].stats[3] = 1;
		attack(b);
		assertEquals(5, b.battlePhase);
		TestHost.press(KeyMapper.fire);
		assertNull(c.stage.battle);
		assertEquals("town", GameState.sceneName);
		assertEquals(money / 2, GameState.money);
		assertEquals(b.actors[0].stats[4], b.actors[0].stats[3]);
	}
}
