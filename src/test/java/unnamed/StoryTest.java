/*
 * Plays the campaign on the phone's running game, each test picking up the state the previous one
 * left. The story text is checked for gradual drawing through the private lineIndex, charIndex and
 * textDone fields. The cutscene is checked through its phase sequence and final actor positions.
 * The rest of the campaign runs by forcing each level to its end and skipping texts and cutscenes
 * with -6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 开始游戏 on the game the phone runs, one step of the campaign after the other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	@Test
	public void a_storyTextDrawnRightToLeftThenContinue() throws Throwable {
		if (Phone.relay(this, "a_storyTextDrawnRightToLeftThenContinue")) return;
		GameScreen game = Phone.game();
		Phone.toMenu();
		// -5 on the menu's first entry starts the campaign in state 11.
		Phone.press(-5);
		Phone.await(11);
		Thread.sleep(1000);
		assertFalse((Boolean) Phone.field(game, "textDone"));
		Phone.press(-5);
		// A select pressed before textDone is set is ignored.
		assertEquals("select waits for the text", 11, game.state);
		int column = (Integer) Phone.field(game, "lineIndex");
		int row = (Integer) Phone.field(game, "charIndex");
		Thread.sleep(600);
		// lineIndex * 8 plus charIndex gives a position that must have grown over the 600 ms.
		assertTrue("one character after the other", (Integer) Phone.field(game, "lineIndex") * 8
				+ (Integer) Phone.field(game, "charIndex") > column * 8 + row);
		for (int i = 0; i < 300 && !(Boolean) Phone.field(game, "textDone"); i++) {
			Thread.sleep(50);
		}
		assertTrue((Boolean) Phone.field(game, "textDone"));
		Phone.press(-5);
		Phone.await(18);
	}

	@Test
	public void b_cutsceneFightersTalkInTheBox() throws Throwable {
		if (Phone.relay(this, "b_cutsceneFightersTalkInTheBox")) return;
		GameScreen game = Phone.game();
		Phone.await(12);
		Cutscene scene = game.cutscene;
		StringBuffer phases = new StringBuffer();
		// Polls every 10 ms while state 12 lasts, recording the phase only when it changes. The
		// expected pattern shows the phase cycle running twice in a row.
		for (int i = 0; i < 400 && game.state == 12; i++) {
			String phase = " " + Phone.field(scene, "phase");
			if (!phases.toString().endsWith(phase)) {
				phases.append(phase);
			}
			Thread.sleep(10);
		}
		assertTrue(phases.toString(), phases.toString().contains(" 1 0 -1 1 0 -1"));
		// The cutscene leaves the player at x 40 and the kind 1 foe at x 104, facing left.
		assertEquals(40, game.level.player.posX);
		Actor foe = (Actor) Phone.field(scene, "actor");
		assertEquals(1, foe.kind);
		assertEquals(104, foe.posX);
		assertEquals(1, foe.dir);
		Phone.await(17);
	}

	@Test
	public void c_campaignWithSkipsBackToMenu() throws Throwable {
		if (Phone.relay(this, "c_campaignWithSkipsBackToMenu")) return;
		GameScreen game = Phone.game();
		StringBuffer steps = new StringBuffer();
		for (int i = 0; i < 2000 && game.state != 1; i++) {
			int state = game.state;
			if (state == 10 || state == 11 || state == 12) {
				steps.append(" " + state);
				if (state == 10) {
					// In a level, moving the script to its end and clearing activeMask ends it
					// within a frame.
					game.level.scriptIndex = game.level.eventCount;
					game.level.activeMask = 0;
				} else {
					Phone.press(-6);
				}
				// Waits up to two seconds for the state to change, so each stay is logged once.
				for (int wait = 0; wait < 100 && game.state == state; wait++) {
					Thread.sleep(20);
				}
			}
			Thread.sleep(20);
		}
		assertEquals(" 10 12 10 12 10 12 10 11", steps.toString());
		Phone.await(1);
	}
}
