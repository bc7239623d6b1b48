/**
 * This class can be used to read data information to a packet. You can parse
 * ints, shorts, bytes and strings with works on a sequential data pointer.
 */
public class ParsableBuffer {
	/** The current position in the buffer */
	private int position = 0;
	/** The saved position in the buffer */
	private int markedPosition = 0;
	/** The length of valid data */
	private int length = 0;
	/** The actual buffer */
	private byte[] buffer = null;
	
	/** Initialize the parser with a byte[] that will do. */
	public ParsableBuffer(byte[] buf) {
		buffer = buf;
		length = buf.length;
	}

	/** Initialize the parser by allocating a byte[] with a size as set in the parameter. */
	public ParsableBuffer(int bufferMaxLength) {
		buffer = new byte[bufferMaxLength];
		length = 0;
	}

	/** Add data from bytes to the end of this buffer */
	public void add(byte[] ibuffer) {
		add(ibuffer, 0);
	}

	/** Return the valid data of this buffer */
	public byte[] getBuffer() {
		// The backing array is returned as it is when it is exactly full; otherwise a trimmed copy
		// is made.
		if (length == buffer.length)
			return buffer;
		byte[] ret = new byte[length];
		for (int i = 0; i < length; i++) {
			ret[i] = buffer[i];	
		}
		return ret;

	}

	/** Add data from bytes to the end of this buffer starting at a certain position */
	public void add(byte[] ibuffer, int pos) {
		// Copies ibuffer from pos to its end; the array grows to exactly the needed size, with no
		// extra room.
		int newLength = length + (ibuffer.length - pos);
		if (newLength > buffer.length) {
			byte[] tmpBuf = new byte[newLength];
			for (int i = 0; i < length; i++) {
				tmpBuf[i] = buffer[i];
			}
			buffer = tmpBuf;
		}
		for (int i = 0; i < ibuffer.length - pos; i++) {
			buffer[i + length] = ibuffer[pos + i];
		}
		length = newLength;
	}
	/** Get a byte and update the position */
	public byte getByte() {
		return buffer[position++];
	}

	/** Get a short and update the position */
	public short getShort() {
		// Reads little-endian: bytes 0x34 0x12 give 0x1234.
		int sum = (buffer[position] & 0xFF) | ((buffer[++position] & 0xFF) << 8) ; 
		position++;
		return (short) sum;
	}

	/** Get an int and update the position */
	public int getInt() {
		// Four bytes are read low byte first; 01 00 00 00 gives 1.
		int sum = (buffer[position] & 0xFF) | ((buffer[++position] & 0xFF) << 8) | ((buffer[++position] & 0xFF) << 16) | ((buffer[++position] & 0xFF) << 24); 
		position++;
		return sum;
	}
	
	/** Get a string and update the position */
	public String getString() {
		StringBuffer sb = new StringBuffer();
		char character = 0;
		do {
			// Reads up to and including a zero byte, which is then dropped; a string with no zero
			// runs past the end and throws.
			sb.append(character = (char) (buffer[position++] & 0xFF));
		} while (character != 0);
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	/** Saves current position */
	public void markPosition() {
		markedPosition = position;
	}
	
	/** Restores saved position */
	public void revertMarked() {
		position = markedPosition;
	}

	/** Return true if the parser still have information to read */
	public boolean hasMoreData() {
		return position < length ? true : false;
	}
	
	/** Return the contents of the buffer converted to a Hex string */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Reads from the current position and moves it to the end.
		while (hasMoreData()) {
			sb.append(zeroPad(Integer.toHexString(getByte() & 0xFF), 2));
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Pad a string with zero to at least length positions.
	 */
	 private static String zeroPad(String s, int length) {
		 while (s.length() < length) {
		   s = "0" + s;
		 }
		 return s;
	 }
}
