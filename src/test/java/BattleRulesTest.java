import static org.junit.Assert.*;

import org.junit.Test;

public class BattleRulesTest {
	/** After TestHost.newGame(): a battle against the given enemy ids, started as startEncounter does. */
	static BattleCanvas battle(byte[] ids) throws Exception {
		MainCanvas c = MainCanvas.screen;
		c.stage.enterScene(2, 1);
		BattleCanvas b = new BattleCanvas();
		b.forcedEnemyIds = ids;
		b.actors = GameState.getParty();
		c.stage.battle = b;
		b.startIntro();
		return BattleFlowTest.waitMenu(b);
	}

	static void keys(int[] keys, BattleCanvas b) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			TestHost.press(keys[i]);
		}
		BattleFlowTest.waitMenu(b);
	}

	@Test
	public void turnOrderBySpeedAndDeadTargetMovesToLastLivingEnemy() throws Exception {
		TestHost.newGame();
		// golem speed 4, slime 6, bat 12; the actor's evade is 10
		BattleCanvas b = battle(new byte[] { 3, 1, 2 });
		byte[] ids = { 12, 0, 11, 10 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], b.turnOrder[i][0]);
		}
		TestHost.press(KeyMapper.fire);
		assertEquals(10, b.actors[0].targets[0]);
		b.enemyStats[0][0] = 0;
		keys(new int[] { KeyMapper.fire }, b);
		assertEquals(12, b.actors[0].targets[0]);
		// getAttack() is 0 behind the splash: the hit floors at 1, a critical doubles it
		assertEquals(b.criticalHit ? 43 : 44, b.enemyStats[2][0]);
		assertEquals(60, b.enemyStats[1][0]);
	}

	@Test
	public void itemsOfType3AreUsedUpOnPartyAndEnemies() throws Exception {
		TestHost.newGame();
		BattleCanvas b = battle(new byte[] { 1, 2 });
		Enemy a = b.actors[0];
		a.stats[3] = 60;
		// item 1 (potion) on self, cursor 0
		keys(new int[] { KeyMapper.right, KeyMapper.right, KeyMapper.fire, KeyMapper.fire, KeyMapper.fire }, b);
		assertEquals(2, GameState.countItem(1));
		assertTrue(a.stats[3] > 100);
		// item 16 (grenade, 5% of every enemy's HP), cursor 4
		keys(new int[] { KeyMapper.right, KeyMapper.right, KeyMapper.fire, KeyMapper.right, KeyMapper.right,
				KeyMapper.right, KeyMapper.right, KeyMapper.fire, KeyMapper.fire }, b);
		assertEquals(1, GameState.countItem(16));
		assertEquals(57, b.enemyStats[0][0]);
		assertEquals(43, b.enemyStats[1][0]);
	}

	@Test
	public void skillWithoutMpShowsMessageAndPoisonNeverKills() throws Exception {
		TestHost.newGame();
		// carry stone 10 (poison skill 10) in the second bag slot
		GameState.addCrystal(9);
		GameState.bagSlotIds[1] = (short) (GameState.crystals.length - 1);
		BattleCanvas b = battle(new byte[] { 1, 2 });
		Enemy a = b.actors[0];
		int mp = a.stats[5];
		a.stats[5] = 0;
		keys(new int[] { KeyMapper.right, KeyMapper.fire, KeyMapper.right, KeyMapper.fire }, b);
		assertEquals("MP\u4e0d\u8db3", b.floatingMessage);
		assertEquals(2, b.menuMode);
		a.stats[5] = mp;
		b.enemyStats[0][0] = 2;
		keys(new int[] { KeyMapper.fire, KeyMapper.fire }, b);
		assertEquals(1, b.battlePhase);
		assertEquals(mp - 5, a.stats[5]);
		assertEquals(1, b.enemyStats[0][0]);
	}

	@Test
	public void poisonDoesNotBringTheDeadBack() throws Exception {
		MainCanvas c = TestHost.newGame();
		c.stage.enterScene(2, 1); // role 2 leaves here; it joins again for this battle
		GameState.addPartyMember(2);
		Enemy a = GameState.party[0];
		a.stats[3] = 0;
		BattleCanvas b = battle(new byte[] { 1, 2 });
		a.frames[4][0] = 1;
		a.frames[4][1] = 3;
		java.lang.reflect.Field f = BattleCanvas.class.getDeclaredField("enemyBuffs");
		f.setAccessible(true);
		byte[] poison = ((byte[][][]) f.get(b))[0][4];
		poison[0] = 1;
		poison[1] = 2;
		b.enemyStats[0][0] = 1;
		BattleFlowTest.attack(b); // the second role's hit kills the poisoned enemy
		assertEquals(0, b.enemyStats[0][0]);
		assertEquals(0, a.stats[3]);
	}

	@Test
	public void reviveWithItem21() throws Exception {
		TestHost.newGame();
		BattleCanvas b = battle(new byte[] { 1 });
		// the revive item is not in the battle's item list
		assertEquals(6, b.usableItemIndices.length);
		Enemy a = b.actors[0];
		a.stats[3] = 1;
		BattleFlowTest.attack(b);
		assertEquals(8, b.battlePhase);
		TestHost.press(KeyMapper.fire);
		assertEquals(1, b.battlePhase);
		assertEquals(a.getMaxHp(), a.stats[3]);
		assertEquals(0, GameState.countItem(21));
	}

	@Test
	public void dropsFollowTheirRate() throws Exception {
		TestHost.newGame();
		BattleCanvas b = battle(new byte[] { 1, 1 });
		java.lang.reflect.Field f = BattleCanvas.class.getDeclaredField("enemyItemRates");
		f.setAccessible(true);
		// per mille: 1000 always drops, -1 never does
		f.set(b, new short[][] { { 1000 }, { -1 } });
		b.enemyStats[0][0] = 1;
		b.enemyStats[1][0] = 1;
		int potions = GameState.countItem(1);
		while (b.battlePhase == 1) {
			BattleFlowTest.attack(b);
		}
		assertEquals(4, b.battlePhase);
		assertEquals(potions + 1, GameState.countItem(1));
	}
}
