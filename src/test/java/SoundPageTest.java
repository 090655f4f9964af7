/*
 * Opens the sound page, main-menu item 2 and menu stage 3, where the first option element's action
 * shows the toggle: 2 for off, 0 for on. Confirm turns the music on and the title music plays by
 * the next frame; left soft turns it off and stops it; right soft returns to the main menu with
 * the cursor on item 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sound page turns the music on and off through the option toggle. */
public class SoundPageTest {
	@Test
	public void confirmTogglesMusicAndBackReturns() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.choose(2);
		assertEquals(3, GamePlay.menuStage);
		Element toggle = Element.getOptionElement(0);
		assertEquals("the toggle shows off", 2, toggle.action);
		Host.press(Host.FIRE);
		assertTrue(GamePlay.musicOn);
		assertEquals("the toggle shows on", 0, toggle.action);
		Host.frame();
		assertEquals("title.mid plays", 400, GamePlay.soundManager.getState());
		Host.press(Host.LEFT_SOFT);
		assertFalse(GamePlay.musicOn);
		assertEquals(2, toggle.action);
		assertFalse("the music stops", GamePlay.soundManager.getState() == 400);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, GamePlay.menuStage);
		assertEquals(0, GamePlay.cursorIndex);
	}
}
