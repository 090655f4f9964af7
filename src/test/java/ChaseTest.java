/*
 * Plays the chase of stage 45 at story step 27. The minister must move right by himself. A gap of
 * 2990 keeps the chase on, while 3010 opens game-over menu 12. Fire then replays the stage, and
 * reaching him opens win menu 13 with the story at step 30.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chase at step 27: over 299 from the minister is game over; catching him wins. */
public class ChaseTest {
	@Test
	public void tooFarLosesAndCatchingWins() throws Exception {
		Host.level(45, 27);
		Host.readScript();
		Element minister = Element.minister;
		int x = minister.posX;
		Host.frame();
		assertTrue("the minister runs right", minister.posX > x);
		// 2990 and 3010 bracket the 299 limit of the class comment, at ten position units to one.
		minister.posX = Element.hero.posX + 2990;
		Host.frame();
		assertFalse("299 is still on", GamePlay.menuOpen);
		minister.posX = Element.hero.posX + 3010;
		Host.until("over 299 is game over", () -> GamePlay.menuOpen && GamePlay.menuMode == 12);
		// The host prints what a frame throws, and goes on.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Stderr is captured during the replay because a frame that throws is only printed; the
		// old stream is restored before the check.
		System.setErr(new PrintStream(printed, true));
		Host.press(Host.FIRE);
		Host.until("fire replays the chase", () -> GamePlay.sceneType == 5 && GamePlay.dialogActive);
		System.setErr(err);
		assertFalse("no frame of the replay throws: " + printed, printed.toString().contains("Exception"));
		Host.readScript();
		// Twenty units to the minister's left, on his row, counts as catching him.
		Element.hero.posX = Element.minister.posX - 20;
		Element.hero.posY = Element.minister.posY;
		Host.until("catching him wins", () -> GamePlay.menuOpen && GamePlay.menuMode == 13);
		assertEquals(30, GamePlay.storyStep);
		Host.press(Host.UP);
		Host.until("on to stage 46", () -> GamePlay.sceneType == 5 && GamePlay.stageIndex == 46);
	}
}
