/*
 * Plays into stage 6, kills an enemy and sets a horse, then quits through the in-game menu's
 * confirm page, which saves the level and returns to the title menu. Continue, now offered, must
 * reopen stage 6 with the hero's position, the fallen enemy's record, the soldier count and the
 * horse as they were at the quit.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Quitting a level saves it; the title then offers continue, which reopens it as it was. */
public class SaveContinueTest {
	@Test
	public void quitSavesAndContinueRestores() throws Exception {
		Host.toLevel(Host.RIGHT_SOFT, 6, 0);
		Element hero = Element.hero;
		Host.hold(Host.RIGHT, 10);
		int x = hero.posX;
		// an enemy falls: its record is written back, and it stays gone
		Element enemy = Element.findByType(5);
		int record = enemy.dataIndex;
		enemy.die();
		// The enemy's slot turning -1 shows it has left the active list; its record then reads -1
		// and it is no longer visible, so it cannot come back.
		Host.until("it leaves", () -> GameCanvas.elementSlots[record] == -1);
		assertEquals(-1, Element.readAttr(record, 18, 2));
		assertFalse("not enabled any more", Host.canvas.isElementVisible(record));
		GamePlay.horseType = 1;
		int soldiers = Element.soldierCount;
		Host.press(Host.LEFT_SOFT);
		// Cursor to quit, item 4; left soft opens its confirm page and FIRE accepts it.
		while (GamePlay.cursorIndex != 4) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.LEFT_SOFT);
		Host.press(Host.FIRE);
		Host.until("back on the title menu", () -> GamePlay.sceneType == 2 && GamePlay.stageIndex == 0);
		assertTrue(GamePlay.hasRecord(13));
		// The horse is reset before continuing, so the last check proves the horse came from the
		// save.
		GamePlay.horseType = 0;
		Host.press(Host.DOWN);
		assertEquals("continue is offered", 1, GamePlay.cursorIndex);
		Host.press(Host.FIRE);
		Host.until("the saved level opens", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		assertEquals(6, GamePlay.stageIndex);
		assertEquals("where the hero stood", x, Element.hero.posX);
		assertEquals(-1, Element.readAttr(record, 18, 2));
		assertEquals(soldiers, Element.soldierCount);
		assertEquals("and his horse", 1, GamePlay.horseType);
	}
}
