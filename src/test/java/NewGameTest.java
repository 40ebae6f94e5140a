import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void titleStartsANewGameInTheFirstScene() throws Exception {
		MainCanvas c = TestHost.newGame();
		assertEquals(2, c.stage.phase);
		assertEquals("town", GameState.sceneName);
		assertEquals(1, GameState.party.length);
		assertEquals(500, GameState.money);
		assertEquals(3, GameState.countItem(1));
		assertEquals(3, GameState.crystals.length);
		assertTrue(c.stage.spriteLayer.sprites.length > 1);
		assertNotNull(GameState.currentTip);
	}
}
