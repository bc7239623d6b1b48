/**
 * Pairs a packet command number with its payload array, stored as given.
 */
public class GarminCommand {
 
	protected int command;
	protected byte[] buffer;


	public GarminCommand(int command, byte[] buffer) {
		this.command=command;
		this.buffer = buffer;
	}

	public int getCommand() {
		return command;
	}

	public byte[] getBuffer() {
		return buffer;
	}

}
