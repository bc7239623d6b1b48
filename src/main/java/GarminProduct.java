import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A Garmin product: a folder of IMG files, listed as an external product, whose product number
 * and names come from the header block of its TDB file.
 */
public class GarminProduct extends ExternalProduct {
	static final long serialVersionUID = -3275413562309412837L;

	/**
	 * The header block is id 0x50, a short data length, then: short product id, short family id,
	 * short TDB version, series name, short product version, family name.
	 */
	public GarminProduct(String tdbPath, String imgPath) throws IOException {
		// The number, type and names start empty here and are filled in from the TDB header below.
		super(null, null, null, imgPath, (short) 0);
		DataInputStream in = new DataInputStream(new FileInputStream(tdbPath));
		try {
			if (in.read() != 0x50)
				throw new IOException(tdbPath + " doesn't start with a TDB header block");
			byte[] length = new byte[2];
			in.readFully(length);
			// The length is taken as unsigned, so 0x8000 and up stay positive: bytes 1A 00 give 26
			// data bytes.
			byte[] data = new byte[new ParsableBuffer(length).getShort() & 0xFFFF];
			in.readFully(data);
			ParsableBuffer header = new ParsableBuffer(data);
			productNumber = header.getShort();
			header.getShort(); // family id
			header.getShort(); // TDB version
			productType = header.getString();
			header.getShort(); // product version
			productName = header.getString();
			// The area shows the family name too.
			productArea = productName;
		} finally {
			in.close();
		}
	}
}
