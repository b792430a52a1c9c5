/*
 * Runs one level of side-scrolling play. loadLevel reads a script of segment lengths and spawn
 * events, and each update moves the player, drives up to four pooled enemies, clamps everything to
 * the current segment, resolves hits, moves the camera and spawns the next wave when one is due.
 * Enemy slots are live only while their bit in activeMask is set, and four item slots hold pickups
 * that either lie on the ground or wait for an enemy to die. When a wave's events belong to a
 * later stage, the right bound is extended, the camera scrolls on, and setStage then locks both
 * bounds to the new segment. start must run before loadLevel, which uses the player that start
 * creates.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
	private String nameText = "\u9646\u865e\u5019"; // 陆虞候
	private String nameList = "\u8d75\u94b1\u5b59\u674e\u5468\u5434\u90d1"	// 赵钱孙李周吴郑
			+ "\u738b\u51af\u9648\u8bf8\u536b\u848b\u6c88" + "\u97e9\u6768\u6731\u79e6\u5c24\u8bb8" // 王冯陈诸卫蒋沈韩杨朱秦尤许
			+ "\u4f55\u5415\u65bd\u5f20\u5b54\u66f9\u4e25" // 何吕施张孔曹严
			+ "\u534e\u91d1\u9b4f\u9676\u59dc"; // 华金魏陶姜
	
	public Actor player;
	
	/**
	 * weaponMode is 1 to 3; unlockedMask holds bit (mode - 1) for each mode the player may switch
	 * to, so 1 means only mode 1.
	 */
	public int lives = 3;
	public int score = 0;
	public int weaponMode = 1;
	public int unlockedMask = 1;

	private Actor[] enemies;
	/**
	 * actionX is the world x of the screen's left edge; standingY is the screen y passed to every
	 * draw as the ground offset.
	 */
	public int actionX;
	public int standingY;
	private int cameraTarget;
	private int[] slotInput;
	/**
	 * Bit i set means enemies[i] is in play; clear bits mark free slots that spawnWave reuses.
	 */
	public int activeMask;
	/**
	 * Item slots: slotItem 0 means empty. A dropped item either has world coordinates, or has
	 * slotY -100 with the owning enemy's index in slotX until that enemy dies.
	 */
	private int[] slotX;
	private int[] slotY;
	private byte[] slotItem;
	/**
	 * The enemy whose bar the top band shows, or -1 for none.
	 */
	private int selectedSlot = -1;
	private byte frameCounter;
	
	public Image hudIcon;
	public Image warningIcon;

	public GameScreen game;
	/**
	 * Indexed by an enemy's previous input nibble; larger entries widen the negative part of the
	 * random range in updateSlots, where a draw repeats that input.
	 */
	private static byte[] stepTable = { 0, 0, 6, 0, 0, 3, 6, 0, 6, 0 };

	/**
	 * Enemy Actors are allocated once and reused for every spawn.
	 */
	public Level(GameScreen game) {
		this.game = game;
		this.slotInput = new int[4];
		this.enemies = new Actor[4];
		for (int i = 0; i < 4; i++) {
			enemies[i] = new Actor(this.game);
		}
		this.slotX = new int[4];
		this.slotY = new int[4];
		this.slotItem = new byte[4];
	}
	
	public void start() {
		player = new Actor(game);
		player.setAction(0);
		player.health = 400;
		setWeaponMode(1);
	}
	
	public void loadLevel(int id) {
		// Level ids are 1-based entries of "/msn". After loading, all item slots and enemies are
		// cleared and the first wave is spawned at once.
		game.seekEntry("/msn", id - 1);
		loadData(GameScreen.dataStream);
		GameScreen.closeStream(GameScreen.dataStream);
		GameScreen.dataStream = null;
		player.health = 400;
		player.posX = 20;
		player.posY = 20;
		player.timer = 0;
		player.dir = 0;
		player.setAnim(1, 0);
		for (int i = 0; i < 4; i++) {
			slotItem[i] = 0;
		}
		activeMask = 0;
		spawnWave();
	}
	
	public void render(Graphics g) {
		renderBackground(g);
		renderItems(g);
		// Actors are drawn in passes of posY from 0 to 50 in steps of 5, so actors with a greater
		// posY overlap those painted earlier; each actor is drawn only in the pass equal to its
		// posY.
		for (int z = 0; z <= 50; z += 5) {
			if (this.player.posY == z) {
				this.player.draw(g, -this.actionX, this.standingY);
			}

			for (int i = 0; i < 4; i++) {
				if ((this.activeMask & (1 << i)) != 0
						&& this.enemies[i].posY == z) {
					this.enemies[i].draw(g, -this.actionX, this.standingY);
				}
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 22);
		renderHud(g);
		// With a kind 4 enemy in slot 0, its bar is always shown. Otherwise the last-hit enemy's
		// bar stays until drawSlotHealth returns -1.
		if (enemies[0].kind != 4) {
			selectedSlot = drawSlotHealth(g, selectedSlot);
		} else {
			drawSlotHealth(g, 0);
		}
		// frameCounter & 7 above 3 blinks the warning in 4-frame halves while a new segment is
		// being scrolled into.
		if (this.nextStage > 0 && (frameCounter & 7) > 3) {
			g.drawImage(this.warningIcon, 138, 37, 20);
		}
	}
	
	public void renderHud(Graphics graphics) {
		graphics.setColor(8912896);
		graphics.fillRect(0, 172, 176, 32);
		graphics.setColor(16763904);
		graphics.drawRect(1, 173, 173, 29);
		graphics.setColor(16777215);
		graphics.drawString("×" + this.lives, 85, 201, 36);
		graphics.drawString(this.score + "", 44, 195, 36);
		graphics.drawImage(this.hudIcon, 2, 164, 20);
		graphics.setColor(16777215);
		graphics.drawRect(148, 176, 24, 24);
		graphics.setColor(0);
		graphics.fillRect(149, 177, 23, 23);
		switch (this.weaponMode) {
		case 1:
			graphics.setColor(0);
			break;
		case 2:
			graphics.setColor(15753428);
			break;
		case 3:
			graphics.setColor(16711680);
		}

		graphics.fillArc(152, 180, 17, 17, 0, 360);
		// Weapon icons are image 53 + weaponMode, the same ids that items 2 and 3 use, so those
		// items look like the mode they grant.
		game.loadImage(53 + this.weaponMode, null, -1);
		graphics.drawImage(game.currentImage, 149, 177, 20);
		int i = 32;
		int j = 197;
		graphics.setColor(0);
		graphics.drawRect(i - 1, j - 1, 51, 4);
		graphics.setColor(16776960);
		// health >> 3 scales the 400 maximum to 50 px, which fits the 51-px frame; pendingGain
		// follows in dark red and shrinks by one per frame.
		graphics.fillRect(i, j, this.player.health >> 3, 3);
		if (this.player.pendingGain > 0) {
			graphics.setColor(8912896);
			graphics.fillRect(i + (this.player.health >> 3), j,
					this.player.pendingGain >> 3, 3);
			this.player.pendingGain -= 1;
		}
	}
	
	/**
	 * Returns the slot if it is active and not kind 3, else -1, which lets render drop a stale
	 * selection. Kind 4 uses the fixed nameText with its bar at x 45; other kinds show the one
	 * character of nameList at nameIndex, and a dead enemy gets a red cross.
	 */
	private int drawSlotHealth(Graphics graphics, int slot) { 
		if (slot < 0)return -1;
		if (this.enemies[slot].kind == 3)return -1;
		int i = 20;
		if (this.enemies[slot].kind == 4) {
			i = 45;
		}
		if ((this.activeMask & (1 << slot)) != 0) {
			graphics.setColor(0);
			graphics.fillRect(i, 3, (this.enemies[slot].health +
					this.enemies[slot].pendingGain) >> 3, 4);
			graphics.setColor(16776960);
			graphics.fillRect(i, 2, this.enemies[slot].health >> 3, 4);
			if (this.enemies[slot].pendingGain > 0) {
				graphics.setColor(8912896);
				graphics.fillRect(i + (this.enemies[slot].health >> 3), 2,
						this.enemies[slot].pendingGain >> 3, 4);
				this.enemies[slot].pendingGain -= 1;
			}
			if (this.enemies[slot].kind != 4) {
				graphics.setColor(0);
				graphics.drawSubstring(this.nameList,
						this.enemies[slot].nameIndex, 1, 3, 2, 20);
				graphics.setColor(16776960);
				graphics.drawSubstring(this.nameList,
						this.enemies[slot].nameIndex, 1, 2, 1, 20);
			} else {
				graphics.setColor(0);
				graphics.drawString(this.nameText, 3, 2, 20);
				graphics.setColor(16776960);
				graphics.drawString(this.nameText, 2, 1, 20);
			}
			if (this.enemies[slot].health <= 0) {
				graphics.setColor(16711680);
				graphics.drawLine(1, 2, 13, 14);
				graphics.drawLine(13, 2, 1, 14);
			}
			return slot;
		}
		return -1;
	}
	
	private void renderItems(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			// Items with negative slotY are waiting on an enemy and stay hidden; anchor 33 is
			// bottom plus horizontal center.
			if ((this.slotItem[i] > 0) && (this.slotY[i] >= 0)) {
				int j = -this.actionX + this.slotX[i];
				int k = this.standingY + this.slotY[i];
				game.loadImage(53 + this.slotItem[i], null, -1);
				graphics.drawImage(game.currentImage, j, k, 33);
			}
		}
	}
	
	public void handleKey(int key) {
		switch (key) {
		default:
			break;
		case 22:
			game.setNextState(20);
			break;
		case 48: {
			// switch to the next unlocked weapon mode
			int k = weaponMode % 3;
			do {
				if ((1 << k & unlockedMask) > 0) {
					setWeaponMode(k + 1);
					break;
				}
				k++;
				k %= 3;
			} while (k + 1 != weaponMode);
			break;
		}
		case 53:
			for (int j = 0; j < 4; j++) {
				// Reach is 5 in posY and less than the item image's frame height on either side in
				// x; the break takes only the first matching item per press.
				if ((this.slotItem[j] > 0)
						&& (Math.abs(this.slotY[j] - this.player.posY) <= 5)) {
					int i = game.getFrameHeight(53 + this.slotItem[j]);
					if ((this.player.posX < this.slotX[j] + i)
							&& (this.player.posX > this.slotX[j] - i)) {
						collectItem(j);
						player.setAnim(12, 0);
						GameApp.keysDown = 0;
						break;
					}
				}
			}
		}
	}
	
	public void update() {
		// A player in state 0 costs a life and skips the rest of the frame.
		if (this.player.state == 0) {
			loseLife();
			return;
		}
		frameCounter++;
		if (!player.tryMove(GameApp.keysDown)) {
			player.fall();
		} else {
			// A consumed input moves up one nibble, so the low nibble is free for the next key.
			GameApp.keysDown <<= 4;
		}
		GameApp.facingLeft = this.player.dir != 0;
		if ((this.player.state == 1) && (this.player.health <= 0)) {
			this.player.setAnim(2, 0);
		}
		updateSlots();
		if (this.player.posY < 0) {
			this.player.posY = 0;
		}
		if (this.player.posY > 50) {
			this.player.posY = 50;
		}
		// Player clamps run after enemies move and before collisions, so hits and the camera see
		// in-bounds positions.
		if (this.player.posX < minOffset) {
			this.player.posX = minOffset;
		}
		if (this.player.posX > maxOffset) {
			this.player.posX = maxOffset;
		}
		checkCollisions();
		updateCamera();
		updateStage();
	}
	
	private void updateStage() {
		int i;
		// While nextStage > 0, the camera is scrolling into a new segment. Once actionX passes
		// that segment's start (maxOffset minus its length), setStage locks the new bounds; until
		// then, minOffset trails the camera so nobody can go back, and enemies and items left of
		// the screen are dropped.
		if (this.nextStage > 0) {
			if (this.actionX > this.maxOffset
					- this.segmentLengths[this.nextStage]) {
				setStage(this.nextStage);
			} else {
				this.minOffset = this.actionX;
				for (i = 0; i < 4; i++) {
					if ((this.activeMask & (1 << i)) != 0) {
						if (this.enemies[i].posX < this.actionX) {
							this.activeMask &= ~(1 << i);
						}
					}
				}
				for (i = 0; i < 4; i++) {
					if ((this.slotItem[i] > 0) && (this.slotX[i] < this.actionX)) {
						this.slotItem[i] = 0;
					}
				}
			}
		}
		// A new wave spawns whenever no active enemy is of a kind other than 3, so kind 3 never
		// blocks progress.
		i = 1;
		for (int j = 0; j < 4; j++) {
			if ((this.activeMask & (1 << j)) != 0) {
				if (this.enemies[j].kind != 3) {
					i = 0;
					break;
				}
			}
		}
		if (i != 0) {
			spawnWave();
		}
	}
	
	private void updateCamera() {
		// The player is kept 44 px from the left edge with dir 0 and at 132 (44 from the right)
		// otherwise. The camera moves 5 px per update and snaps when within 5; for example, a
		// screen x of 60 against target 44 raises actionX by 5.
		if (this.player.dir == 0) {
			this.cameraTarget = 44;
		} else {
			this.cameraTarget = 132;
		}
		int i = this.player.posX - this.actionX;
		if (Math.abs(i - this.cameraTarget) < 5) {
			this.actionX = (this.player.posX - this.cameraTarget);
		} else {
			if (i > this.cameraTarget) {
				this.actionX += 5;
			}
			if (i < this.cameraTarget) {
				this.actionX -= 5;
			}
		}
		if (this.actionX < this.minOffset) {
			this.actionX = this.minOffset;
		}
		// This clamp comes last, so it wins when the segment is narrower than the 176-px screen.
		if (this.actionX + 176 > this.maxOffset) {
			this.actionX = (this.maxOffset - 176);
		}
	}
	
	public void updateSlots() {
		for (int i = 0; i < 4; i++) {
			if ((this.activeMask & (1 << i)) != 0) {
				this.slotInput[i] &= GameApp.keyMask;
				// A non-zero low nibble is an input not yet consumed, so it is pushed into the
				// history before the new choice is added.
				if ((this.slotInput[i] & 0xF) != 0) {
					this.slotInput[i] <<= 4;
				}
				int k = this.slotInput[i] >> 4 & 0xF;
				int m = 0;
				// Input 4 is forced when the enemy is more than 20 px from the player on the side
				// opposite its dir (left with dir 1, right with dir 0). Otherwise a negative
				// random draw repeats the previous input k, and a non-negative one becomes the new
				// input.
				if ((this.enemies[i].posX + 20 < this.player.posX)
						&& (this.enemies[i].dir == 1)) {
					m = 4;
				} else if ((this.enemies[i].posX - 20 > this.player.posX)
						&& (this.enemies[i].dir == 0)) {
					m = 4;
				} else {
					m = GameScreen.randomRange
					(-(stepTable[k] << 3), 9);
				}
				if (m < 0) {
					this.slotInput[i] += k;
				} else {
					this.slotInput[i] += m;
				}
				if (!this.enemies[i].tryMove(this.slotInput[i])) {
					this.enemies[i].fall();
				} else {
					this.slotInput[i] <<= 4;
				}
				// A dead enemy scores kind * 100, releases the item waiting on it at its own
				// position, and frees its slot.
				if (this.enemies[i].state == 0) {
					this.score += this.enemies[i].kind * 100;
					for (int n = 0; n < 4; n++) {
						if (this.slotX[n] == i) {
							this.slotX[n] = this.enemies[i].posX;
							this.slotY[n] = this.enemies[i].posY;
							break;
						}
					}
					this.activeMask &= ~(1 << i);
				} else {
					if ((this.enemies[i].state == 1)
							&& (this.enemies[i].health <= 0)) {
						this.enemies[i].setAnim(2, 0);
					}
					// Clamping also clears the enemy's input so it picks a fresh move next update.
					if (this.enemies[i].posY < 0) {
						this.slotInput[i] = 0;
						this.enemies[i].posY = (0);
					}
					if (this.enemies[i].posY > 50) {
						this.slotInput[i] = 0;
						this.enemies[i].posY = (50);
					}
					if (this.enemies[i].posX < this.minOffset) {
						this.slotInput[i] = 0;
						this.enemies[i].posX = (this.minOffset);
					}
					if (this.enemies[i].posX > this.maxOffset) {
						this.slotInput[i] = 0;
						this.enemies[i].posX = (this.maxOffset);
					}
				}
			}
		}
	}
	
	private void checkCollisions() {
		for (int i = 0; i < 4; i++) {
			if ((this.activeMask & (1 << i)) != 0) {
				// A negative checkHit result means no hit. On a hit, the enemy's current
				// pendingGain is scored before the weapon bonus: mode 2 adds 20 against kinds 1
				// and 4, and mode 3 adds 20 against kinds 2 and 4.
				int j = this.player.checkHit(this.enemies[i]);
				if (j >= 0) {
					this.score += this.enemies[i].pendingGain;
					switch (this.weaponMode) {
					case 1:
					default:
						break;
					case 2:
						switch (this.enemies[i].kind) {
						case 1:
						case 4:
							this.enemies[i].pendingGain += 20;
						}
						break;
					case 3:
						switch (this.enemies[i].kind) {
						case 2:
						case 4:
							this.enemies[i].pendingGain += 20;
						}
						break;
					}
					this.selectedSlot = i;
					this.slotInput[i] = 0;
					if (j > 0) {
						// The enemy index is packed from bit 24 up so spawnDrop can find whose
						// drop it is.
						spawnDrop(j + (i << 24));
					}
				}
				if (this.enemies[i].checkHit(this.player) >= 0) {
					if (this.player.state == 4)
						GameApp.vibrate(50, 120);
					GameApp.keysDown = 0;
				}
			}
		}
	}
	
	public void loseLife() {
		// Dropping below zero lives ends play through state 19. Otherwise the player reappears 30
		// px into the screen with full health and only mode 1 unlocked, and active enemies other
		// than kind 3 get animation 4 with timer 15.
		this.lives -= 1;
		if (this.lives < 0) {
			game.setNextState(19);
		} else {
			this.unlockedMask = 1;
			GameApp.keysDown = 0;
			this.player.health = 400;
			this.player.posX = (this.actionX + 30);
			this.player.posY = 20;
			this.player.timer = 60;
			this.player.dir = 0;
			GameApp.facingLeft = false;
			this.player.setAnim(13, 0);
			for (int i = 0; i < 4; i++) {
				if ((this.activeMask & (1 << i)) != 0) {
					if (this.enemies[i].kind != 3) {
						this.enemies[i].setAnim(4, 0);
						this.enemies[i].timer = 15;
					}
				}
			}
			setWeaponMode(1);
		}
	}
	
	private void spawnDrop(int hit) {
		// 4-bit drop item per hit type, packed into one long
		long drops = 28258859568345616L;
		// hit packs the enemy index from bit 24, a kind in bits 16 to 19 and a type in bits 0 to
		// 3; the type picks one 4-bit nibble of drops, and nibble 0 drops nothing.
		int kind = hit >> 16 & 0xF;
		int item = (int) (drops >> ((hit & 0xF) << 2) & 0xF);
		if (item == 0) {
			return;
		}
		// Kind 3 places the item at once where the enemy stands, overwriting slot 0 if all four
		// slots are taken. Other kinds drop only items 4 and up, after a random draw, and park
		// them hidden with the enemy index in slotX until updateSlots sees that enemy die; with no
		// free slot, the drop is lost.
		if (kind == 3) {
			for (int k = 0; k < 4; k++) {
				if (this.slotItem[k] == 0) {
					this.slotItem[k] = (byte) item;
					this.slotX[k] = this.enemies[hit >> 24].posX;
					this.slotY[k] = this.enemies[hit >> 24].posY;
					return;
				}
			}
			this.slotItem[0] = (byte) item;
			this.slotX[0] = this.enemies[hit >> 24].posX;
			this.slotY[0] = this.enemies[hit >> 24].posY;
		} else {
			if (item < 4) {
				return;
			}
			if (GameScreen.randomRange(-item, 1) > 0) {
				for (int k = 0; k < 4; k++) {
					if (this.slotItem[k] == 0) {
						this.slotItem[k] = (byte) item;
						this.slotX[k] = hit >> 24;
						this.slotY[k] = -100;
						return;
					}
				}
			}
		}
	}

	private void setWeaponMode(int mode) {
		this.weaponMode = mode;
		game.clearCache();
	}
	
	private void collectItem(int slot) {
		// Items 2 and 3 switch to and unlock weapon modes 2 and 3 (bits 2 and 4, matching
		// handleKey's 1 << k).
		switch (this.slotItem[slot]) {
		case 2:
			setWeaponMode(2);
			this.unlockedMask |= 2;
			this.score += 2000;
			break;
		case 3:
			setWeaponMode(3);
			unlockedMask |= 4;
			this.score += 2000;
			break;
		case 4:
			this.score += 1000;
			break;
		case 5:
			this.score += 2000;
			break;
		case 6:
			this.player.health += 80;
			break;
		case 7:
			this.player.health += 200;
			break;
		case 8:
			this.player.health = 400;
		}

		this.slotItem[slot] = 0;
		// Health past 400 becomes score at 10 per point; for example, 350 + 200 leaves health at
		// 400 and adds 1500.
		if (this.player.health > 400) {
			this.score += (this.player.health - 400) * 10;

			this.player.health = 400;
		}
	}
	
	/**
	 * stageIndex is the segment whose bounds are active; nextStage is the segment being scrolled
	 * into, or 0 or -1 when none. scriptIndex is the next event to spawn, and waveIndex is the
	 * last wave spawned.
	 */
	public int stageIndex;
	public int nextStage;
	public int scriptIndex;
	public int waveIndex = -1;
	public int minOffset;
	public int maxOffset;
	public byte[] sceneData;
	public int segmentCount;
	public int eventCount;
	public short[] segmentLengths;
	public byte[] spawnOffsetX;
	public byte[] spawnY;
	public byte[] spawnStage;
	public byte[] spawnWaveIndex;
	public byte[] spawnKind;
	public byte[] spawnDir;
	public byte[] spawnHealth;
	
	public void spawnWave() {
		if (this.nextStage > 0) {
			return;
		}
		// Running out of events grants a life and moves to state 18.
		if (this.scriptIndex >= this.eventCount) {
			this.lives += 1;
			game.setNextState(18);
			return;
		}
		int i = this.waveIndex + 1;
		// An event of a later stage only opens the next segment here; updateStage calls again
		// after setStage clears nextStage.
		if (this.spawnStage[this.scriptIndex] != this.stageIndex) {
			scrollToNextStage();
			return;
		}
		int j = 0;
		int k = this.scriptIndex;
		// All consecutive events with spawnWaveIndex equal to waveIndex + 1 spawn together, each into
		// the next free enemy slot.
		while (this.spawnWaveIndex[this.scriptIndex] == i) {
			// Takes the lowest free enemy slot.
			while ((this.activeMask & (1 << j)) != 0) {
				j++;
			}
			byte b = this.spawnKind[this.scriptIndex];
			if (b == 3) {
				this.enemies[j].health = this.spawnHealth[this.scriptIndex];
			} else {
				// Kind 3 keeps its raw health; other kinds are scaled by the level's healthScale.
				this.enemies[j].health = (this.spawnHealth[this.scriptIndex] * this.healthScale);
			}
			// Picks the nameList character shown in this enemy's HUD bar.
			this.enemies[j].nameIndex = GameScreen.randomRange(0, 31);
			this.enemies[j].setAction(b);
			this.activeMask |= (1 << j);
			// Spawn x is measured from the current stage's left bound, plus 64.
			this.enemies[j].posX = (this.minOffset
					+ this.spawnOffsetX[this.scriptIndex] + 64);
			this.enemies[j].posY = this.spawnY[this.scriptIndex];
			this.enemies[j].timer = 0;
			this.enemies[j].setAnim(1, 0);
			this.enemies[j].dir = this.spawnDir[this.scriptIndex];
			this.slotInput[j] = 0;
			j++;
			this.scriptIndex += 1;
			if (this.scriptIndex >= this.eventCount) {
				break;
			}
		}
		this.waveIndex = i;
		// Resets nextStage and the bounds for the spawned events' stage.
		setStage(this.spawnStage[k]);
	}
	
	/**
	 * Clears the script first so stale arrays are not reused. A failed read is swallowed, leaving
	 * arrays sized but partly filled.
	 */
	private void loadData(DataInputStream stream) {
		this.stageIndex = 0;
		this.nextStage = 0;
		this.scriptIndex = 0;
		this.waveIndex = -1;
		this.minOffset = 0;
		this.maxOffset = 0;
		this.segmentLengths = null;
		this.spawnOffsetX = null;
		this.spawnY = null;
		this.spawnStage = null;
		this.spawnWaveIndex = null;
		this.spawnKind = null;
		this.spawnDir = null;
		this.spawnHealth = null;
        try {
            // Layout: image id, one skipped byte, segment count (u8), event count (u16),
            // healthScale (u8), backdrop bits (long), a page block, the segment shorts, then
            // 7-byte events.
            byte imageid = stream.readByte();
            stream.readByte();
            game.backdropImage = null;
            game.backdropImage = game.createRawImage(115 + imageid - 1);
            this.segmentCount = stream.readUnsignedByte();
            this.eventCount = stream.readUnsignedShort();
            this.healthScale = stream.readUnsignedByte();
            this.backdropBits = stream.readLong();
            
            stream.readFully(game.pageData);
            
            this.segmentLengths = new short[this.segmentCount];
            this.spawnOffsetX = new byte[this.eventCount];
            this.spawnY = new byte[this.eventCount];
            this.spawnStage = new byte[this.eventCount];
            this.spawnWaveIndex = new byte[this.eventCount];
            this.spawnKind = new byte[this.eventCount];
            this.spawnDir = new byte[this.eventCount];
            this.spawnHealth = new byte[this.eventCount];

            for (int i = 0; i < this.segmentCount; i++) {
                this.segmentLengths[i] = stream.readShort();
                // Each segment gets 88 added; for example, a stored 176 becomes 264.
                this.segmentLengths[i] += 88;
            }
            for (int j = 0; j < this.eventCount; j++) {
                this.spawnStage[j] = stream.readByte();
                this.spawnWaveIndex[j] = stream.readByte();
                this.spawnKind[j] = stream.readByte();
                this.spawnOffsetX[j] = stream.readByte();
                this.spawnY[j] = stream.readByte();
                this.spawnDir[j] = stream.readByte();
                this.spawnHealth[j] = stream.readByte();
            }

        } catch (Exception ex) {
        }
        this.actionX = 0;
        this.standingY = 124;
	}
	
	public int healthScale;
	private long backdropBits;
	
	public void renderBackground(Graphics graphics) {
		int pagex = this.actionX / 48;
		int bx = -(this.actionX % 48);

		while (bx < 176) {
			// Tiles are 48 px wide with 2 bits per tile; value v draws column (v - 1) * 48 of
			// backdropImage.
			int pagenum = (int) ((this.backdropBits >> (pagex << 1)) & 0x3) - 1;
			GameScreen.drawClippedImage(graphics, game.backdropImage, bx, 22, pagenum * 48, 0, 48, 100);
			bx += 48;
			pagex++;
		}
		// Ground tiles are 64 px wide and start at -(actionX % 64) so they scroll with the camera.
		for (bx = -(this.actionX % 64); bx < 176; bx += 64) {
			graphics.drawImage(game.groundImage, bx, 122, 20);
		}
	}
	
	public void scrollToNextStage() {
		// Extends the right bound by the next segment so the camera can scroll on; minOffset stays
		// put until updateStage moves it.
		this.nextStage = (this.stageIndex + 1);
		this.maxOffset += this.segmentLengths[this.nextStage];
	}
	
	public void setStage(int stage) {
		// minOffset and maxOffset become the start and end of the given segment; with lengths 264
		// and 400, stage 1 gives 264 and 664. nextStage -1 lets spawnWave run again.
		this.stageIndex = stage;
		this.nextStage = -1;
		this.minOffset = 0;
		this.maxOffset = 0;
		for (int i = 0; i <= stage; i++) {
			this.minOffset = this.maxOffset;
			this.maxOffset += this.segmentLengths[i];
		}
	}
}
