import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * The serial link to a Garmin unit. A packet goes out as DLE, id, size, data, checksum, DLE, ETX,
 * every DLE inside size, data and checksum sent twice, and the sender waits for the unit's ACK. A
 * thread reads the port, answers each packet with ACK (or NAK on a bad checksum) and hands it to
 * the listeners on a thread of its own, so listeners can send packets from packetReceived.
 */
public class GarminProtocol {
	private static final int DLE = 0x10;
	private static final int ETX = 0x03;
	private static final int ACK = 6;
	private static final int NAK = 21;
	/** Milliseconds a sender waits for the ACK */
	private static final int ACK_TIMEOUT = 5000;
	/** Sends of one packet that the unit may answer with NAK before the sender gives up */
	private static final int SEND_TRIES = 3;

	private SerialPort port;
	private OutputStream out;
	/** ACK or NAK for the packet being sent, -1 while none has come */
	private int reply = -1;
	/**
	 * Guards reply. The reader thread sets it and notifies; the sending thread waits on it.
	 */
	private Object replyLock = new Object();
	private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	/** Calls the listeners one packet at a time, in arrival order */
	private ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GarminProtocol listeners");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Closes any open port, then opens the named one at 9600 baud, 8N1, and starts reading it.
	 */
	public synchronized void setPort(String name) throws SerialException {
		if (port != null)
			port.close();
		// out is null until a port is open, so write() throws instead of using the old port's
		// stream.
		port = null;
		out = null;
		if (name == null)
			throw new SerialException("No serial port to open");
		try {
			port = CommPortIdentifier.getPortIdentifier(name).open("GPSExplorer", 2000);
			port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			final InputStream in = port.getInputStream();
			out = port.getOutputStream();
			Thread reader = new Thread("GarminProtocol reader " + name) {
				public void run() {
					readPackets(in);
				}
			};
			// Daemon, so the reader never keeps the program running.
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			if (port != null)
				port.close();
			port = null;
			throw new SerialException("Can't open serial port " + name + ": " + e);
		}
	}

	public synchronized void setBaudRate(int baudRate) throws SerialException {
		if (port == null)
			throw new SerialException("No serial port open");
		try {
			port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (Exception e) {
			throw new SerialException("Can't set baud rate " + baudRate + ": " + e);
		}
	}

	/**
	 * Sends one packet and waits for its ACK; a NAK sends it again.
	 */
	public synchronized void sendPacket(int id, byte[] data) throws SerialException {
		byte[] packet = frame(id, data);
		// Only a NAK leads to another try; no answer at all throws at once.
		for (int tries = 0; tries < SEND_TRIES; tries++) {
			synchronized (replyLock) {
				// Cleared and written under the lock, so the reader can't store the reply until
				// wait releases the lock, and a quick ACK isn't lost.
				reply = -1;
				write(packet);
				long end = System.currentTimeMillis() + ACK_TIMEOUT;
				try {
					// The loop covers wakeups that carry no reply, and it recomputes the time
					// left. The floor of 1 keeps wait(0) from waiting forever.
					while (reply == -1 && System.currentTimeMillis() < end)
						replyLock.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
				}
				if (reply == ACK)
					return;
				if (reply == -1)
					throw new SerialException("No answer to packet 0x" + Integer.toHexString(id & 0xFF));
			}
		}
		throw new SerialException("Packet 0x" + Integer.toHexString(id & 0xFF) + " refused");
	}

	public void addPacketListener(GarminProtocolListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removePacketListener(GarminProtocolListener listener) {
		listeners.remove(listener);
	}

	private void write(byte[] packet) throws SerialException {
		// Copied once, so a concurrent setPort can't null it between the check and the write.
		OutputStream o = out;
		if (o == null)
			throw new SerialException("No serial port open");
		try {
			// Locked on the stream so the reader's ACK or NAK and a sender's packet never
			// interleave on the wire.
			synchronized (o) {
				o.write(packet);
				o.flush();
			}
		} catch (IOException e) {
			throw new SerialException("Can't write to serial port: " + e);
		}
	}

	/**
	 * The checksum makes id + size + data + checksum 0 modulo 256.
	 */
	private static byte[] frame(int id, byte[] data) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// The leading DLE and id and the closing DLE ETX are not doubled.
		packet.write(DLE);
		packet.write(id);
		int sum = id + data.length;
		addStuffed(packet, data.length);
		for (int i = 0; i < data.length; i++) {
			sum += data[i] & 0xFF;
			addStuffed(packet, data[i] & 0xFF);
		}
		// For an ACK of 0x0A the sum is 6 + 2 + 0x0A + 0 = 0x12, so the checksum is 0xEE.
		addStuffed(packet, -sum & 0xFF);
		packet.write(DLE);
		packet.write(ETX);
		return packet.toByteArray();
	}

	private static void addStuffed(ByteArrayOutputStream packet, int b) {
		packet.write(b);
		if (b == DLE)
			packet.write(DLE);
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1)
			throw new EOFException();
		return b;
	}

	/** Reads a byte of size, data or checksum, dropping the second DLE of a pair. */
	private static int nextUnstuffed(InputStream in) throws IOException {
		int b = next(in);
		if (b == DLE)
			next(in);
		return b;
	}

	/**
	 * Runs until the port is closed.
	 */
	private void readPackets(InputStream in) {
		try {
			while (true) {
				// Bytes before a DLE are skipped, so the reader falls back in step after noise.
				if (next(in) != DLE)
					continue;
				int id = next(in);
				// DLE ETX is the tail of a frame whose start was missed, not a packet.
				if (id == ETX)
					continue;
				int size = nextUnstuffed(in);
				byte[] data = new byte[size];
				int sum = id + size;
				for (int i = 0; i < size; i++) {
					data[i] = (byte) nextUnstuffed(in);
					sum += data[i] & 0xFF;
				}
				sum += nextUnstuffed(in);
				next(in); // DLE
				next(in); // ETX
				// The ACK or NAK names the packet it answers, followed by a 0 byte.
				byte[] answer = new byte[] {(byte) id, 0};
				if ((sum & 0xFF) != 0) {
					write(frame(NAK, answer));
				} else if (id == ACK || id == NAK) {
					synchronized (replyLock) {
						reply = id;
						replyLock.notifyAll();
					}
				} else {
					write(frame(ACK, answer));
					final GarminCommand command = new GarminCommand(id, data);
					// Listeners run off the reader thread. A listener that calls sendPacket waits
					// for an ACK that only this reader can deliver.
					dispatcher.execute(new Runnable() {
						public void run() {
							for (Iterator it = listeners.iterator(); it.hasNext();)
								((GarminProtocolListener) it.next()).packetReceived(command);
						}
					});
				}
			}
		} catch (IOException e) {
		} catch (SerialException e) {
		}
	}
}
