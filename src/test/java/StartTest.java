/*
 * Checks that starting the game shows the main canvas and runs its paint loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void startGameShowsTheMainCanvasAndPaints() throws Exception {
		MainCanvas c = TestHost.start();
		assertSame(c, Display.getDisplay(GameMIDlet.instance).getCurrent());
		assertTrue(c.tick > 0);
	}
}
