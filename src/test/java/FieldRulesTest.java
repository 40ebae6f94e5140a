import static org.junit.Assert.*;

import org.junit.Test;

/** Collision rules of the field: walls, corners, levers, bounds, landing. */
public class FieldRulesTest {
	@Test
	public void wallBlocksAndADodgeSlidesRoundItsCorner() throws Exception {
		TestHost.newGame();
		Enemy l = FieldTest.leader();
		// town wall 112,96,112,16 is straight above the start
		TestHost.hold(KeyMapper.up, 40);
		assertEquals(200, l.x);
		int top = l.getHitBox().y;
		assertTrue(top >= 112 && top < 112 + l.step);
		// the hitbox overlaps the wall's right end by 3 px: one sidestep right, then on up
		l.setPosition(233, 150);
		TestHost.hold(KeyMapper.up, 30);
		assertEquals(236, l.x);
		assertTrue(l.y < 96);
	}

	@Test
	public void closedLeverBlocksAndAnOpenOneDoesNot() throws Exception {
		MainCanvas c = TestHost.newGame();
		Enemy l = FieldTest.leader();
		Lever lever = null;
		for (int i = 0; i < c.stage.spriteLayer.sprites.length; i++) {
			if (c.stage.spriteLayer.sprites[i].type == 5) {
				lever = (Lever) c.stage.spriteLayer.sprites[i];
			}
		}
		l.setPosition(lever.x, 130);
		TestHost.hold(KeyMapper.up, 20);
		assertEquals(lever.getHitBox().y + lever.getHitBox().height, l.getHitBox().y);
		// behind the splash getFrontBox() is null: the fire key cannot reach the lever
		TestHost.press(KeyMapper.fire);
		assertEquals(Lever.STATE_CLOSED, lever.frameIndex);
		lever.frameIndex = Lever.STATE_OPEN;
		TestHost.hold(KeyMapper.up, 20);
		assertTrue(l.getHitBox().y < lever.getHitBox().y);
	}

	@Test
	public void boundsStopTheFlyerWhereLandingIsRefused() throws Exception {
		MainCanvas c = TestHost.newGame();
		c.stage.enterScene(2, 1);
		Enemy l = FieldTest.leader();
		TestHost.press(KeyMapper.leftSoft);
		// flying ignores walls; the top bound keeps y above one hitbox height
		TestHost.hold(KeyMapper.up, 60);
		int y = l.y;
		assertTrue(y > 0 && y <= l.getHitBox().height);
		TestHost.hold(KeyMapper.up, 3);
		assertEquals(y, l.y);
		// the hitbox overlaps the top wall
		TestHost.press(KeyMapper.leftSoft);
		assertTrue(l.flying);
	}

	@Test
	public void removingTheLeaderLeavesTheNextToLead() throws Exception {
		TestHost.newGame();
		GameState.removePartyMember(1);
		assertEquals(2, FieldTest.leader().id);
		TestHost.hold(KeyMapper.left, 2);
		assertTrue(FieldTest.leader().x < 200);
	}

	@Test
	public void aNewSceneStartsWithItsOwnCamera() throws Exception {
		MainCanvas c = TestHost.newGame();
		// field start 2 is 240,240
		c.stage.enterScene(2, 2);
		assertEquals(240 - GameState.screenWidth / 2, c.stage.cameraX);
		assertEquals(240 - GameState.screenHeight / 2, c.stage.cameraY);
	}
}
