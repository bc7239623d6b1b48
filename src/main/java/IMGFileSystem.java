import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the files of an IMG file: the description in its header, and the files its directory
 * lists, each gathered block by block. The IMG file is read when first asked, after the decoding
 * value of the Settings tab is set on it.
 */
public class IMGFileSystem implements IMGFileSystemInterface {
	private IMGFile file;
	private String name;
	private int blockSize;
	/** File names in directory order, null until the directory is read */
	private Vector names;
	/** Sizes (Integer) and block numbers (Vector of Integer), keyed by file name */
	private Hashtable sizes = new Hashtable();
	private Hashtable blocks = new Hashtable();

	public IMGFileSystem(IMGFile file) {
		this.file = file;
	}

	/**
	 * The directory is a run of 512-byte entries from 0x400 up to where file data begins. A file
	 * of more than 240 blocks has further entries of the same name; the entries with a blank name
	 * describe the header area itself.
	 */
	private void readDirectory() throws IMGFileException {
		// Read once. Every public read comes through here, getFile through getSize, so the XOR is
		// set before the first byte is read.
		if (names != null)
			return;
		// The value is taken once. A later change of the decoding value needs a new IMGFileSystem.
		DecodingValue decoding = (DecodingValue) GPSExplorer.getGui().getInstance("DecodingValue");
		file.setXOR(decoding.getXor());
		byte[] header = file.readMultiple(0, 512);
		if (!text(header, 0x10, 7).equals("DSKIMG"))
			throw new IMGFileException("Not an IMG file, DSKIMG missing");
		name = (text(header, 0x49, 20) + text(header, 0x65, 30)).trim();
		// Two to the power of the two bytes summed: 9 and 3 give 4096-byte blocks.
		blockSize = 1 << (header[0x61] + header[0x62]);
		int dataStart = little(file.readMultiple(0x40C, 4)).getInt(0);
		Vector found = new Vector();
		for (int offset = 0x400; offset < dataStart; offset += 512) {
			byte[] entry = file.readMultiple(offset, 512);
			String fileName = text(entry, 1, 11);
			// An entry counts only if its first byte is 1 and its name isn't blank.
			if (entry[0] != 1 || fileName.trim().length() == 0)
				continue;
			ByteBuffer fields = little(entry);
			Vector fileBlocks = (Vector) blocks.get(fileName);
			// The first entry of a name fixes its size and its place in list(); later entries only
			// add blocks.
			if (fileBlocks == null) {
				found.add(fileName);
				sizes.put(fileName, new Integer(fields.getInt(0x0C)));
				fileBlocks = new Vector();
				blocks.put(fileName, fileBlocks);
			}
			// Block numbers are unsigned 16-bit, ending at 0xFFFF (-1 as a short), at most (512 -
			// 0x20) / 2 = 240 per entry.
			for (int i = 0x20; i < 512 && fields.getShort(i) != -1; i += 2)
				fileBlocks.add(new Integer(fields.getShort(i) & 0xFFFF));
		}
		names = found;
	}

	private static ByteBuffer little(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The characters from offset up to a 0 byte, at most max of them. */
	private static String text(byte[] data, int offset, int max) {
		StringBuffer sb = new StringBuffer();
		for (int i = offset; i < offset + max && data[i] != 0; i++)
			sb.append((char) (data[i] & 0xFF));
		return sb.toString();
	}

	/** The description in the header, padding trimmed. */
	public String getName() throws IMGFileException {
		readDirectory();
		return name;
	}

	/**
	 * The map number that the 8-character file names carry, read as decimal.
	 */
	public int getNumber() throws IMGFileException {
		readDirectory();
		if (names.isEmpty())
			throw new NumberFormatException("No files");
		// "00000200RGN" gives 200. A name shorter than 8 characters or with non-digits throws.
		return Integer.parseInt(((String) names.get(0)).substring(0, 8), 10);
	}

	public String[] list() throws IMGFileException {
		readDirectory();
		return (String[]) names.toArray(new String[names.size()]);
	}

	public int getSize(String fileName) throws IMGFileException {
		readDirectory();
		Integer size = (Integer) sizes.get(fileName);
		if (size == null)
			throw new IMGFileException("No file " + fileName);
		return size.intValue();
	}

	public byte[] getFile(String fileName) throws IMGFileException {
		byte[] data = new byte[getSize(fileName)];
		Vector fileBlocks = (Vector) blocks.get(fileName);
		// The last block copies only the rest: 140100 bytes with 4096-byte blocks is 34 full
		// blocks plus 836 bytes.
		for (int i = 0; i < data.length; i += blockSize) {
			int block = ((Integer) fileBlocks.get(i / blockSize)).intValue();
			int length = Math.min(blockSize, data.length - i);
			System.arraycopy(file.readMultiple(block * blockSize, length), 0, data, i, length);
		}
		return data;
	}

	public int getRoutingId() throws IMGFileException {
		readDirectory();
		for (int i = 0; i < names.size(); i++) {
			// The first NOD name in directory order.
			if (((String) names.get(i)).endsWith("NOD"))
				return i;
		}
		return -1;
	}

	public void close() throws IMGFileException {
		file.close();
	}
}
