/*
 * Drives a defence stage's build menu through Host. Fire on a build area opens menu mode 10.
 * Choosing a unit switches to area mode 11, where down steps the camera to the next area and fire
 * places the unit there. A second build on a taken area leaves its occupant in place and shows the
 * area-taken text.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The build menu of the defence modes: the unit, then the area, then fire builds it. */
public class BuildMenuTest {
	/**
	 * Standing the hero on the area's own coordinates and then pressing fire opens the menu; each
	 * press runs two frames, so the checks see the state after the key is released.
	 */
	private static void openAt(Element area) throws InterruptedException {
		Element.hero.posX = area.posX;
		Element.hero.posY = area.posY;
		Host.press(Host.FIRE);
	}

	@Test
	public void buildAUnitAndFindTheAreaTaken() throws Exception {
		Host.level(15, 16);
		// readScript runs until no dialog is active or visible, so the next fire reaches the stage
		// and not the script.
		Host.readScript();
		Element first = Element.getBuildArea(0);
		Element second = Element.getBuildArea(1);
		assertEquals(2, Element.buildAreaCount);
		openAt(first);
		assertTrue(GamePlay.menuOpen);
		assertEquals(10, GamePlay.menuMode);
		assertEquals("弩兵", Host.canvas.gameState.menuItems[1]);
		Host.press(Host.RIGHT_SOFT);
		assertFalse("right soft cancels", GamePlay.menuOpen);
		openAt(first);
		// Down moves to the second item, the crossbow label checked above, before fire confirms
		// it.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals("now the area", 11, GamePlay.menuMode);
		assertSame(first, Camera.target);
		assertEquals(first.posX, Element.buildCursor.posX);
		assertTrue("the markers show", Element.showMarkers);
		// In area mode the cursor starts on the area the hero opened from, and down moves the
		// camera target on to the second one.
		Host.press(Host.DOWN);
		assertSame(second, Camera.target);
		Host.press(Host.FIRE);
		assertFalse(GamePlay.menuOpen);
		Element unit = second.getOccupant();
		assertEquals("a crossbowman stands there", 9, unit.type);
		assertEquals(second.posX, unit.posX);
		// the area is taken now
		openAt(first);
		// Fire, down, fire repeats the crossbow build on the second area, which is already taken.
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertSame(unit, second.getOccupant());
		assertEquals(GamePlay.texts[StoryData.AREA_TAKEN_TEXT], Host.canvas.gameState.currentText);
		assertTrue(GamePlay.messageTimer > 0);
		// built soldiers are type 14 (15 on the city wall)
		openAt(first);
		// Fire twice without down builds the first item on the first area.
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		assertTrue(first.getOccupant().isSoldier());
		assertEquals(300, first.getOccupant().life);
	}
}
