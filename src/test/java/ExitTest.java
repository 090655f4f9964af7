/*
 * Walks the exit path from the main menu. Item 7 opens confirm page 7, and back returns to page 0.
 * Fire reaches exit page 9, where right soft sets exitRequested, and the next tick destroys the
 * MIDlet.
 */
import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Exit through its confirm page and the exit page; back there exits without a request. */
public class ExitTest {
	@Test
	public void backOnTheExitPageExitsWithoutARequest() throws Exception {
		StringBuffer messages = new StringBuffer();
		// Every emulator message text is collected so that the end can check that none came.
		Message.addListener((level, title, text, error) -> messages.append(text));
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.choose(7);
		assertEquals("the confirm page", 7, GamePlay.menuStage);
		Host.press(Host.RIGHT_SOFT);
		assertEquals("back returns to the menu", 0, GamePlay.menuStage);
		Host.choose(7);
		Host.press(Host.FIRE);
		assertEquals("the exit page", 9, GamePlay.menuStage);
		Host.press(Host.RIGHT_SOFT);
		assertTrue(GameCanvas.exitRequested);
		Host.canvas.tick();
		assertNull("the MIDlet is destroyed", GameCanvas.midlet.canvas);
		// The pause gives a late message time to arrive.
		Thread.sleep(300);
		assertEquals("no platform request", "", messages.toString());
	}
}
