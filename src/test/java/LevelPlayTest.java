/*
 * Loads stage 8 at story step 4 from the main menu and follows the hero through it: the opening
 * script, walking with the camera, striking an enemy set in front of him, and being hurt in return
 * by enemies and by an archer's arrow. The camera checks rest on Camera.viewX staying at 0 at the
 * map's left edge and otherwise following the hero's centre.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A level loads with its script; the hero walks and strikes, enemies and archers fight back. */
public class LevelPlayTest {
	@Test
	public void heroWalksStrikesAndIsFoughtBack() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		GamePlay.storyStep = 4;
		// The story step is set before changeLevel so the stage opens with that step's script; the
		// scene shows loading (type 1) before the level (type 5).
		Host.canvas.gameState.changeLevel(8);
		Host.until("the loading bar for the level", () -> GamePlay.sceneType == 1 && GamePlay.currentScene == 5);
		Host.until("the level shows", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		assertTrue("its opening script runs", GamePlay.dialogActive);
		Host.readScript();
		Element hero = Element.hero;
		assertNotNull(Element.findByType(30));
		Host.hold(Host.LEFT, 5);
		assertEquals("the view stays inside the map", 0, Camera.viewX);
		int x = hero.posX;
		Host.hold(Host.RIGHT, 20);
		assertTrue("the hero walks right", hero.posX >= x + 70);
		assertFalse(hero.isFacingLeft());
		// The int arguments widen to the double overload, so the view may trail the hero's centre
		// by up to 12 pixels.
		assertEquals("the view keeps him in its middle", hero.posX - Camera.viewWidth / 2, Camera.viewX, 12);
		Host.hold(Host.DOWN, 3);
		assertTrue(hero.posY > 190);
		// an enemy in front takes the hero's blow
		Element enemy = Element.findByType(5);
		enemy.posX = hero.posX + 20;
		enemy.posY = hero.posY;
		int life = enemy.life;
		Host.press(Host.FIRE);
		assertTrue("the blow takes the hero's attack", enemy.life <= life - Element.attack);
		// enemies and the archer's arrows hurt him back
		int heroLife = hero.life;
		Host.until("the hero is hurt", () -> hero.life < heroLife);
		Element archer = null;
		for (int i = 0; i < GameCanvas.elementCount; i++) {
			// The record whose readAttr(i, 2, 1) value is 12 is taken as the archer and activated;
			// if several match, the last one is kept.
			if (Element.readAttr(i, 2, 1) == 12) {
				archer = GameCanvas.activateElement(i);
			}
		}
		archer.posX = hero.posX + 100;
		archer.posY = hero.posY;
		int before = hero.life;
		// Column 0 of effect row 0 turning 1 marks the arrow; column 1 then shows it aimed at the
		// hero.
		Host.until("an arrow flies", () -> GamePlay.effectTable[0][0] == 1);
		assertEquals("at the hero", 1, GamePlay.effectTable[0][1]);
		Host.until("and hurts him", () -> hero.life < before);
	}
}
