/**
 * An object interested in the packets the GPS unit sends.
 */
public interface GarminProtocolListener {
	/**
	 * Called on the dispatcher thread, one packet at a time, in arrival order.
	 */
	public void packetReceived(GarminCommand command);
}
