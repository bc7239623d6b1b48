/**
 * Thrown when an IMG file can't be read or isn't laid out as an IMG file.
 */
public class IMGFileException extends Exception {
	/**
	 * Carries only a message, with no cause attached.
	 */
	public IMGFileException(String message) {
		super(message);
	}
}
