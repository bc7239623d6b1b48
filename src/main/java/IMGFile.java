/**
 * Read access to the bytes of an IMG file, wherever they are kept (a file on disk or a RAM).
 */
public interface IMGFile {
	/**
	 * Returns size bytes from offset, XORed with the value set by setXOR.
	 */
	public byte[] readMultiple(int offset, int size) throws IMGFileException;
	public byte read(int offset) throws IMGFileException;
	/**
	 * Every later read is XORed with this value.
	 */
	public void setXOR(byte xor);
	public void close() throws IMGFileException;
}
