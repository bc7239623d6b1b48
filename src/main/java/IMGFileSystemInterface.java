/**
 * The files of one map, as IMGFileWriter reads them.
 */
public interface IMGFileSystemInterface {
	/**
	 * The 11-character names of the files, e.g. "12345678RGN".
	 */
	public String[] list() throws IMGFileException;
	public byte[] getFile(String name) throws IMGFileException;
	/**
	 * The index in list() of the routing (NOD) file, -1 when there is none.
	 */
	public int getRoutingId() throws IMGFileException;
	public void close() throws IMGFileException;
}
