/*
 * Checks the fight rules of level 1 on a fresh GameScreen built inside the running MIDlet. play
 * loads the level and enters state 10, press feeds keys the way the canvas does, frames calls
 * Level.update directly, and reflection reaches the private enemy and item slots. calm and face
 * put enemies into known states, so that one behaviour is checked at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Level 1 of /msn, played on a GameScreen of its own, one update a frame, as the phone's loop
 * plays it.
 */
public class FightTest {
	private GameScreen game;
	private Level level;

	private void play(int id) throws Exception {
		game = new GameScreen(Phone.app());
		game.initGame();
		game.level.loadLevel(id);
		// setNextState followed by processTransition applies the switch to state 10 at once, as
		// the loop does at the start of a frame.
		game.setNextState(10);
		game.processTransition();
		level = game.level;
	}

	/** What GameApp's canvas does with a key in a level. */
	private void press(int key) {
		// Only digit keys reach the input queue; soft keys and game actions go to handleKey alone.
		if (key >= 48) {
			GameApp.queueKey(key);
		}
		game.handleKey(key);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			level.update();
		}
	}

	private Actor enemy(int slot) throws Exception {
		return ((Actor[]) Phone.field(level, "enemies"))[slot];
	}

	/** Holds every enemy knocked down, so that the player is left alone. */
	private void calm() throws Exception {
		for (int i = 0; i < 4; i++) {
			if ((level.activeMask & 1 << i) != 0) {
				// Animation 4 with a huge timer holds each active enemy on its last frame, and
				// checkHit passes over any actor whose timer runs.
				enemy(i).setAnim(4, 0);
				enemy(i).timer = 100000;
			}
		}
	}

	private Actor face(int slot, int x) throws Exception {
		Actor enemy = enemy(slot);
		// Clearing the timer makes the enemy hittable, and matching posY keeps it within the
		// 5-unit depth reach.
		enemy.timer = 0;
		enemy.setAnim(1, 0);
		enemy.posX = x;
		enemy.posY = level.player.posY;
		return enemy;
	}

	private int[] items() throws Exception {
		return new int[] {((byte[]) Phone.field(level, "slotItem"))[0], ((byte[]) Phone.field(level, "slotItem"))[1]};
	}

	@Test
	public void walksStepsAndTurns() throws Throwable {
		if (Phone.relay(this, "walksStepsAndTurns")) return;
		play(1);
		calm();
		int x = level.player.posX;
		press(54);
		frames(10);
		// Ten frames of the walk triggered by digit 6 add 16 to posX.
		assertEquals(x + 16, level.player.posX);
		press(56);
		frames(5);
		// Digit 8 moves 5 deeper and digit 2 moves 5 back, so depth goes 20, 25, 20.
		assertEquals(25, level.player.posY);
		press(50);
		frames(5);
		assertEquals(20, level.player.posY);
		press(52);
		frames(5);
		assertEquals("4 turns round", 1, level.player.dir);
		press(52);
		frames(10);
		// The second 4, pressed after the turn, walks back to the starting x.
		assertEquals("facing left, 4 walks on", x, level.player.posX);
		for (int i = 0; i < 8; i++) {
			// onKeyAction with 52 is what keyRepeated sends while a key is held.
			game.onKeyAction(52, 0);
			frames(4);
		}
		assertTrue("a held key keeps walking", level.player.posX < x - 16);
	}

	@Test
	public void punchHitsAndScores() throws Throwable {
		if (Phone.relay(this, "punchHitsAndScores")) return;
		play(1);
		calm();
		Actor enemy = face(1, level.player.posX + 20);
		press(53);
		frames(3);
		// A punch takes 24 of the enemy's 60 health and adds the same 24 to the score.
		assertEquals(60 - 24, enemy.health);
		assertEquals(24, enemy.pendingGain);
		assertEquals(24, level.score);
		Image screen = Image.createImage(176, 204);
		level.render(screen.getGraphics());
		int[] bar = new int[1];
		// The pixel at (21, 3) lies on the bar drawn for the enemy just hit.
		screen.getRGB(bar, 0, 1, 21, 3, 1, 1);
		assertEquals("the hit enemy's bar", 0xFFFF00, bar[0] & 0xFFFFFF);
	}

	@Test
	public void hitsNeedReachFacingDepthAndNoTimer() throws Throwable {
		if (Phone.relay(this, "hitsNeedReachFacingDepthAndNoTimer")) return;
		play(1);
		calm();
		Actor player = level.player;
		Actor enemy = face(1, player.posX - 20);
		// On frame 2 of animation 5, the asserts below show a reach of exactly 30, a depth limit
		// of 5 and drop code 9.
		player.setAnim(5, 2);
		assertEquals("behind", -1, player.checkHit(enemy));
		enemy.posX = player.posX + 31;
		assertEquals("out of reach", -1, player.checkHit(enemy));
		enemy.posX = player.posX + 30;
		enemy.posY = player.posY + 10;
		assertEquals("another depth", -1, player.checkHit(enemy));
		enemy.posY = player.posY + 5;
		enemy.timer = 1;
		assertEquals("while its timer runs", -1, player.checkHit(enemy));
		enemy.timer = 0;
		// The expected value puts the enemy's kind 1 in the high half and drop code 9 in the low
		// bits.
		assertEquals(1 << 16 | 9, player.checkHit(enemy));
		assertEquals(3, enemy.state);
		// The hit left the enemy in state 3, which checkHit refuses, so a second call misses.
		assertEquals("already hit", -1, player.checkHit(enemy));
		enemy.setAnim(1, 0);
		player.setAnim(9, 2);
		// Frame 2 of animation 9 carries the heavy flag and 36 damage, so the enemy goes to state
		// 4.
		assertEquals(1 << 16 | 13, player.checkHit(enemy));
		assertEquals("a kick knocks down", 4, enemy.state);
		assertEquals(60 - 24 - 36, enemy.health);
	}

	@Test
	public void enemiesCloseInAndFightBack() throws Throwable {
		if (Phone.relay(this, "enemiesCloseInAndFightBack")) return;
		play(1);
		level.player.posX = 60;
		Actor enemy = enemy(1);
		enemy.dir = 0;
		frames(1);
		assertEquals("an enemy far off turns to the player", 1, enemy.dir);
		// Runs up to 4000 frames, stopping as soon as an enemy lands a hit on the player's 400
		// health.
		for (int i = 0; i < 4000 && level.player.health == 400; i++) {
			frames(1);
			press(48);
		}
		assertTrue(level.player.health < 400);
	}

	@Test
	public void wavesThenStageScroll() throws Throwable {
		if (Phone.relay(this, "wavesThenStageScroll")) return;
		play(1);
		// Making slot 1 a box, kind 3, checks that boxes survive the change of wave.
		enemy(1).setAction(3);
		calm();
		for (int wave = 0; wave < 2; wave++) {
			assertEquals(wave, level.waveIndex);
			assertEquals("the boxes in slots 0 and 1 stay", 3, enemy(1).kind);
			for (int i = 0; i < 4; i++) {
				// Every active non-box enemy is freed and given 0 health, so the wave can end. The
				// 40 frames that follow let the enemies fall and the next wave arrive.
				if ((level.activeMask & 1 << i) != 0 && enemy(i).kind != 3) {
					enemy(i).timer = 0;
					enemy(i).setAnim(1, 0);
					enemy(i).health = 0;
				}
			}
			frames(40);
			calm();
		}
		assertEquals("stage 0 is cleared, the scroll is pending", 1, level.nextStage);
		Image screen = Image.createImage(176, 204);
		int[] icon = new int[1];
		boolean blinked = false;
		for (int i = 0; i < 8; i++) {
			frames(1);
			level.render(screen.getGraphics());
			screen.getRGB(icon, 0, 1, 140, 40, 1, 1);
			// Sampling eight frames catches at least one phase with the icon's colour at (140,
			// 40).
			blinked |= (icon[0] & 0xFFFFFF) == 0xE02020;
		}
		assertTrue("the warning icon blinks", blinked);
		// Walking right pushes the view into stage 1, after which minOffset is 400 and the third
		// wave is due.
		for (int i = 0; i < 40 && level.stageIndex == 0; i++) {
			press(54);
			frames(8);
		}
		assertEquals(1, level.stageIndex);
		assertEquals(400, level.minOffset);
		assertEquals(2, level.waveIndex);
	}

	@Test
	public void boxDropsItemsToPickUp() throws Throwable {
		if (Phone.relay(this, "boxDropsItemsToPickUp")) return;
		play(1);
		calm();
		Actor box = face(0, level.player.posX + 20);
		press(53);
		frames(8);
		// The box starts with 30 health, and the punch leaves 6.
		assertEquals(30 - 24, box.health);
		assertEquals("a punch drops a score item at once", 4, items()[0]);
		// Digit 3's attack drops item code 6 into slot 1, while the punch had dropped code 4.
		press(51);
		frames(10);
		assertEquals("a flying kick drops health", 6, items()[1]);
		int score = level.score;
		// Digit 5 near an item picks it up within handleKey, before any frame runs. Code 4 adds
		// 1000 to the score.
		press(53);
		assertEquals("picking up", 5, level.player.state);
		assertEquals(score + 1000, level.score);
		frames(8);
		score = level.score;
		level.player.health = 350;
		press(53);
		// Health is capped at 400, and the assert expects the item to add 300 score on top.
		assertEquals(400, level.player.health);
		assertEquals("health over 400 turns into score", score + 300, level.score);
	}

	@Test
	public void enemyHidesItemShownWhenItFalls() throws Throwable {
		if (Phone.relay(this, "enemyHidesItemShownWhenItFalls")) return;
		play(1);
		calm();
		byte[] items = (byte[]) Phone.field(level, "slotItem");
		int[] depths = (int[]) Phone.field(level, "slotY");
		Actor enemy = null;
		// Repeats the punch until a hit drops an item, restoring the enemy's health each try, for
		// up to 300 tries.
		for (int i = 0; i < 300 && items[0] == 0; i++) {
			enemy = face(1, level.player.posX + 20);
			enemy.health = 60;
			press(53);
			frames(8);
		}
		assertEquals(4, items[0]);
		// A depth of -100 keeps the item off the field while its enemy still stands.
		assertEquals("hidden", -100, depths[0]);
		enemy.timer = 0;
		enemy.setAnim(1, 0);
		enemy.health = 0;
		frames(30);
		assertEquals("shown where it fell", enemy.posY, depths[0]);
	}

	@Test
	public void weaponsPickedUpAndCycled() throws Throwable {
		if (Phone.relay(this, "weaponsPickedUpAndCycled")) return;
		play(1);
		calm();
		// The box gets 100 health so that it survives both kicks that drop the weapons.
		face(0, level.player.posX + 20).health = 100;
		press(49);
		frames(12);
		press(55);
		frames(12);
		assertEquals(2, items()[0]);
		assertEquals(3, items()[1]);
		press(53);
		assertEquals(2, level.weaponMode);
		frames(8);
		press(53);
		assertEquals(3, level.weaponMode);
		assertEquals(7, level.unlockedMask);
		int[] colours = new int[6];
		for (int mode = 0; mode < 3; mode++) {
			// Each 48 advances weaponMode. The player and HUD are then drawn to sample the body
			// colour and the HUD icon at (151, 179).
			press(48);
			Image screen = Image.createImage(176, 204);
			level.player.draw(screen.getGraphics(), -level.actionX, level.standingY);
			level.renderHud(screen.getGraphics());
			int[] pixel = new int[2];
			screen.getRGB(pixel, 0, 1, level.player.posX - level.actionX, level.standingY + level.player.posY - 20, 1, 1);
			screen.getRGB(pixel, 1, 1, 151, 179, 1, 1);
			// colours holds the body colours at indices 0 to 2 and the icon colours at 3 to 5,
			// both indexed by weaponMode.
			colours[level.weaponMode - 1] = pixel[0] & 0xFFFFFF;
			colours[level.weaponMode + 2] = pixel[1] & 0xFFFFFF;
		}
		assertEquals("the player's colours", "4060c0 c040b0 d02020",
				Integer.toHexString(colours[0]) + " " + Integer.toHexString(colours[1]) + " " + Integer.toHexString(colours[2]));
		assertEquals("the weapon icon", "c0c0c0 f060d4 ff3030",
				Integer.toHexString(colours[3]) + " " + Integer.toHexString(colours[4]) + " " + Integer.toHexString(colours[5]));
		// Mask 5 keeps bits 0 and 2. From mode 3, the first press gives mode 1, and the second
		// passes over locked mode 2 to reach 3.
		level.unlockedMask = 5;
		press(48);
		press(48);
		assertEquals("locked weapon 2 is skipped", 3, level.weaponMode);
	}

	@Test
	public void lifeLostRespawnsThenGameOver() throws Throwable {
		if (Phone.relay(this, "lifeLostRespawnsThenGameOver")) return;
		play(1);
		calm();
		level.lives = 1;
		level.unlockedMask = 3;
		level.player.health = 0;
		for (int i = 0; i < 100 && level.lives == 1; i++) {
			frames(1);
		}
		assertEquals(0, level.lives);
		// Losing a life leaves only the first weapon unlocked. The player respawns 30 past actionX
		// in state 5 and is held there for 60 frames.
		assertEquals(1, level.unlockedMask);
		assertEquals(level.actionX + 30, level.player.posX);
		assertEquals(5, level.player.state);
		assertEquals("enemies are knocked down", 4, enemy(1).state);
		frames(59);
		assertEquals("held while the timer runs", 5, level.player.state);
		frames(2);
		assertEquals(1, level.player.state);
		level.player.health = 0;
		frames(30);
		// With no lives left, the next death queues state 19, and the left soft key (21) then
		// leads back to state 1.
		game.processTransition();
		assertEquals(19, game.state);
		game.handleKey(21);
		game.processTransition();
		assertEquals(1, game.state);
	}

	@Test
	public void lastWaveClearedGivesLifeAndLeaves() throws Throwable {
		if (Phone.relay(this, "lastWaveClearedGivesLifeAndLeaves")) return;
		play(1);
		int lives = level.lives;
		// Clearing the enemies and moving the script to its end finishes the last wave in one
		// frame. That adds a life and queues state 18.
		level.activeMask = 0;
		level.scriptIndex = level.eventCount;
		frames(1);
		assertEquals(lives + 1, level.lives);
		assertEquals(18, game.nextState);
	}

	@Test
	public void stageBoundsHoldThePlayer() throws Throwable {
		if (Phone.relay(this, "stageBoundsHoldThePlayer")) return;
		play(1);
		calm();
		// At depth 50 digit 8 leaves posY unchanged, and walking forward from x 395 stops at 400.
		level.player.posY = 50;
		press(56);
		frames(5);
		assertEquals(50, level.player.posY);
		level.player.posX = 395;
		press(54);
		frames(10);
		assertEquals(400, level.player.posX);
	}

	@Test
	public void pauseMenuSoundAndExit() throws Throwable {
		if (Phone.relay(this, "pauseMenuSoundAndExit")) return;
		play(1);
		// The right soft key (22) opens state 20, and FIRE (20) on its first entry returns to the
		// level.
		press(22);
		game.processTransition();
		assertEquals(20, game.state);
		press(20);
		game.processTransition();
		assertEquals("continue", 10, game.state);
		press(22);
		game.processTransition();
		// RIGHT (5) moves to the next entry, where each FIRE toggles the volume between 0 and 255.
		// One more RIGHT and FIRE open state 21.
		press(5);
		press(20);
		assertEquals(0, SoundEffect.volume);
		press(20);
		assertEquals(255, SoundEffect.volume);
		press(5);
		press(20);
		game.processTransition();
		assertEquals(21, game.state);
		press(22);
		game.processTransition();
		assertEquals(10, game.state);
		press(22);
		game.processTransition();
		// From a fresh pause, LEFT, FIRE and then the left soft key lead to state 1.
		press(2);
		press(20);
		game.processTransition();
		press(21);
		game.processTransition();
		assertEquals(1, game.state);
	}
}
