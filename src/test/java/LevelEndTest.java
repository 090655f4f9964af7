/*
 * Plays one stage to both of its endings. The hero's life is cut to 10 and an enemy is set beside
 * him until the game-over menu, mode 12, opens; fire then reloads the same stage with full life.
 * Every enemy but one is then killed to show the level goes on, and the last death brings the win
 * menu, mode 13, whose key press moves on to the next stage.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The hero's death ends in game over (fire replays); the last enemy falling wins. */
public class LevelEndTest {
	/**
	 * Activates every element record of the stage, so that all of them appear in
	 * GameCanvas.elements for the lookups and kills below.
	 */
	private static void activateAll() {
		for (int i = 0; i < GameCanvas.elementCount; i++) {
			GameCanvas.activateElement(i);
		}
	}

	@Test
	public void deathEndsTheGameAndTheLastEnemyWins() throws Exception {
		Host.toLevel(Host.RIGHT_SOFT, 28, 18);
		assertEquals("map id 28 draws its parallax layers", 3, GamePlay.sceneVariant);
		Element hero = Element.hero;
		hero.life = 10;
		activateAll();
		Element enemy = Element.findByType(5);
		enemy.posX = hero.posX + 20;
		enemy.posY = hero.posY;
		Host.until("the hero falls: game over", () -> GamePlay.menuOpen && GamePlay.menuMode == 12);
		assertTrue(hero.isDead());
		Host.press(Host.FIRE);
		Host.until("fire replays the level", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		Host.readScript();
		assertEquals(28, GamePlay.stageIndex);
		assertEquals(500, Element.hero.life);
		assertFalse(GamePlay.menuOpen);
		// every enemy but one falls: the level goes on; the last one wins it
		activateAll();
		Element last = null;
		// Walking the active list from its end keeps the first enemy found as the survivor and
		// kills the rest, so one enemy is left whatever their order.
		for (int i = GameCanvas.activeElementCount - 1; i >= 0; i--) {
			Element other = GameCanvas.elements[i];
			if (other.isEnemy()) {
				if (last == null) {
					last = other;
				} else {
					other.die();
				}
			}
		}
		// Twenty frames give a wrong early win time to show before the menu is checked shut.
		for (int i = 0; i < 20; i++) {
			Host.frame();
		}
		assertEquals(1, Element.enemiesLeft());
		assertFalse(GamePlay.menuOpen);
		last.die();
		Host.until("the win screen", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
		Host.press(Host.UP);
		Host.until("any key goes on by the story step", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		assertEquals(29, GamePlay.stageIndex);
	}
}
