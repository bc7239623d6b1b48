/**
 * Thrown when preparing the maps for programming fails.
 */
public class ProgrammingException extends Exception {
	public ProgrammingException(String s) {
		super(s);
	}
}
