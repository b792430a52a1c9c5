/*
 * Drives the running game from the title into the menus through its canvas, checking each arrival
 * with Phone.await. promptShown paints the screen off-screen and reports whether the 14-pixel band
 * from y 140 holds more than one colour, which is how the blinking prompt is seen. The tests share
 * the phone's one game, and each ends on a state the next one starts from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The splash, the title and the main menu, on the game the phone runs; in name order, as the
 * last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static boolean promptShown(GameScreen game) {
		Image screen = Image.createImage(176, 204);
		game.paintState(screen.getGraphics());
		int[] row = new int[176 * 14];
		screen.getRGB(row, 0, 176, 0, 140, 176, 14);
		for (int i = 0; i < row.length; i++) {
			// Any pixel that differs from the first means something is drawn in the band.
			if (row[i] != row[0]) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_splashThenBlinkingTitle() throws Throwable {
		if (Phone.relay(this, "a_splashThenBlinkingTitle")) return;
		GameScreen game = Phone.game();
		StringBuffer seen = new StringBuffer();
		// Polls every 20 ms for up to four seconds, recording each state the first time it is
		// seen, so the splash states are listed in the order entered.
		for (int i = 0; i < 200 && game.state != 0; i++) {
			if (seen.indexOf(" " + game.state) < 0) {
				seen.append(" " + game.state);
			}
			Thread.sleep(20);
		}
		assertTrue(seen.toString(), seen.toString().endsWith(" 60 61 62"));
		Phone.await(0);
		boolean on = false, off = false;
		// Samples until both a drawn and an empty band have been seen, for up to about three
		// seconds.
		for (int i = 0; i < 100 && !(on && off); i++) {
			boolean shown = promptShown(game);
			on |= shown;
			off |= !shown;
			Thread.sleep(30);
		}
		assertTrue("the prompt shows", on);
		assertTrue("the prompt blinks", off);
		Phone.press(55);
		Phone.await(1);
	}

	@Test
	public void b_menuMovesAndChooses() throws Throwable {
		if (Phone.relay(this, "b_menuMovesAndChooses")) return;
		Phone.toMenu();
		// Raw key codes go through GameCanvas.gameKey. Here negative codes move through the menu
		// entries, -5 opens one and -6 goes back.
		Phone.press(-3);
		Phone.press(-3);
		Phone.press(-3);
		Phone.press(-5);
		Phone.await(4);
		Phone.press(-6);
		Phone.await(1);
		// Digit keys move and choose in the menu as well.
		Phone.press(54);
		Phone.press(54);
		Phone.press(53);
		Phone.await(3);
	}

	@Test
	public void c_instructionsPageWithLeftAndRight() throws Throwable {
		if (Phone.relay(this, "c_instructionsPageWithLeftAndRight")) return;
		GameScreen game = Phone.game();
		Phone.toMenu();
		Phone.press(-4);
		Phone.press(-5);
		Phone.await(4);
		// pageCount and pageIndex are private fields, read through Phone.field.
		assertTrue("more lines than one page holds", (Integer) Phone.field(game, "pageCount") > 1);
		Phone.press(-4);
		assertEquals(1, Phone.field(game, "pageIndex"));
		Phone.press(-4);
		assertEquals("the last page stays", (Integer) Phone.field(game, "pageCount") - 1, Phone.field(game, "pageIndex"));
		Phone.press(52);
		assertEquals(0, Phone.field(game, "pageIndex"));
		Phone.press(-6);
		Phone.await(1);
	}

	@Test
	public void d_aboutAndBack() throws Throwable {
		if (Phone.relay(this, "d_aboutAndBack")) return;
		Phone.toMenu();
		Phone.press(-3);
		Phone.press(-3);
		Phone.press(-5);
		Phone.await(3);
		Phone.press(-6);
		Phone.await(1);
	}

	@Test
	public void e_exitEndsTheMidlet() throws Throwable {
		if (Phone.relay(this, "e_exitEndsTheMidlet")) return;
		GameApp app = Phone.app();
		Phone.toMenu();
		Phone.press(-3);
		Phone.press(-5);
		// The bridge class is looked up by name in the parent class loader, the one that runs the
		// emulator.
		Object current = GameApp.class.getClassLoader().getParent().loadClass("org.microemu.MIDletBridge")
				.getMethod("getCurrentMIDlet").invoke(null);
		assertNotSame(app, current);
		// After exit the app is no longer the emulator's current MIDlet, and its loop is cleared.
		assertFalse(Phone.field(app, "loop") != null);
	}
}
