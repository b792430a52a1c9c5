/*
 * Runs the game as a MIDlet. startApp builds the GameScreen and its canvas once, and each start
 * spawns a loop thread. Every frameDelay milliseconds that thread applies the pending state
 * transition, updates the game and repaints. Key events on the canvas become game key numbers for
 * the GameScreen, and in state 10 digit keys also feed the static input queue.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the GameScreen, shows it on a full-screen Canvas and runs the game loop. Key
 * codes are turned into the game's key numbers: digits 48 to 57 as they are, the game actions
 * UP 1, LEFT 2, RIGHT 5 and DOWN 6, 20 for FIRE, and the soft keys 21 (left) and 22 (right).
 */
public class GameApp extends MIDlet implements Runnable {
	/**
	 * The player's input queue: the pending keypad digit in the low 4 bits, the digits already
	 * taken above it.
	 */
	public static int keysDown;
	/**
	 * Keeps the pending digit and the two digits taken before it.
	 */
	public static int keyMask = 0xFFF;
	/**
	 * Set while the player faces left: queued digits are mirrored left and right.
	 */
	public static boolean facingLeft;

	/**
	 * Set by startApp so that the static helpers reach the running MIDlet.
	 */
	private static GameApp instance;
	private static long frameDelay = 80;

	private GameScreen game;
	private GameCanvas canvas;
	private Thread loop;

	public static void resetInput() {
		keysDown = 0;
		facingLeft = false;
	}

	public static void queueKey(int key) {
		// Mirroring swaps the left and right keypad columns: 1 becomes 3 and 6 becomes 4, while 2,
		// 5, 8 and 0 stay.
		int digit = key - 48;
		if (facingLeft) {
			switch (digit) {
			case 1: case 4: case 7:
				digit += 2;
				break;
			case 3: case 6: case 9:
				digit -= 2;
			}
		}
		// Example: keysDown 0x123 and digit 6 give (0x123 & 0xFFF & ~0xF) | 6 = 0x126. The low
		// nibble is replaced, not shifted.
		keysDown = (keysDown & keyMask & ~0xF) | digit;
	}

	public static void vibrate(int strength, int duration) {
		Display.getDisplay(instance).vibrate(duration);
	}

	public static void setFrameDelay(long delay) {
		frameDelay = delay;
	}

	public static void exitApp() {
		instance.loop = null;
		instance.notifyDestroyed();
	}

	protected void startApp() {
		instance = this;
		// A resumed MIDlet keeps its game and canvas; only the loop thread is made anew.
		if (game == null) {
			game = new GameScreen(this);
			game.initGame();
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
		}
		Display.getDisplay(this).setCurrent(canvas);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		// The thread runs only while it is the current loop. Clearing loop, or starting a newer
		// thread, stops it after the frame in progress.
		while (loop == self) {
			game.processTransition();
			game.update();
			canvas.repaint();
			// serviceRepaints waits for paint to run, so each frame is drawn before the sleep.
			canvas.serviceRepaints();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
			}
		}
	}

	class GameCanvas extends Canvas {
		protected void paint(Graphics g) {
			game.paintState(g);
		}

		private int gameKey(int keyCode) {
			if (keyCode >= 48 && keyCode <= 57) {
				return keyCode;
			}
			// Negative codes whose keyMap entry is 0 or more become 21 plus that entry. Other
			// negative codes fall through to the game actions.
			if (keyCode < 0 && -keyCode < game.keyMap.length && game.keyMap[-keyCode] >= 0) {
				return 21 + game.keyMap[-keyCode];
			}
			int action = getGameAction(keyCode);
			// Game actions keep their MIDP constant values except FIRE, which becomes 20. A key
			// with no action gives 0.
			return action == FIRE ? 20 : action;
		}

		protected void keyPressed(int keyCode) {
			int key = gameKey(keyCode);
			if (game.state == 10 && key >= 48) {
				queueKey(key);
			}
			game.handleKey(key);
		}

		protected void keyRepeated(int keyCode) {
			game.onKeyAction(gameKey(keyCode), 0);
		}

		protected void keyReleased(int keyCode) {
			game.onKeyRelease(gameKey(keyCode));
		}
	}
}
