import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts LianpoMidlet in MicroEmulator's headless host (record stores in memory), takes over the
 * canvas's frame loop and steps frames by hand, pressing keys as a player does. The game's classes
 * are the test's own (the system class loader); see the pom for how their resources are found.
 */
public class Host {
	/**
	 * Raw key codes passed straight to keyPressed; they must match the codes the canvas maps to
	 * its actions.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public interface Condition {
		boolean met();
	}

	public static GameCanvas canvas;
	private static Graphics screen;
	private static DisplayAccess display;

	public static void start() throws Exception {
		// The system class loader makes the game's statics the ones the tests read and set.
		Headless.main(new String[] {"--usesystemclassloader", "LianpoMidlet"});
		long end = System.currentTimeMillis() + 20000;
		// startApp has run once the canvas and its game thread exist; the wait gives up after 20
		// s.
		while (GameCanvas.midlet == null || GameCanvas.midlet.canvas == null
				|| GameCanvas.midlet.canvas.gameThread == null) {
			assertTrue("the MIDlet starts", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		canvas = GameCanvas.midlet.canvas;
		// The host shows the canvas through its event queue, which starts the frame loop again
		// (perhaps in a second thread) and paints: stop the loops until none runs once every event
		// queued so far has run.
		do {
			CountDownLatch shown = new CountDownLatch(1);
			// callSerially runs after every event queued so far, so once the latch opens those
			// events have run.
			Display.getDisplay(GameCanvas.midlet).callSerially(shown::countDown);
			shown.await();
			canvas.stopThread();
			// Gives a loop that was told to stop time to leave run() before the check.
			Thread.sleep(10);
		} while (running("GameCanvas") != null);
		// Frames paint into this offscreen 176x220 image, not the host window.
		screen = Image.createImage(176, 220).getGraphics();
		display = MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
	}

	/**
	 * One frame, painted through the host's display as its window paints it (which prints what
	 * the paint throws and goes on). While a load runs, frames come slower: the loader thread
	 * works in its own time. The frame that ends a load waits for that thread to end: it looks at
	 * loadDone only every 50 ms, and a load begun before it has seen the last one end would run in
	 * two threads (on a phone, the next frame comes 80 ms later).
	 */
	public static void frame() throws InterruptedException {
		// Read before painting, because the paint is what can end the load.
		boolean loading = GamePlay.sceneType == 1;
		display.paint(screen);
		// The loader is the anonymous GamePlay$1; it is looked for only on the frame that ends a
		// load.
		Thread loader = loading && GamePlay.sceneType != 1 ? running("GamePlay$1") : null;
		if (loader != null) {
			loader.join();
		}
		// The longer pause during a load gives the loader thread time to work.
		Thread.sleep(loading ? 20 : 5);
	}

	/**
	 * A thread that runs the run() of the class, or null.
	 */
	private static Thread running(String runner) {
		// Every frame of each stack is checked, so a thread is found even when run() calls deeper
		// methods; the first match wins.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement call : thread.getStackTrace()) {
				if (call.getClassName().equals(runner) && call.getMethodName().equals("run")) {
					return thread;
				}
			}
		}
		return null;
	}

	public static void until(String what, Condition condition) throws InterruptedException {
		// Capped at 4000 frames, at least 20 s, and then the condition is asserted once more so
		// the failure names what never happened.
		for (int i = 0; i < 4000 && !condition.met(); i++) {
			frame();
		}
		assertTrue(what, condition.met());
	}

	public static void press(int key) throws InterruptedException {
		// One frame with the key down and one after release, so the game sees both.
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
		frame();
	}

	/**
	 * Moves the main menu's cursor down to the item and confirms it.
	 */
	public static void choose(int item) throws InterruptedException {
		// This relies on DOWN reaching the item.
		while (GamePlay.cursorIndex != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From a fresh start to the main menu, answering the music prompt with the given key.
	 */
	public static void toMainMenu(int musicKey) throws Exception {
		start();
		// The prompt is answered only on intro tick 24.
		until("the music prompt shows", () -> GamePlay.sceneType == 0 && canvas.gameState.introPlayer.introTicks == 24);
		press(musicKey);
		until("the title screen shows", () -> GamePlay.sceneState == 1);
		press(FIRE);
		until("the main menu loads", () -> GamePlay.sceneType == 2 && GamePlay.menuStage == 0);
	}

	/**
	 * Loads the stage at the story step, as the code's level changes do, starting the game first
	 * if it is not running yet; the opening script is still to be read.
	 */
	public static void level(int stage, int step) throws Exception {
		if (canvas == null) {
			toMainMenu(RIGHT_SOFT);
		}
		// The step is set before the change so the new stage opens with that step's script.
		GamePlay.storyStep = step;
		canvas.gameState.changeLevel(stage);
		// Waiting for the load state first keeps an old scene already at 5 from passing the next
		// wait.
		until("the level loads", () -> GamePlay.sceneType == 1);
		until("the level shows", () -> GamePlay.sceneType == 5);
	}

	/**
	 * From a fresh start to a level with its opening script read through.
	 */
	public static void toLevel(int musicKey, int stage, int step) throws Exception {
		toMainMenu(musicKey);
		level(stage, step);
		readScript();
	}

	/**
	 * The command of the script line to run or running now, or "" with no script running.
	 */
	public static String line() {
		if (!GamePlay.dialogActive) {
			return "";
		}
		// The command is field 1 of "speaker|command|arg|...|"; the pipe is escaped because split
		// takes a regex.
		return GamePlay.dialogLines[GamePlay.dialogIndex].split("\\|")[1];
	}

	/**
	 * Reads the running script, as the player does, up to the first line with this command.
	 */
	public static void readTo(String command) throws InterruptedException {
		// Capped at 400 frames; the assert below then names the command the script never reached.
		for (int i = 0; i < 400 && !line().equals(command); i++) {
			// Fire is pressed only while a line shows; other commands run on their own.
			boolean read = GamePlay.dialogVisible;
			if (read) {
				canvas.keyPressed(FIRE);
			}
			frame();
			if (read) {
				canvas.keyReleased(FIRE);
			}
		}
		assertEquals("the script reaches " + command, command, line());
	}

	/**
	 * Reads the running script's lines through, as the player does, with fire.
	 */
	public static void readScript() throws InterruptedException {
		// Capped at 400 presses, so a script that never ends cannot hang the test.
		for (int i = 0; i < 400 && (GamePlay.dialogActive || GamePlay.dialogVisible); i++) {
			press(FIRE);
		}
	}

	/**
	 * Holds a key down for some frames.
	 */
	public static void hold(int key, int frames) throws InterruptedException {
		canvas.keyPressed(key);
		for (int i = 0; i < frames; i++) {
			frame();
		}
		// One more frame so that the release is seen.
		canvas.keyReleased(key);
		frame();
	}
}
