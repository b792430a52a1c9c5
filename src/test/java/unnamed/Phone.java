/*
 * Hosts the game for tests. The first relay call starts MicroEmulator's headless runner on a
 * daemon thread and waits up to ten seconds for the MIDlet. Every test method then re-enters
 * through relay, so its body runs with the MIDlet's own classes. The other helpers reach private
 * state by reflection, send key codes straight to the displayed canvas, and poll the GameScreen's
 * state in 50 ms steps.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;

/**
 * Starts the game once a test JVM in MicroEmulator's headless host, as a phone starts it, and runs
 * each test body again inside the MIDlet's class loader, where the game's resources load.
 */
public final class Phone {
	private static Object midlet;

	/**
	 * Outside the MIDlet's class loader, runs the named test method of a copy of the test class
	 * loaded by it and returns true; inside, returns false, so that the body runs.
	 */
	public static boolean relay(Object test, String method) throws Throwable {
		// The name of the class loader's class tells whether this copy is already the one the
		// MIDlet loaded.
		if (test.getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
			return false;
		}
		// Synchronizing on the class lets only one headless host start.
		synchronized (Phone.class) {
			if (midlet == null) {
				Thread host = new Thread() {
					public void run() {
						org.microemu.app.Headless.main(new String[] {"unnamed.GameApp"});
					}
				};
				host.setDaemon(true);
				host.start();
				for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
					Thread.sleep(50);
				}
				midlet = MIDletBridge.getCurrentMIDlet();
			}
		}
		Object copy = midlet.getClass().getClassLoader().loadClass(test.getClass().getName())
				.getDeclaredConstructor().newInstance();
		try {
			copy.getClass().getMethod(method).invoke(copy);
		} catch (InvocationTargetException ex) {
			// Rethrowing the cause makes an assertion failure inside the copy fail this test with
			// its own message.
			throw ex.getCause();
		}
		return true;
	}

	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static GameApp app() throws Exception {
		Field field = GameApp.class.getDeclaredField("instance");
		field.setAccessible(true);
		return (GameApp) field.get(null);
	}

	/** The game the phone is running. */
	public static GameScreen game() throws Exception {
		return (GameScreen) field(app(), "game");
	}

	/** Presses and releases a key on the game's canvas, by its key code, as the phone does. */
	public static void press(int keyCode) throws Exception {
		GameApp.GameCanvas canvas = (GameApp.GameCanvas) Display.getDisplay(app()).getCurrent();
		canvas.keyPressed(keyCode);
		// A release always follows, so no key stays held. The 120 ms pause gives the loop thread
		// time to act on it.
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Waits up to ten seconds for the game to reach a state. */
	public static void await(int state) throws Exception {
		GameScreen game = game();
		// Also waits while nextState is 0 or more, so a transition still pending does not count as
		// arrived.
		for (int i = 0; i < 200 && (game.state != state || game.nextState >= 0); i++) {
			Thread.sleep(50);
		}
		Assert.assertEquals(state, game.state);
		// the transition's own work ends within the frame
		Thread.sleep(100);
	}

	/** From the title or any menu page, back to the main menu. */
	public static void toMenu() throws Exception {
		GameScreen game = game();
		for (int i = 0; i < 200 && game.state != 0 && game.state != 1 && game.state != 3 && game.state != 4; i++) {
			Thread.sleep(50);
		}
		if (game.state != 1) {
			// 53 leaves the title, state 0, and -6 leaves a menu page.
			press(game.state == 0 ? 53 : -6);
		}
		await(1);
	}
}
