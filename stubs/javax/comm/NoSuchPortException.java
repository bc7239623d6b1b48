package javax.comm;

/**
 * Stand-in for the Java Communications API's NoSuchPortException, which no registry serves.
 */
public class NoSuchPortException extends Exception {
	public NoSuchPortException(String message) {
		super(message);
	}
}
