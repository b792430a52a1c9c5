/*
 * Holds one fighter's position, facing, health and animation, and steps it through the five-byte
 * frame records of its kind's LevelData. setAction must come before setAnim, because setAnim takes
 * the new state from that data. Each game frame, tryMove may start a move, fall advances one
 * frame, checkHit applies an attack frame to another actor, and draw blits the frame's image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One fighter or object, driven by its kind's LevelData. Kind 0 is the player, 1 to 4 enemies and
 * 3 a breakable object. dir 0 faces right, 1 left.
 */
public class Actor {
	public int posX;
	public int posY;
	public int dir;
	public int timer;
	public int health;
	public int pendingGain;
	public int state;
	public int kind;
	public int nameIndex;

	private GameScreen game;
	private LevelData data;
	private int anim;
	private int frame;

	public Actor(GameScreen game) {
		this.game = game;
	}

	public void setAction(int kind) {
		this.kind = kind;
		this.data = game.levelList[kind];
		this.pendingGain = 0;
	}

	public void setAnim(int anim, int frame) {
		this.anim = anim;
		this.frame = frame;
		// The state comes from the data, so which animations leave an actor free (state 1) is set
		// by the data file.
		this.state = data.animState[anim];
	}

	/**
	 * Starts the move of the keypad digit in the low 4 bits, seen from the actor's facing. Only a
	 * free actor (state 1) moves.
	 */
	public boolean tryMove(int input) {
		int digit = input & 0xF;
		if (this.state != 1 || data.moveTable[digit] == 0) {
			return false;
		}
		// Digits 2 and 8 shift depth by 5 at once. Digit 4 flips the facing before its animation
		// plays.
		switch (digit) {
		case 2:
			this.posY -= 5;
			break;
		case 8:
			this.posY += 5;
			break;
		case 4:
			this.dir ^= 1;
		}
		setAnim(data.moveTable[digit], 0);
		return true;
	}

	/**
	 * One frame of the current animation, moving posX by the frame's step towards the facing.
	 */
	public void fall() {
		byte[] frames = data.frames[this.anim];
		int step = frames[this.frame * 5 + 1];
		// Example: a step of 3 moves a right-facing actor to posX + 3 and a left-facing one to
		// posX - 3.
		this.posX += this.dir == 0 ? step : -step;
		if (this.timer > 0) {
			this.timer--;
		}
		// Once frame * 5 reaches the array length, the last frame has been played.
		if (++this.frame * 5 < frames.length) {
			return;
		}
		if (this.timer > 0 || this.state == 0 || this.state == 2) {
			// Held on the last frame while the timer runs; dying, once over, is done.
			this.frame--;
			if (this.timer == 0) {
				this.state = 0;
			}
		} else {
			// Any other finished animation returns the actor to animation 1.
			setAnim(1, 0);
		}
	}

	/**
	 * On an attack frame, hits other when it stands within reach in front and within 5 in depth,
	 * and returns its kind << 16 with the frame's drop code; otherwise -1.
	 */
	public int checkHit(Actor other) {
		int at = this.frame * 5;
		byte[] frames = data.frames[this.anim];
		int flags = frames[at + 2];
		if ((flags & 0x80) == 0 || other.state == 0 || other.state == 2 || other.state == 3
				|| other.state == 4 || other.timer > 0) {
			return -1;
		}
		// Distance is measured along the facing, so a target behind gives a negative dx and is
		// missed.
		int dx = this.dir == 0 ? other.posX - this.posX : this.posX - other.posX;
		if (dx < 0 || dx > frames[at + 3] || Math.abs(other.posY - this.posY) > 5) {
			return -1;
		}
		other.health -= frames[at + 4];
		other.pendingGain = frames[at + 4];
		other.setAnim((flags & 0x40) != 0 ? 4 : 3, 0);
		// Example: a kind 1 target hit by a frame with drop code 9 gives 0x10009.
		return (other.kind << 16) | (flags & 0xF);
	}

	public void draw(Graphics g, int x, int y) {
		int image = data.frames[this.anim][this.frame * 5];
		if (this.kind == 0) {
			// The player's image set follows weaponMode, while each enemy kind takes its own
			// pageData entry.
			game.loadImage(image, game.levelData, game.level.weaponMode - 1);
		} else {
			game.loadImage(image, game.level.sceneData, game.pageData[this.kind - 1]);
		}
		g.drawRegion(game.currentImage, 0, 0, game.currentImage.getWidth(), game.currentImage.getHeight(),
				this.dir == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, this.posX + x, y + this.posY,
				Graphics.BOTTOM | Graphics.HCENTER);
	}
}
