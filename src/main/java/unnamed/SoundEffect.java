/*
 * Wraps a realized media Player for one numbered wave resource. Each instance is registered in a
 * static table by id, so that stopAll can reach every sound made.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound, /sound1.wav to /sound5.wav in the jar. Where the phone has no sound device the player
 * is left unmade and the sound stays silent.
 */
public class SoundEffect {
	/**
	 * 0 is silent; the options menu toggles it between 0 and 255.
	 */
	public static int volume = 255;
	private static SoundEffect[] sounds = new SoundEffect[6];

	private Player player;

	public SoundEffect(int id) {
		try {
			// A missing resource or a failed realize also lands in the catch.
			this.player = Manager.createPlayer("".getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
			this.player.realize();
		} catch (Exception ex) {
			this.player = null;
		}
		// id must lie from 0 to 5 to fit the table.
		sounds[id] = this;
	}

	public void play() {
		start(1);
	}

	public void playLoop() {
		start(-1);
	}

	private void start(int loops) {
		if (volume == 0 || this.player == null) {
			return;
		}
		try {
			// Stopping and rewinding first makes a sound restart from its beginning even while it
			// still plays. A loop count of -1 repeats until stopped.
			this.player.stop();
			this.player.setMediaTime(0);
			this.player.setLoopCount(loops);
			this.player.start();
		} catch (Exception ex) {
		}
	}

	public static void stopAll() {
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null && sounds[i].player != null) {
				try {
					sounds[i].player.stop();
				} catch (Exception ex) {
				}
			}
		}
	}
}
