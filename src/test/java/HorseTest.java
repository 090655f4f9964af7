/*
 * Covers horses in three parts. The stage 48 script at step 8 gives horse type 1, and its
 * callhorse line mounts the hero as type 29. On stage 9 the mounted hero moves at least 40 in five
 * frames. The stable (type 7) offers choice menu 15.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The gethorse command, the horse call, and the stable's horse choice (take one, or go back). */
public class HorseTest {
	@Test
	public void getCallAndChooseAHorse() throws Exception {
		Host.level(48, 8);
		Host.readTo("callhorse");
		assertEquals(1, GamePlay.horseType);
		assertEquals("普通军马", GamePlay.horseName);
		Host.readTo("progress");
		assertEquals("the call mounts the hero", 29, Element.hero.type);
		Host.level(9, 9);
		Host.readScript();
		Element hero = Element.hero;
		int x = hero.posX;
		Host.hold(Host.RIGHT, 5);
		assertTrue("faster on a horse", hero.posX - x >= 40);
		Element stable = Element.findByType(7);
		hero.posX = stable.posX - 20;
		hero.posY = stable.posY;
		// Fire beside the stable opens the choice; fire on an item shows its text in select mode,
		// and right soft returns to the list with the horse unchanged.
		Host.press(Host.FIRE);
		assertEquals("the horse choice", 15, GamePlay.menuMode);
		assertEquals("迅捷军马", Host.canvas.gameState.menuItems[0]);
		Host.press(Host.FIRE);
		assertTrue(GamePlay.horseSelectMode);
		assertEquals(GamePlay.texts[StoryData.FAST_HORSE_TEXT], Host.canvas.gameState.currentText);
		Host.press(Host.RIGHT_SOFT);
		assertEquals("back to the list", 15, GamePlay.menuMode);
		assertTrue(GamePlay.menuOpen);
		assertEquals(1, GamePlay.horseType);
		// Down and left soft pick the second item, and fire takes it as type 3; after that the
		// stable stays closed.
		Host.press(Host.DOWN);
		Host.press(Host.LEFT_SOFT);
		assertEquals(GamePlay.texts[StoryData.JADE_HORSE_TEXT], Host.canvas.gameState.currentText);
		Host.press(Host.FIRE);
		assertFalse(GamePlay.horseSelectMode);
		assertEquals(3, GamePlay.horseType);
		assertEquals("玉兔赛风驹", GamePlay.horseName);
		Host.press(Host.FIRE);
		assertFalse("with a better horse the stable offers nothing", GamePlay.menuOpen);
	}
}
