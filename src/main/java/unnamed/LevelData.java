/*
 * Parses one fighter kind's animation table from a stream, in the layout the class comment gives.
 * It leaves the stream just after the move table, so the next record can follow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The moves of one kind of fighter: its animations and its move table. Read from /raw as an
 * animation count, then for each animation the state it sets, its frame count and five bytes a
 * frame (image, x step, flags, reach, damage), then ten bytes that give each keypad digit its
 * animation (0 for none). Flags: 0x80 an attack frame, 0x40 a heavy hit, the low 4 bits the drop
 * code.
 */
public class LevelData {
	public byte[] animState;
	public byte[][] frames;
	public byte[] moveTable = new byte[10];

	public LevelData(DataInputStream stream) throws IOException {
		int count = stream.readUnsignedByte();
		this.animState = new byte[count];
		this.frames = new byte[count][];
		for (int i = 0; i < count; i++) {
			this.animState[i] = stream.readByte();
			// Each frame takes five bytes, so a count of 3 reads a 15-byte array and never a
			// partial record.
			this.frames[i] = new byte[stream.readUnsignedByte() * 5];
			stream.readFully(this.frames[i]);
		}
		stream.readFully(this.moveTable);
	}
}
