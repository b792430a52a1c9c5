/*
 * Reads a counted list of strings from a stream and returns them by index.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * One table of text lines, read from where the stream stands: an unsigned short line count, then
 * each line in the stream's UTF form.
 */
public class TextTable {
	public int lineCount;
	private String[] lines;

	public TextTable(DataInputStream stream) {
		try {
			this.lineCount = stream.readUnsignedShort();
			this.lines = new String[this.lineCount];
			for (int i = 0; i < this.lineCount; i++) {
				this.lines[i] = stream.readUTF();
			}
		} catch (Exception ex) {
			// On a read failure lineCount drops to 0, so callers bounded by it read no line.
			this.lineCount = 0;
		}
	}

	public String getLine(int index) {
		return this.lines[index];
	}
}
