/*
 * Starts the MIDlet and checks the state right away: the loading scene, the stage count and the
 * model data read from resources. It then waits for the intro scene with the music prompt, and
 * checks the prompt's scene state and one text read from resources.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The MIDlet starts, loads its data, shows the loading screen, then the music prompt. */
public class StartTest {
	@Test
	public void startShowsLoadingThenTheMusicPrompt() throws Exception {
		Host.start();
		assertEquals("the loading screen comes first", 1, GamePlay.sceneType);
		assertEquals("addi.bin names 49 stages", 49, GamePlay.stageCount);
		assertNotNull("img.bin and mod.bin are read", GameCanvas.modelData);
		Host.until("the intro logo with the music prompt", () -> GamePlay.sceneType == 0
				&& Host.canvas.gameState.introPlayer.introTicks == 24);
		assertEquals(4, GamePlay.sceneState);
		assertEquals("the texts are read", "是否离开此地？\n左软键确认，右软键返回。", GamePlay.texts[StoryData.PROMPT_TEXT]);
	}
}
