/*
 * Checks the more-games page, main-menu item 6 and menu stage 8: right soft returns to the menu,
 * while confirm sets the exit flag, and one canvas tick then destroys the MIDlet. A listener on
 * the emulator's messages gathers their texts so the test can wait for the host to be asked to
 * open the page's address.
 */
import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** More games asks; confirm requests the code's address and exits, back returns. */
public class MoreGamesTest {
	@Test
	public void confirmRequestsTheAddressAndExits() throws Exception {
		StringBuffer messages = new StringBuffer();
		// The listener appends each text to one buffer, so the check below matches across every
		// message received.
		Message.addListener((level, title, text, error) -> messages.append(text));
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.choose(6);
		assertEquals(8, GamePlay.menuStage);
		Host.press(Host.RIGHT_SOFT);
		assertEquals("back returns to the menu", 0, GamePlay.menuStage);
		Host.choose(6);
		Host.press(Host.FIRE);
		assertTrue(GameCanvas.exitRequested);
		Host.canvas.tick();
		assertNull("the MIDlet is destroyed", GameCanvas.midlet.canvas);
		Host.until("the host is asked to open the address",
				() -> messages.toString().contains("http://portal.example/gamecms/go/jpgd"));
	}
}
