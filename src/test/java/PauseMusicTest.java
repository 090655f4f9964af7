/*
 * Pauses a running level through the MIDlet's pauseApp and checks that the pause screen shows and
 * the music stops. A RIGHT press neither closes the screen nor moves the hero. FIRE resumes, and
 * the music plays again by the next frame.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pausing shows the pause screen and stops the music; fire resumes it. */
public class PauseMusicTest {
	@Test
	public void pauseStopsTheMusicAndFireResumes() throws Exception {
		Host.toLevel(Host.LEFT_SOFT, 33, 0);
		Host.frame();
		assertEquals("map id 48 plays defent.mid", 5, GamePlay.sceneVariant);
		assertEquals(400, GamePlay.soundManager.getState());
		GameCanvas.midlet.pauseApp();
		Host.frame();
		assertTrue(GameCanvas.pauseShown);
		assertFalse(GamePlay.soundManager.getState() == 400);
		int x = Element.hero.posX;
		Host.press(Host.RIGHT);
		assertTrue("the game stands still", GameCanvas.pauseShown);
		Host.press(Host.FIRE);
		assertFalse(GameCanvas.pauseShown);
		Host.frame();
		assertEquals(400, GamePlay.soundManager.getState());
		// The hero's x is unchanged because RIGHT was pressed while the game was paused.
		assertEquals(x, Element.hero.posX);
	}
}
