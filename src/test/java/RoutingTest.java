import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The rules the story's routing rests on: a win goes on by the story step (drawGameWin), game over
 * replays early steps from step 1 (where the menu stays shut), a menu restart on the scripted
 * stages plays the script again.
 */
public class RoutingTest {
	/**
	 * Forces the win screen (menu mode 13) at the given story step and checks which stage a key
	 * leads to: the step decides, not the stage just played.
	 */
	private static void winAt(int step, int stage) throws InterruptedException {
		Host.until("the level is drawn", () -> GamePlay.frameTick > 2);
		GamePlay.storyStep = step;
		GamePlay.menuOpen = true;
		GamePlay.menuMode = 13;
		Host.press(Host.UP);
		Host.until("the next level loads", () -> GamePlay.sceneType == 1);
		Host.until("the next level shows", () -> GamePlay.sceneType == 5);
		assertEquals("a win at step " + step, stage, GamePlay.stageIndex);
		Host.readScript();
	}

	@Test
	public void aWinGoesOnByTheStoryStep() throws Exception {
		// Each win loads the stage the one before it led to, so the order of these calls matters.
		Host.level(6, 4);
		winAt(4, 7);
		winAt(18, 8);
		winAt(7, 48);
		winAt(30, 46);
		winAt(22, 47);
		// steps 8, 10 and 20 go on in the story's own run (StoryTest)
	}

	@Test
	public void gameOverAndRestartReplayTheScript() throws Exception {
		Host.level(46, 1);
		Host.readScript();
		assertEquals(2, GamePlay.storyStep);
		GamePlay.menuOpen = true;
		// Mode 12 is game over, and fire replays.
		GamePlay.menuMode = 12;
		Host.press(Host.FIRE);
		Host.until("the level replays", () -> GamePlay.sceneType == 5 && GamePlay.dialogActive);
		assertEquals("early steps replay from step 1", 1, GamePlay.storyStep);
		Host.readScript();
		// the menu gate of stage 46: before step 3, with one soldier, the menu stays shut
		assertEquals(1, Element.soldierCount);
		Host.press(Host.LEFT_SOFT);
		assertEquals(false, GamePlay.menuOpen);
		Host.level(48, 25);
		GamePlay.storyStep = 26;
		GamePlay.menuOpen = true;
		GamePlay.menuMode = 0;
		// Cursor 1 is restart; with actionDelay at 1 it runs with no key pressed.
		GamePlay.cursorIndex = 1;
		GamePlay.actionDelay = 1;
		Host.until("the menu restarts the level", () -> GamePlay.sceneType == 1);
		Host.until("the level shows", () -> GamePlay.sceneType == 5);
		assertEquals("one step back: the script plays again", 25, GamePlay.storyStep);
	}
}
