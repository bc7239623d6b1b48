/**
 * @see GPSExplorer
 */
public class SerialException extends Exception {
    /**
     * 
     * @param message message which will describe the exception
     */
	public SerialException(String message) {super(message);}
}
