/*
 * Plays a scripted cutscene from a stream. load reads a dialogue table, a backdrop and a packed
 * frame script. Each render call then steps to the next frame and places either the cutscene's own
 * actor or the level's player for every entry of that frame. While a dialogue box is open (phase
 * not negative), frames stop advancing, so one piece of text holds the scene until its box has
 * opened, shown the text and closed. isFinished turns true once frameCount frames have been
 * stepped, and load must run before render because render reads the animData that load fills.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Cutscene {
	private TextTable dialogue;
	private Actor actor;
	private GameScreen game;
	
	public Cutscene(GameScreen game) {
		this.game = game;
		actor = new Actor(this.game);
		// header holds the current frame's three bytes (entry count, dialogue code, box style);
		// frameData holds one 6-byte entry.
		this.header = new byte[3];
		this.frameData = new byte[6];
	}
	
	/**
	 * Stream order is: the dialogue table, an image id, a skipped byte, frameCount (u16),
	 * dataLength (int), backdropBits, the page block, then dataLength bytes of frame script. A
	 * failed read is swallowed and leaves whatever was read before it; the level's player must
	 * already exist because its health is reset here.
	 */
	public void load(DataInputStream stream) {
		this.phase = -1;
		this.textTimer = 0;
		this.phaseTimer = 0;
		game.level.player.health = 400;
		dialogue = null;
		dialogue = new TextTable(stream);
        try {
            byte imageid = stream.readByte();
            stream.readByte();
            game.backdropImage = null;
            game.backdropImage = game.createRawImage(115 + imageid - 1);
            this.frameCount = stream.readUnsignedShort();
            this.dataLength = stream.readInt();
            this.backdropBits = stream.readLong();
            
            stream.readFully(game.pageData);
            
            this.animData = null;
  
			this.animData = new byte[dataLength];
			
            stream.readFully(animData);
        } catch (Exception ex) {
        }
        // Resets playback so the next render reads the first frame header at offset 0.
        this.frameIndex = 0;
        this.scrollX = 0;
        this.groundY = 122;
        this.dataPos = 0;
        this.dataOffset = 0;
	}
	
	private void loadFrame(int i) {
		// Entry i of the current frame starts at dataPos + 6 * i.
		int j = this.dataPos + i * 6;
		int k = 0;
		while (k < 6) {
			this.frameData[k] = this.animData[j];
			k++;
			j++;
		}
	}
	
	/**
	 * Frames lie back to back as a 3-byte header followed by header[0] entries of 6 bytes. The
	 * first call reads offset 0; later calls skip the previous frame, so a frame with 2 entries at
	 * offset 0 puts the next header at 0 + 3 + 12 = 15.
	 */
	private void advanceFrame() {
		int i = 0;
		if (this.frameIndex > 0) {
			this.dataOffset = this.dataOffset + 3 + this.header[0] * 6;
		}
		int j = this.dataOffset;
		while (i < 3) {
			this.header[i] = this.animData[j];
			i++;
			j++;
		}
		this.frameIndex += 1;
		// A frame with no entries keeps the previous entryCount and dataPos, so the same actors
		// are redrawn.
		if (this.header[0] > 0) {
			this.entryCount = this.header[0];
			this.dataPos = (this.dataOffset + 3);
		}
	}

	public boolean isFinished() {
		return this.frameIndex >= this.frameCount;
	}

	private long backdropBits;

	public void renderBackground(Graphics graphics) {
		// Tiles are 48 px wide and each takes two bits of backdropBits starting at tile scrollX /
		// 48, so covering 176 px needs at most five tiles.
		int i = this.scrollX / 48;
		int j = this.scrollX % 48;
		for (int k = -j; k < 176; i++) {
			int l = (int) ((this.backdropBits >> (i << 1)) & 0x3) - 1;
			GameScreen.drawClippedImage(graphics, game.backdropImage, k, 22, l * 48, 0, 48, 100);
			k += 48;
		}
		for (int k = -j; k < 176; i++) {
			graphics.drawImage(game.groundImage, k, 122, 20);
			k += 64;
		}
	}
	
	private int scrollX;
	private int groundY;
	private int frameCount;
	private int frameIndex;
	private int dataLength;
	private int dataPos;
	private int dataOffset;
	private byte[] animData;
	private byte[] header;
	private byte entryCount;
	private byte[] frameData;
	/**
	 * phase is -1 with no dialogue, 1 while the box opens and 0 while it closes; phaseTimer counts
	 * the 5 animation steps and textTimer the text display.
	 */
	private byte phase;
	private byte phaseTimer;
	private byte textTimer;

	public void render(Graphics graphics) {
		if (this.phase < 0) {
			advanceFrame();
		}
		// A header[1] of zero or more starts a dialogue for this frame; a negative value means the
		// frame has no text.
		if ((this.header[1] >= 0) && (this.phase < 0)) {
			this.phase = 1;
			this.phaseTimer = 5;
		}
		renderBackground(graphics);
		for (int k = 0; k < this.entryCount; k++) {
			loadFrame(k);
			// A positive action byte drives the cutscene's actor; zero or less reuses the level's
			// player. X is the signed byte plus 64, so it spans -64 to 191.
			if (this.frameData[0] > 0) {
				this.actor.setAction(this.frameData[0]);
				this.actor.posX = (this.frameData[1] + 64);
				this.actor.posY = this.frameData[2];
				this.actor.timer = 0;
				this.actor.setAnim(this.frameData[3], this.frameData[4]);
				this.actor.dir = this.frameData[5];
				this.actor.draw(graphics, -this.scrollX, this.groundY);
			} else {
				game.level.player.posX = (this.frameData[1] + 64);
				game.level.player.posY = this.frameData[2];
				game.level.player.timer = 0;
				game.level.player.setAnim(this.frameData[3], this.frameData[4]);
				game.level.player.dir = this.frameData[5];
				game.level.player.draw(graphics, -this.scrollX, this.groundY);
			}
		}
		if (this.phase >= 0) {
			drawDialogue(graphics);
		}
	}
	
	private void drawLetterbox(Graphics graphics, int bar) {
		int i = 0;
		// i is the shrink step: opening (phase 1) runs 5 down to 0 with phaseTimer, and closing
		// (phase 0) runs 0 up to 5.
		switch (this.phase) {
		case 0:
			i = 5 - this.phaseTimer;
			break;
		case 1:
			i = this.phaseTimer;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 12);
		graphics.fillRect(0, 160, 176, 12);
		graphics.setColor(0);
		// The box is 174 - 25i wide and 40 - 8i tall. With bar 0 its top also moves down 8i, so
		// the bottom stays at 166; for example, i = 5 gives a 49-px wide, zero-height box.
		graphics.fillRoundRect(2, 126 + (bar == 0 ? i * 8 : 0), 174 - i * 25,
				40 - i * 8, 4, 4);
		graphics.setColor(16777215);
		graphics.fillRoundRect(0, 124 + (bar == 0 ? i * 8 : 0), 174 - i * 25,
				40 - i * 8, 3, 3);
		// The icon appears only once the box is fully open and bar is 0.
		if (this.phaseTimer > 0)
			return;
		if (bar != 0)
			return;

		graphics.drawImage(game.dialogueIcon, 20, 164, 20);
		
	}
	
	private void drawDialogue(Graphics graphics) {
		drawLetterbox(graphics, this.header[2]);
		// When phaseTimer reaches 0, textTimer starts at 15. The next two calls take it to 14 and
		// 13 without text, text then shows while it runs from 12 down to 1 (12 renders), and at 0
		// the box starts closing. When closing ends, phase returns to -1 so render advances frames
		// again.
		if (this.phaseTimer > 0) {
			this.phaseTimer -= 1;
			if (this.phaseTimer == 0) {
				this.textTimer = 15;
				if (this.phase == 0) {
					this.phase = -1;
					return;
				}
			}
		}
		if (this.phaseTimer > 0) {
			return;
		}
		this.textTimer -= 1;
		if (this.textTimer > 12) {
			return;
		}
		if (this.textTimer == 0) {
			this.phase = 0;
			this.phaseTimer = 5;
			return;
		}
		int i = this.header[1];
		int j = i >> 1;
		int k = i & 0x1;
		graphics.setColor(0);
		graphics.drawString(dialogue.getLine(j), 7, 126, 20);
		if (k > 0) {
			graphics.drawString(dialogue.getLine(j + 1), 7, 145, 20);
		}
	}
}
