package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Java Communications API's CommPortIdentifier, which no registry serves: only
 * the members the program calls, each handing the real work to PureJavaComm.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = purejavacomm.CommPortIdentifier.PORT_SERIAL;
	private purejavacomm.CommPortIdentifier port;

	private CommPortIdentifier(purejavacomm.CommPortIdentifier port) {
		this.port = port;
	}

	public static Enumeration getPortIdentifiers() {
		Vector ports = new Vector();
		for (Enumeration en = purejavacomm.CommPortIdentifier.getPortIdentifiers(); en.hasMoreElements();)
			ports.add(new CommPortIdentifier((purejavacomm.CommPortIdentifier) en.nextElement()));
		return ports.elements();
	}

	/** Takes a listed name such as "ttyS0", or a device path. */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		try {
			return new CommPortIdentifier(purejavacomm.CommPortIdentifier.getPortIdentifier(name));
		} catch (purejavacomm.NoSuchPortException e) {
			throw new NoSuchPortException(name);
		}
	}

	public int getPortType() {
		return port.getPortType();
	}

	public String getName() {
		return port.getName();
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		try {
			return new SerialPort((purejavacomm.SerialPort) port.open(owner, timeout));
		} catch (purejavacomm.PortInUseException e) {
			// javax.comm fills the exception's currentOwner field; this stub passes only the port
			// name.
			throw new PortInUseException(getName());
		}
	}
}
