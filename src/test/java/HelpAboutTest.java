/*
 * Opens help (item 4, page 5) and about (item 5, page 6) from the main menu and checks that each
 * scrolls over the stage 1 backdrop before back reloads the menu. A last check wraps a
 * two-character text in a box one unit wide.
 */
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Help and about show their text over the stage 1 backdrop, scrolling; back returns. */
public class HelpAboutTest {
	private static void scrollsAndReturns(int item, int page) throws Exception {
		Host.choose(item);
		Host.until("the backdrop loads", () -> GamePlay.sceneType == 2);
		assertEquals(1, GamePlay.stageIndex);
		assertEquals(page, GamePlay.menuStage);
		Host.frame();
		// textMargins[1] serves as the box top and [3] as its height; the text moves up one unit a
		// frame, must leave through the top, then restarts at the bottom.
		assertTrue("the text is taller than its box", GamePlay.scrollMax > GamePlay.textMargins[3] - 20);
		int top = GamePlay.textMargins[1];
		int start = GamePlay.scrollOffset;
		Host.frame();
		assertEquals("the text scrolls up", start - 1, GamePlay.scrollOffset);
		Host.until("all of it passes the top", () -> GamePlay.scrollOffset + GamePlay.scrollMax < top + 3);
		Host.until("it starts again below", () -> GamePlay.scrollOffset >= top + GamePlay.textMargins[3] - 1);
		Host.press(Host.RIGHT_SOFT);
		Host.until("back loads the menu", () -> GamePlay.sceneType == 2 && GamePlay.stageIndex == 0);
		assertEquals(0, GamePlay.menuStage);
	}

	@Test
	public void helpAndAboutScrollOverTheirBackdrop() throws Exception {
		Host.toMainMenu(Host.RIGHT_SOFT);
		scrollsAndReturns(4, 5);
		scrollsAndReturns(5, 6);
		// a box narrower than a character still wraps the text, a character a line
		FutureTask<short[][]> wrap = new FutureTask<>(() -> Host.canvas.gameState.textRenderer.wrapLines("关于", 1));
		Thread wrapping = new Thread(wrap);
		wrapping.setDaemon(true);
		wrapping.start();
		assertEquals(2, wrap.get(60, TimeUnit.SECONDS).length);
	}
}
