/*
 * Tests GarminProtocol by playing the unit. socat joins the test's port to the file link-pty,
 * where the test reads the raw bytes the link writes and writes raw frames back. The link, its
 * listener queue and the sending thread are shared by all tests, so each test reads every byte the
 * link writes to keep the next test's reads aligned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GarminProtocol's own rules, seen from the far end of the serial link as raw bytes. */
public class LinkTest extends TestSupport {
	static Process socat;
	static GarminProtocol link = new GarminProtocol();
	static FileInputStream in;
	static FileOutputStream out;
	static BlockingQueue<GarminCommand> received = new LinkedBlockingQueue<>();
	/**
	 * sendPacket blocks until an ACK, a NAK or its timeout, so send() runs it here while the test
	 * thread plays the unit.
	 */
	static ExecutorService sender = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void open() throws Exception {
		socat = socat("link-pty");
		link.setPort(PORT);
		link.addPacketListener(received::add);
		in = new FileInputStream("link-pty");
		out = new FileOutputStream("link-pty");
	}

	@AfterClass
	public static void close() {
		socat.destroy();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] read(int count) throws Exception {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++)
			b[i] = (byte) in.read();
		return b;
	}

	static Future<Object> send(int id, byte[] data) {
		return sender.submit((Callable<Object>) () -> { link.sendPacket(id, data); return null; });
	}

	/** 0x0A, data 10 03 D0: the sum is 0xF0, so the checksum is 0x10 and is doubled too. */
	static final byte[] PACKET = bytes(0x10, 0x0A, 0x03, 0x10, 0x10, 0x03, 0xD0, 0x10, 0x10, 0x10, 0x03);
	/**
	 * ACK of 0x0A: 06 + 02 + 0A = 0x12, so the checksum is 0xEE.
	 */
	static final byte[] ACK_0A = bytes(0x10, 0x06, 0x02, 0x0A, 0x00, 0xEE, 0x10, 0x03);

	@Test
	public void sentPacketDoublesDleAndWaitsForItsAck() throws Exception {
		Future<Object> sent = send(0x0A, bytes(0x10, 0x03, 0xD0));
		assertArrayEquals(PACKET, read(PACKET.length));
		// The packet is out but no ACK has come yet, so sendPacket is still waiting.
		assertTrue(!sent.isDone());
		out.write(ACK_0A);
		sent.get(2, TimeUnit.SECONDS);
	}

	@Test
	public void nakSendsThePacketAgain() throws Exception {
		Future<Object> sent = send(0x0A, bytes(0x10, 0x03, 0xD0));
		read(PACKET.length);
		// NAK of 0x0A: 15 + 02 + 0A = 0x21, so the checksum is 0xDF.
		out.write(bytes(0x10, 0x15, 0x02, 0x0A, 0x00, 0xDF, 0x10, 0x03));
		assertArrayEquals(PACKET, read(PACKET.length));
		out.write(ACK_0A);
		sent.get(2, TimeUnit.SECONDS);
	}

	@Test
	public void receivedPacketIsCheckedAckedAndHandedOnUnsigned() throws Exception {
		// 0xFD, data 10 41: the checksum is 0xB0; 0xB1 is wrong
		out.write(bytes(0x10, 0xFD, 0x02, 0x10, 0x10, 0x41, 0xB0, 0x10, 0x03));
		// The ACK names the packet: 06 + 02 + FD = 0x105, low byte 05, checksum 0xFB. The id 0xFD
		// comes out as 253, not as a negative byte.
		assertArrayEquals(bytes(0x10, 0x06, 0x02, 0xFD, 0x00, 0xFB, 0x10, 0x03), read(8));
		GarminCommand command = received.poll(2, TimeUnit.SECONDS);
		assertEquals(0xFD, command.getCommand());
		assertArrayEquals(bytes(0x10, 0x41), command.getBuffer());

		out.write(bytes(0x10, 0xFD, 0x02, 0x10, 0x10, 0x41, 0xB1, 0x10, 0x03));
		// The NAK: 15 + 02 + FD = 0x114, low byte 14, checksum 0xEC. The bad packet never reaches
		// the listeners.
		assertArrayEquals(bytes(0x10, 0x15, 0x02, 0xFD, 0x00, 0xEC, 0x10, 0x03), read(8));
		assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void sendingFailsWithoutAckOrPort() throws Exception {
		long start = System.currentTimeMillis();
		try {
			link.sendPacket(0x0A, bytes(0x10, 0x03, 0xD0));
			fail("sent without an ACK");
		} catch (SerialException e) {
			// sendPacket waits ACK_TIMEOUT, 5000 ms, before it throws; the test only asks for at
			// least 2000.
			assertTrue(System.currentTimeMillis() - start >= 2000);
		}
		// The unanswered packet is still on the pty, so it is read here and the next test starts
		// clean.
		read(PACKET.length);
		GarminProtocol closed = new GarminProtocol();
		try {
			closed.setPort(null);
			fail("opened no port");
		} catch (SerialException e) {
		}
		try {
			// write finds no output stream, since this link never opened a port.
			closed.sendPacket(0x0A, new byte[0]);
			fail("sent on no port");
		} catch (SerialException e) {
		}
	}
}
