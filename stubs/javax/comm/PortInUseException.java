package javax.comm;

/**
 * Stand-in for the Java Communications API's PortInUseException, which no registry serves.
 */
public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
