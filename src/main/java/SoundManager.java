import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music cues through one MMAPI player at a time. Each cue is a row of the table whose
 * first value picks the file; media errors are printed and never reach the game loop.
 */
public class SoundManager {
	public String[] files;
	public int[][] table;
	public Player player = null;

	/**
	 * Only files and table are kept; each cue's first table value is an index into files.
	 */
	public SoundManager(String[] files, int[][] table, boolean[] loop, boolean preload) {
		this.files = files;
		this.table = table;
	}

	/**
	 * Stops the current player, then starts the cue's file; a loop count of -1 repeats forever.
	 */
	public void play(int cue, int loops) {
		// Stopping first means at most one player holds the device and its resources.
		stop();
		try {
			InputStream in = getClass().getResourceAsStream(files[table[cue][0]]);
			// A missing resource or an out-of-range cue throws here and ends up printed below.
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			// MMAPI refuses a loop count on a started player, so it is set before start(); 0 is
			// not a valid count.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and closes the current player, so the state reads as closed until the next cue.
	 */
	public void stop() {
		if (player == null) {
			return;
		}
		try {
			// A failing stop is only printed, so the player is still closed and dropped.
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		player.close();
		player = null;
	}

	/**
	 * With no player this reports CLOSED, the same as a closed one.
	 */
	public int getState() {
		if (player == null) {
			return Player.CLOSED;
		}
		return player.getState();
	}

	public void release() {
		stop();
	}
}
