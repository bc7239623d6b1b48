package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Java Communications API's SerialPort, which no registry serves: only the
 * members the program calls, each handing the real work to PureJavaComm.
 */
public class SerialPort {
	public static final int DATABITS_8 = purejavacomm.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = purejavacomm.SerialPort.STOPBITS_1;
	public static final int PARITY_NONE = purejavacomm.SerialPort.PARITY_NONE;
	private purejavacomm.SerialPort port;

	/**
	 * Concrete here; in javax.comm SerialPort is an abstract CommPort subclass.
	 */
	SerialPort(purejavacomm.SerialPort port) {
		this.port = port;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		try {
			port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		} catch (purejavacomm.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(port.getName() + " at " + baudRate);
		}
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void close() {
		port.close();
	}
}
