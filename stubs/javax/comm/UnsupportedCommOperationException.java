package javax.comm;

/**
 * Stand-in for the Java Communications API's UnsupportedCommOperationException, which no registry serves.
 */
public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
