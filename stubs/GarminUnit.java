import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for a Garmin GPS unit, a device that is not rebuilt here. It is started on the far end
 * of a serial link (a socat pseudo-terminal pair) with the path of its flash image file:
 *
 *     java GarminUnit PORT FLASHIMAGE
 *
 * It speaks the link through GarminProtocol and answers as a unit that loads maps: unit info and
 * its protocols, flash info, baud rate, flash erase and writes (saved to the image file at the end
 * of an upload, and loaded from it at start), and files read back from its flash. Unlock codes are
 * a licence check: this stand-in always refuses them.
 */
public class GarminUnit implements GarminProtocolListener {
	private static final int FLASH_SIZE = 4 * 1024 * 1024;
	private static final int MAX_MAPS = 100;
	private static final int MAP_AREA = 10;
	private static final String DESCRIPTION = "GPS unit stand-in";
	/** Tag and number of each protocol it reports; 'A' 900 is map upload */
	private static final int[] PROTOCOLS = {'P', 0, 'L', 1, 'A', 10, 'A', 900};
	private GarminProtocol link = new GarminProtocol();
	private File image;
	private byte[] flash = new byte[FLASH_SIZE];

	public static void main(String[] args) throws Exception {
		GarminUnit unit = new GarminUnit(new File(args[1]));
		unit.link.setPort(args[0]);
		unit.link.addPacketListener(unit);
		System.out.println("GarminUnit ready on " + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}

	GarminUnit(File image) throws IOException {
		this.image = image;
		Arrays.fill(flash, (byte) 0xFF);
		if (image.exists()) {
			byte[] saved = Files.readAllBytes(image.toPath());
			System.arraycopy(saved, 0, flash, 0, Math.min(saved.length, FLASH_SIZE));
		}
	}

	public void packetReceived(GarminCommand command) {
		byte[] data = command.getBuffer();
		ParsableBuffer in = new ParsableBuffer(data);
		try {
			switch (command.getCommand()) {
			case 0xFE:
				HighLevelBuffer info = new HighLevelBuffer(5 + DESCRIPTION.length());
				info.addShort(999);
				info.addShort(100);
				info.addString(DESCRIPTION);
				link.sendPacket(0xFF, info.getBuffer());
				HighLevelBuffer protocols = new HighLevelBuffer(PROTOCOLS.length / 2 * 3);
				for (int i = 0; i < PROTOCOLS.length; i += 2) {
					protocols.addByte(PROTOCOLS[i]);
					protocols.addShort(PROTOCOLS[i + 1]);
				}
				link.sendPacket(0xFD, protocols.getBuffer());
				break;
			case 0x0A:
				if (in.getShort() == 0x3F) {
					HighLevelBuffer flashInfo = new HighLevelBuffer(8);
					flashInfo.addShort(MAP_AREA);
					flashInfo.addShort(MAX_MAPS);
					flashInfo.addInt(FLASH_SIZE);
					link.sendPacket(0x5F, flashInfo.getBuffer());
				}
				break;
			case 0x30:
				link.sendPacket(0x31, data);
				break;
			case 0x4B:
				Arrays.fill(flash, (byte) 0xFF);
				link.sendPacket(0x4A, new byte[2]);
				break;
			case 0x6C:
				link.sendPacket(0x6D, new byte[] {0, 0});
				break;
			case 0x24:
				System.arraycopy(data, 4, flash, in.getInt(), data.length - 4);
				break;
			case 0x2D:
				File saving = new File(image.getPath() + ".tmp");
				Files.write(saving.toPath(), flash);
				Files.move(saving.toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				break;
			case 0x59:
				in.getInt();
				in.getShort();
				sendFile(findFile(in.getString().replace(".", "")));
				break;
			}
		} catch (Exception e) {
			System.err.println("GarminUnit: " + e);
		}
	}

	/**
	 * Looks the file up in the directory of the IMG in flash: 512-byte entries from 0x400 up to
	 * the start of the data, each with its flag, 11-character name, size and block numbers.
	 */
	private byte[] findFile(String name) {
		ByteBuffer fields = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
		int blockSize = 1 << (flash[0x61] + flash[0x62]);
		ByteArrayOutputStream file = null;
		int size = 0;
		for (int entry = 0x400; entry < fields.getInt(0x40C); entry += 512) {
			if (flash[entry] != 1 || !new String(flash, entry + 1, 11).equals(name))
				continue;
			if (file == null) {
				file = new ByteArrayOutputStream();
				size = fields.getInt(entry + 0x0C);
			}
			for (int i = entry + 0x20; i < entry + 512 && fields.getShort(i) != -1; i += 2)
				file.write(flash, (fields.getShort(i) & 0xFFFF) * blockSize, blockSize);
		}
		return file == null ? null : Arrays.copyOf(file.toByteArray(), size);
	}

	/** Sends 0x5B with the number of data packets, then the 0x5A packets; 0x5C for no file. */
	private void sendFile(byte[] file) throws SerialException {
		if (file == null) {
			link.sendPacket(0x5C, new byte[0]);
			return;
		}
		int packets = (file.length + 249) / 250;
		HighLevelBuffer count = new HighLevelBuffer(4);
		count.addInt(packets);
		link.sendPacket(0x5B, count.getBuffer());
		for (int i = 0; i < packets; i++) {
			int length = Math.min(250, file.length - i * 250);
			byte[] packet = new byte[length + 1];
			packet[0] = (byte) i;
			System.arraycopy(file, i * 250, packet, 1, length);
			link.sendPacket(0x5A, packet);
		}
	}
}
