/*
 * Drives the in-game menu of a running level through key presses and checks the static state in
 * GamePlay after each one: menuOpen, menuMode and cursorIndex. A private helper opens the menu and
 * walks the cursor to an item before confirming it, so each section starts from a closed menu. The
 * sections run in this order: cursor wrap, the options music toggle, help scrolling, the quit
 * confirm page, resume, and last restart, which reloads the stage.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-game menu: resume, restart, options, help, quit's confirm page; right soft closes. */
public class InGameMenuTest {
	/**
	 * Left soft opens the menu in mode 0, DOWN is pressed until the cursor reaches the item, and a
	 * second left soft confirms it; an item outside the wrapping range 0 to 4 would never end the
	 * loop.
	 */
	private static void open(int item) throws InterruptedException {
		Host.press(Host.LEFT_SOFT);
		assertTrue(GamePlay.menuOpen);
		assertEquals(0, GamePlay.menuMode);
		while (GamePlay.cursorIndex != item) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.LEFT_SOFT);
	}

	@Test
	public void menuItemsWork() throws Exception {
		Host.toLevel(Host.LEFT_SOFT, 6, 0);
		Host.frame();
		assertEquals("city.mid plays in the level", 400, GamePlay.soundManager.getState());
		Host.press(Host.LEFT_SOFT);
		assertTrue(GamePlay.menuOpen);
		assertTrue("its items show", Element.findByType(33).isShown());
		Host.press(Host.UP);
		// From item 0, UP wraps to 4, so the menu's last item is 4 and it has five items.
		assertEquals("the cursor wraps", 4, GamePlay.cursorIndex);
		Host.press(Host.DOWN);
		assertEquals(0, GamePlay.cursorIndex);
		Host.press(Host.RIGHT_SOFT);
		assertFalse("right soft closes it", GamePlay.menuOpen);
		// options: the music toggle
		open(2);
		assertEquals(2, GamePlay.menuMode);
		Host.press(Host.FIRE);
		assertFalse(GamePlay.musicOn);
		assertEquals("the toggle shows off", 2, Element.getOptionElement(0).action);
		assertFalse("the music stops", GamePlay.soundManager.getState() == 400);
		Host.press(Host.RIGHT_SOFT);
		assertEquals("back to the menu", 0, GamePlay.menuMode);
		assertTrue(GamePlay.menuOpen);
		Host.press(Host.RIGHT_SOFT);
		// help scrolls
		open(3);
		assertEquals(3, GamePlay.menuMode);
		Host.frame();
		int offset = GamePlay.scrollOffset;
		Host.frame();
		// Between two frames the help text scrolls up by one, so the offset drops by 1.
		assertEquals(offset - 1, GamePlay.scrollOffset);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, GamePlay.menuMode);
		// quit asks first
		while (GamePlay.cursorIndex != 4) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.LEFT_SOFT);
		assertEquals(4, GamePlay.menuMode);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, GamePlay.menuMode);
		// resume
		while (GamePlay.cursorIndex != 0) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.LEFT_SOFT);
		assertFalse(GamePlay.menuOpen);
		// restart
		Element.hero.posX = 300;
		open(1);
		Host.until("the level restarts", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		assertEquals(6, GamePlay.stageIndex);
		assertEquals(40, Element.hero.posX);
	}
}
