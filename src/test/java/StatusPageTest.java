/*
 * Enters stage 21, sets a horse so the page has one to show, and opens the status page with right
 * soft as menu mode 7. After one frame the stats' y must equal the screen's centerY plus the info
 * panel's bounds[1] plus 60. Right soft closes the page, and once it is reopened fire closes it as
 * well.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Right soft in a level shows the hero's status page; right soft or confirm closes it. */
public class StatusPageTest {
	@Test
	public void statusPageOpensAndCloses() throws Exception {
		Host.toLevel(Host.RIGHT_SOFT, 21, 0);
		assertEquals("map id 19 draws its parallax layers", 1, GamePlay.sceneVariant);
		GamePlay.horseType = 1;
		GamePlay.horseName = "普通军马";
		Host.press(Host.RIGHT_SOFT);
		assertTrue(GamePlay.menuOpen);
		assertEquals(7, GamePlay.menuMode);
		assertTrue("the stat cards show", Element.findMarker(10).isShown());
		Host.frame();
		assertEquals("the stats are laid out on the panel", GameCanvas.centerY + Element.infoPanel.bounds[1] + 60,
				GamePlay.panelY);
		Host.press(Host.RIGHT_SOFT);
		assertFalse(GamePlay.menuOpen);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(7, GamePlay.menuMode);
		Host.press(Host.FIRE);
		assertFalse("confirm closes it too", GamePlay.menuOpen);
	}
}
