import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The main menu's cursor moves over the eight items with the code's skip rules. */
public class MainMenuTest {
	/**
	 * Presses the key, then checks the cursor and the selector, which stands at 66 plus 18 per
	 * item; item 2 is at 102.
	 */
	private static void expect(int key, int item) throws InterruptedException {
		Host.press(key);
		assertEquals(item, GamePlay.cursorIndex);
		assertEquals("the selector stands by the item", 66 + item * 18, Element.getSelector().posY);
	}

	@Test
	public void noKeepsMusicOffAndTheCursorSkipsAndWraps() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		assertFalse(GamePlay.musicOn);
		assertFalse(GamePlay.soundManager.getState() == 400);
		// no save: continue (1) is skipped; item 3 always is
		expect(Host.DOWN, 2);
		expect(Host.DOWN, 4);
		expect(Host.DOWN, 5);
		expect(Host.DOWN, 6);
		expect(Host.DOWN, 7);
		expect(Host.DOWN, 0);
		expect(Host.UP, 7);
		expect(Host.UP, 6);
		expect(Host.UP, 5);
		expect(Host.UP, 4);
		expect(Host.UP, 2);
		expect(Host.UP, 0);
		// with a save, continue is offered
		GamePlay.unlockedAll = true;
		expect(Host.DOWN, 1);
		expect(Host.UP, 0);
	}
}
