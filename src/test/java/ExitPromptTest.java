/*
 * Checks the exit prompt at story steps 22 and 31. Walking onto the type 10 element opens menu
 * mode 14, and right soft closes it. Left soft or fire confirms and loads stage 22 or 34.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** At steps 22 and 31 walking onto the exit asks; confirm loads stage 22 or 34. */
public class ExitPromptTest {
	private static void walkOnto(Element exit) throws InterruptedException {
		// Starting 40 units left of the exit and holding right for twelve frames carries the hero
		// onto it from outside.
		Element.hero.posX = exit.posX - 40;
		Element.hero.posY = exit.posY;
		Host.hold(Host.RIGHT, 12);
	}

	@Test
	public void theExitAsksAndLeads() throws Exception {
		Host.level(46, 21);
		Host.readScript();
		assertEquals(22, GamePlay.storyStep);
		Element exit = Element.findByType(10);
		walkOnto(exit);
		assertTrue(GamePlay.menuOpen);
		assertEquals(14, GamePlay.menuMode);
		Host.press(Host.RIGHT_SOFT);
		assertFalse("back stays", GamePlay.menuOpen);
		// After back, one more frame while still on the exit must not ask again.
		Host.frame();
		assertFalse("standing on it does not ask again", GamePlay.menuOpen);
		walkOnto(exit);
		Host.press(Host.LEFT_SOFT);
		Host.until("confirm leaves for stage 22", () -> GamePlay.sceneType == 5 && GamePlay.stageIndex == 22);
		Host.level(46, 30);
		Host.readScript();
		assertEquals(31, GamePlay.storyStep);
		walkOnto(Element.findByType(10));
		Host.press(Host.FIRE);
		Host.until("confirm leaves for stage 34", () -> GamePlay.sceneType == 5 && GamePlay.stageIndex == 34);
	}
}
