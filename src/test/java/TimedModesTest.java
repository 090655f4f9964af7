/*
 * Covers the timed dialog modes, one test each, by loading a stage whose script sets the mode and
 * then cutting timeLeft to 10 so that the end comes quickly. Mode 2 ends in game over. Mode 3
 * spawns waves that a crossbowman shoots, each fall raising the bonus, and ends in a win at a step
 * with no script. Mode 4 sends a raider left, brings it back to the spawn point when it is stuck,
 * and loses once it reaches the left end.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The timed modes that property sets: 2, 3 (waves, bonus) and 4 (the raider). */
public class TimedModesTest {
	/**
	 * Spawned enemies are told apart from loaded ones by dataIndex 9999 with type 5; the first
	 * match in the active list is returned, or null while there is none.
	 */
	private static Element spawned() {
		for (int i = 0; i < GameCanvas.activeElementCount; i++) {
			if (GameCanvas.elements[i].dataIndex == 9999 && GameCanvas.elements[i].type == 5) {
				return GameCanvas.elements[i];
			}
		}
		return null;
	}

	@Test
	public void mode2RunsOutIntoGameOver() throws Exception {
		Host.level(45, 27);
		Host.readScript();
		assertEquals(2, GamePlay.dialogMode);
		GamePlay.timeLeft = 10;
		Host.until("time runs out: game over", () -> GamePlay.menuOpen && GamePlay.menuMode == 12);
	}

	@Test
	public void mode3SendsWavesRaisesTheBonusAndWinsOnTime() throws Exception {
		Host.level(15, 16);
		Host.readScript();
		assertEquals(3, GamePlay.dialogMode);
		Host.until("a wave sets out from the spawn point", () -> spawned() != null);
		Element enemy = spawned();
		assertEquals(Element.spawnPoint.posY, enemy.posY);
		assertTrue(enemy.isEnemy());
		// it comes by itself within the crossbowman's range, who shoots at it in this mode
		Element crossbow = Element.findByType(9);
		Host.until("the wave comes within range", () -> enemy.posX - crossbow.posX <= GameCanvas.screenWidth);
		Host.until("the crossbowman shoots", () -> GamePlay.effectTable[0][0] == 1 && GamePlay.effectTable[0][4] == 0);
		Host.until("the fallen enemy raises the bonus", () -> GamePlay.bonus > 0);
		// Only the remainder below 1000 is checked, so a bonus of 100 or of 1100 both pass.
		assertEquals(100, GamePlay.bonus % 1000);
		// Step 16 is set so that the timeout finds no script to play and opens the win menu.
		GamePlay.storyStep = 16;
		GamePlay.timeLeft = 10;
		Host.until("time out at a step with no script: the win", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
	}

	@Test
	public void mode4RaiderIsSentBackWhenStuckAndLosesAtTheLeftEnd() throws Exception {
		Host.level(41, 37);
		Host.readScript();
		assertEquals(4, GamePlay.dialogMode);
		Element raider = Element.raider;
		int x = raider.posX;
		Host.frame();
		assertTrue("the raider walks left", raider.posX < x);
		Element soldier = Element.findByType(2);
		soldier.posX = raider.posX - 15;
		soldier.posY = raider.posY;
		// everyone holds still: the soldier blocks without fighting
		Element.disableAll();
		Host.frame();
		assertTrue(raider.isStuck());
		Host.until("a stuck raider is sent back", () -> raider.returning);
		Element.enableAll();
		// The raider's x may differ from the spawn point's x by up to 3.
		assertEquals("to the spawn point", Element.spawnPoint.posX, raider.posX, 3);
		assertTrue(raider.isAlive());
		// At x 2 the raider is at the map's left end, where the mode ends in game over.
		raider.posX = 2;
		Host.until("the raider at the left end loses", () -> GamePlay.menuOpen && GamePlay.menuMode == 12);
	}
}
