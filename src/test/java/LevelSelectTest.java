/*
 * Walks the level-select page. LEFT and RIGHT step the chapter in subCursor and step the banner
 * and its partner with it, while UP and DOWN move and wrap the row in cursorIndex. Confirming a
 * locked entry leaves the page as it was; once markUnlocked has stored an unlock and loadLock has
 * read it back, confirming starts that entry's stage at its story step.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The level select's chapters and rows, the lock, the unlock grid, starting a level. */
public class LevelSelectTest {
	@Test
	public void chaptersRowsLocksAndStart() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.choose(0);
		assertEquals(1, GamePlay.menuStage);
		Element banner = Element.findMarker(99);
		Element partner = banner.getPartner();
		int bannerAction = banner.action;
		int partnerAction = partner.action;
		Host.press(Host.RIGHT);
		assertEquals(1, GamePlay.subCursor);
		assertEquals("the banner steps", bannerAction + 1, banner.action);
		assertEquals("its partner too", partnerAction + 1, partner.action);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		// From chapter 1, two LEFT presses stop at 0 and do not wrap.
		assertEquals("no chapter before the first", 0, GamePlay.subCursor);
		Host.press(Host.RIGHT);
		Host.press(Host.DOWN);
		assertEquals(1, GamePlay.cursorIndex);
		Host.press(Host.UP);
		Host.press(Host.UP);
		// From row 1, two UP presses give row 2, so the three rows wrap from 0 round to the last.
		assertEquals("the rows wrap", 2, GamePlay.cursorIndex);
		Host.press(Host.DOWN);
		// chapter 1, row 0 is locked: confirm does nothing
		Host.press(Host.FIRE);
		Host.frame();
		assertEquals(2, GamePlay.sceneType);
		assertEquals(1, GamePlay.menuStage);
		// an unlock is saved and read back
		GamePlay.markUnlocked(1, 0);
		// The in-memory flag is cleared before loadLock, so the true read afterwards can only come
		// from what was saved.
		GamePlay.unlocked[1][0] = false;
		GamePlay.loadLock();
		assertTrue(GamePlay.unlocked[1][0]);
		assertFalse(GamePlay.unlocked[1][1]);
		Host.press(Host.FIRE);
		Host.until("the chosen level loads", () -> GamePlay.sceneType == 5);
		assertEquals(48, GamePlay.stageIndex);
		assertEquals(15, GamePlay.storyStep);
	}
}
