/*
 * Plays the whole story from the first level-select entry, checking that each stage loads at the
 * expected story step. Four helpers stand for the ways a level ends: loaded waits for the next
 * stage and reads its opening script, win kills every live enemy and answers the win menu, holdOut
 * shortens the timer and reads the script its end starts, and leave puts the hero on the exit and
 * accepts the prompt. Where two loaded calls follow each other, the stage moves on by its script
 * alone. At the end every chapter and row of the level select must be unlocked.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The story's routing, played from the first level-select entry to the end as a
 * player finishes each level: reading the scripts, winning the fights, holding out the timed
 * modes, taking the exits and catching the minister.
 */
public class StoryTest {
	/**
	 * Waits through loading (type 1) into the shown level (type 5, past two frames), then checks
	 * stage and step before reading the opening script, so the step is the one on entry.
	 */
	private static void loaded(int stage, int step) throws InterruptedException {
		Host.until("stage " + stage + " loads", () -> GamePlay.sceneType == 1);
		Host.until("stage " + stage + " shows", () -> GamePlay.sceneType == 5 && GamePlay.frameTick > 2);
		assertEquals(stage, GamePlay.stageIndex);
		assertEquals("story step at stage " + stage, step, GamePlay.storyStep);
		Host.readScript();
	}

	private static void win() throws InterruptedException {
		for (int i = 0; i < GameCanvas.elementCount; i++) {
			GameCanvas.activateElement(i);
		}
		// Kills from the end of the active list and passes over enemies that are already dead.
		for (int i = GameCanvas.activeElementCount - 1; i >= 0; i--) {
			if (GameCanvas.elements[i].isEnemy() && GameCanvas.elements[i].isAlive()) {
				GameCanvas.elements[i].die();
			}
		}
		Host.until("the win screen", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
		Host.press(Host.UP);
	}

	private static void holdOut() throws InterruptedException {
		// With ten ticks left the timed mode ends at once; its end opens a dialog, which is then
		// read through.
		GamePlay.timeLeft = 10;
		Host.until("time runs out", () -> GamePlay.dialogActive);
		Host.readScript();
	}

	private static void leave() throws InterruptedException {
		// Putting the hero on the exit element brings up the leave prompt, menu mode 14, which
		// left soft accepts.
		Element exit = Element.findByType(10);
		Element.hero.posX = exit.posX;
		Element.hero.posY = exit.posY;
		Host.until("the prompt", () -> GamePlay.menuOpen && GamePlay.menuMode == 14);
		Host.press(Host.LEFT_SOFT);
	}

	@Test
	public void theStoryRunsFromTheFirstEntryToTheTitle() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		Host.choose(0);
		Host.press(Host.FIRE);
		loaded(48, 0);
		loaded(46, 1);
		win();
		loaded(5, 3);
		win();
		loaded(6, 4);
		win();
		loaded(7, 4);
		win();
		loaded(8, 4);
		win();
		loaded(48, 8);
		loaded(9, 9);
		assertEquals("the horse call mounts the hero", 29, Element.hero.type);
		win();
		loaded(47, 10);
		loaded(47, 14);
		win();
		loaded(48, 15);
		loaded(15, 16);
		assertEquals(3, GamePlay.dialogMode);
		holdOut();
		loaded(21, 18);
		holdOut();
		loaded(19, 20);
		win();
		loaded(48, 20);
		loaded(20, 21);
		loaded(46, 21);
		leave();
		// Stages 22 to 31 run in a row at story step 22, each won before the next one loads.
		for (int stage = 22; stage < 32; stage++) {
			loaded(stage, 22);
			win();
		}
		loaded(32, 22);
		loaded(48, 23);
		loaded(46, 24);
		loaded(48, 25);
		loaded(45, 27);
		assertEquals(2, GamePlay.dialogMode);
		// The hero stands ten pixels left of the minister at the same height, which counts as the
		// catch.
		Element.hero.posX = Element.minister.posX - 10;
		Element.hero.posY = Element.minister.posY;
		Host.until("catching the minister wins", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
		Host.press(Host.UP);
		loaded(46, 30);
		leave();
		loaded(34, 31);
		loaded(39, 34);
		Host.until("the script's win", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
		Host.press(Host.UP);
		loaded(40, 35);
		holdOut();
		loaded(41, 37);
		assertEquals(4, GamePlay.dialogMode);
		GamePlay.timeLeft = 10;
		Host.until("time runs out", () -> GamePlay.dialogActive);
		// When mode 4's timer ends, the enemy general is set to x 894 and mode 0 before the script
		// is read.
		assertEquals("the general is placed", 894, Element.enemyGeneral.posX);
		assertEquals("and stood down", 0, Element.enemyGeneral.mode);
		Host.readScript();
		loaded(42, 39);
		GamePlay.timeLeft = 10;
		Host.until("time runs out", () -> GamePlay.dialogActive);
		assertEquals(98, Element.enemyGeneral.posX);
		assertTrue("the raider is ended", Element.raider.isDead());
		Host.readScript();
		loaded(43, 42);
		win();
		loaded(44, 45);
		Host.until("the last script returns to the title", () -> GamePlay.sceneType == 2 && GamePlay.stageIndex == 0);
		// Five chapters of three rows each are checked in the unlocked table.
		for (int chapter = 0; chapter < 5; chapter++) {
			for (int row = 0; row < 3; row++) {
				assertTrue("entry " + chapter + "/" + row + " is unlocked", GamePlay.unlocked[chapter][row]);
			}
		}
	}
}
