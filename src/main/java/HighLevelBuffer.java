/**
 * This class can be used to write data to a packet, the writing twin of ParsableBuffer. Bytes,
 * shorts, ints and strings are written little-endian at a sequential data pointer.
 */
public class HighLevelBuffer {
	/** The current position in the buffer */
	private int position = 0;
	/** The actual buffer, zero-filled until written */
	private byte[] buffer;

	public HighLevelBuffer(int size) {
		buffer = new byte[size];
	}

	public void addByte(int b) {
		// Keeps the low 8 bits. Writing past the size throws ArrayIndexOutOfBoundsException.
		buffer[position++] = (byte) b;
	}

	/** Writes the low byte first: 0x1234 gives 0x34 0x12. */
	public void addShort(int s) {
		addByte(s);
		addByte(s >> 8);
	}

	/**
	 * The low short goes first: 0x12345678 gives 78 56 34 12.
	 */
	public void addInt(int i) {
		addShort(i);
		addShort(i >> 16);
	}

	/** Writes the characters, then a 0 byte. */
	public void addString(String s) {
		addStringNoNull(s);
		addByte(0);
	}

	public void addStringNoNull(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cut to its low byte.
			addByte(s.charAt(i));
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** Moves the position from where it is; a negative offset moves back. */
	public void setRelPosition(int offset) {
		position += offset;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
