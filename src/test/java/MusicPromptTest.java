/*
 * Starts the MIDlet, waits for the music prompt at introTicks 24 and answers yes with left soft,
 * then checks that the music is on and playing, and that the intro animation, the title screen and
 * the main menu follow, the menu being reached by any key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Yes at the music prompt starts the music; the intro plays, the title shows, any key. */
public class MusicPromptTest {
	@Test
	public void yesStartsTheMusicThenIntroTitleAndMenu() throws Exception {
		Host.start();
		Host.until("the music prompt", () -> Host.canvas.gameState.introPlayer.introTicks == 24);
		Host.press(Host.LEFT_SOFT);
		assertTrue(GamePlay.musicOn);
		assertEquals("logo.mid is playing", 400, GamePlay.soundManager.getState());
		Host.until("the intro animation plays", () -> IntroScreen.frame > 10);
		Host.until("the title screen shows", () -> GamePlay.sceneState == 1);
		// UP stands in for any key on the title screen.
		Host.press(Host.UP);
		Host.until("any key loads the main menu", () -> GamePlay.sceneType == 2);
		assertEquals(0, GamePlay.menuStage);
		Host.frame();
		assertEquals("title.mid follows the menu", 400, GamePlay.soundManager.getState());
	}
}
