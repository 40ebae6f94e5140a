/*
 * Plays the field through MainCanvas.step and TestHost key presses after TestHost.newGame, then
 * checks where sprites end up. The tests cover the leader's walking and turning, followers on the
 * leader's trail, patrollers and scripted town events. They also cover flight, party changes,
 * scene exits, and events staying done after a save. leader, patroller and at find the sprites the
 * tests act on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The field jobs, driven by keys through the loop. */
public class FieldTest {
	/**
	 * The party member at leaderIndex is the one the keys move.
	 */
	static Enemy leader() {
		return GameState.party[GameState.leaderIndex];
	}

	/**
	 * Returns the first Enemy on the sprite layer that has a PathTracker, or null if there is
	 * none.
	 */
	static Enemy patroller(MainCanvas c) {
		Sprite[] all = c.stage.spriteLayer.sprites;
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Enemy && ((Enemy) all[i]).pathTracker != null) {
				return (Enemy) all[i];
			}
		}
		return null;
	}

	@Test
	public void leaderTurnsAndWalksWhileTheKeyIsHeld() throws Exception {
		MainCanvas c = TestHost.newGame();
		Enemy l = leader();
		TestHost.hold(KeyMapper.left, 3);
		// Holding left for three steps turns the leader to direction 2 and changes x only.
		assertEquals(2, l.direction);
		assertTrue(l.x < 200);
		assertEquals(200, l.y);
		int x = l.x;
		// A step with no key held leaves the leader in place and clears moving.
		c.step();
		assertEquals(x, l.x);
		assertFalse(l.moving);
		// a tap released before the next step counts, also when another key follows it
		c.keyPressed(KeyMapper.up);
		c.keyReleased(KeyMapper.up);
		c.keyPressed(KeyMapper.right);
		c.step();
		assertEquals(1, l.direction);
		c.keyReleased(KeyMapper.right);
		c.step();
	}

	/**
	 * Each match is cast to Enemy, so callers must only ask for a point where an Enemy stands.
	 */
	static Enemy at(MainCanvas c, int x, int y) {
		Sprite[] all = c.stage.spriteLayer.sprites;
		for (int i = 0; i < all.length; i++) {
			if (all[i].x == x && all[i].y == y) {
				return (Enemy) all[i];
			}
		}
		return null;
	}

	@Test
	public void joinEventGivesAFollowerSpacingTrailStepsBehind() throws Exception {
		// town event 1: role 2 joins
		TestHost.newGame();
		TestHost.hold(KeyMapper.down, 10);
		Enemy l = leader();
		Enemy f = GameState.party[1];
		// With two members, the follower stands at the trail entry followerSpacing steps back.
		assertEquals(l.trail[GameState.followerSpacing][1], f.y);
		assertEquals(l.x, f.x);
		// trail[0] is where the last step began, so the follower lags one step more
		assertEquals((GameState.followerSpacing + 1) * l.step, l.y - f.y);
	}

	@Test
	public void patrollerGetsNewTargetsAndWalksToThem() throws Exception {
		MainCanvas c = TestHost.newGame();
		Enemy e = patroller(c);
		PathTracker t = e.pathTracker;
		Point first = t.target;
		// A 10 ms period gives the timer many chances to replace the target during the 100 ms
		// sleep.
		t.period = 10;
		t.start();
		Thread.sleep(100);
		t.stop();
		assertNotSame(first, t.target);
		// The new target must lie within 48 px of the patroller on each axis.
		assertTrue(Math.abs(t.target.x - e.x) <= 48 && Math.abs(t.target.y - e.y) <= 48);
		t.target = new Point(e.x + 20, e.y);
		int x = e.x;
		for (int i = 0; i < 5; i++) {
			c.step();
		}
		// Five steps toward a target 20 px to the right leave direction 3 and add five steps to x.
		assertEquals(3, e.direction);
		assertEquals(x + 5 * e.step, e.x);
	}

	@Test
	public void flightTakesOffAndLands() throws Exception {
		MainCanvas c = TestHost.newGame();
		c.stage.enterScene(2, 1);
		Enemy l = leader();
		TestHost.press(KeyMapper.leftSoft);
		assertTrue(l.flying);
		// Taking off moves the leader to the top layer and raises step from 3 to 5. Landing undoes
		// both.
		assertSame(l, c.stage.topLayer.sprites[0]);
		assertEquals(5, l.step);
		TestHost.press(KeyMapper.leftSoft);
		assertFalse(l.flying);
		assertEquals(0, c.stage.topLayer.sprites.length);
		assertEquals(3, l.step);
	}

	@Test
	public void leaveEventKeepsIdsAndTrailAndThePartyWalksOn() throws Exception {
		MainCanvas c = TestHost.newGame();
		assertArrayEquals(new byte[] { 1, 2 }, GameState.partyIds);
		assertEquals(GameState.followerSpacing + 1, leader().trail.length);
		// field event 6: role 2 leaves
		c.stage.enterScene(2, 1);
		assertArrayEquals(new byte[] { 1 }, GameState.partyIds);
		assertEquals(1, GameState.party.length);
		assertEquals(1, leader().trail.length);
		assertEquals(1, c.stage.spriteLayer.sprites.length);
		TestHost.hold(KeyMapper.left, 2);
		assertTrue(leader().x < 80);
	}

	@Test
	public void eventsRunOnceAlsoAfterSaveAndContinue() throws Exception {
		MainCanvas c = TestHost.newGame();
		try {
			GameState.saveGame();
			c.stage.startScreen();
			TestHost.press(KeyMapper.down);
			TestHost.press(KeyMapper.fire);
			assertEquals(2, GameState.party.length);
		} finally {
			// MenuTest.wipe runs in finally, so it happens even when an assertion fails.
			MenuTest.wipe(c);
		}
	}

	@Test
	public void townEventsWalkGoPatrolAndAnimate() throws Exception {
		MainCanvas c = TestHost.newGame();
		for (int i = 0; i < 70; i++) {
			c.step();
		}
		// walked to 90,230 and turned up; went to 120,150; patrolled down to its bound
		assertEquals(1, at(c, 89, 231).direction);
		assertEquals(6, c.stage.eventState);
		assertNotNull(at(c, 121, 150));
		assertNotNull(at(c, 40, 107));
		// played its two frames once
		AnimatedActor a = (AnimatedActor) at(c, 280, 240);
		assertEquals(1, a.animationFrame);
		assertFalse(a.animating);
	}

	@Test
	public void flyingOutOfTheFieldLandsInTownOnFoot() throws Exception {
		MainCanvas c = TestHost.newGame();
		c.stage.enterScene(2, 1);
		GameState.addPartyMember(2);
		Enemy l = leader();
		TestHost.press(KeyMapper.leftSoft);
		// Twelve held steps left fly out of the field. Arriving in town lands the leader on foot
		// and leaves the follower visible.
		TestHost.hold(KeyMapper.left, 12);
		assertEquals("town", GameState.sceneName);
		assertFalse(l.flying);
		assertEquals(3, l.step);
		assertEquals(0, c.stage.topLayer.sprites.length);
		assertTrue(GameState.party[1].visible);
	}

	@Test
	public void exitLoadsTheOtherScene() throws Exception {
		MainCanvas c = TestHost.newGame();
		c.stage.enterScene(1, 2);
		// From town start 2, twenty steps right reach the exit and load the 480 px wide field.
		TestHost.hold(KeyMapper.right, 20);
		assertEquals("field", GameState.sceneName);
		assertEquals(480, c.stage.mapWidth);
	}
}
