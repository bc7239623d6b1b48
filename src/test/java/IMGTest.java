/*
 * Tests IMGFileSystem and the External Product listing on IMG files written by the test helpers.
 * One program start serves every test, so tests compare product counts with the count before them
 * and put the decoding value back afterwards. The tests cover rejected product numbers and
 * unnumbered file names, the map set, an upload built without routing and over a memory limit, an
 * XORed map, and the directory checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading IMG files: External Products, the upload image and the decoding value. */
public class IMGTest extends TestSupport {
	static MapLoader ml;
	static ProductList products;

	@BeforeClass
	public static void startProgram() throws Exception {
		firstStart("0");
		ml = (MapLoader) instance("MapLoader");
		products = (ProductList) instance("ProductList");
	}

	/**
	 * Sorted so the check doesn't depend on the order the list shows the maps in.
	 */
	static List<Object> available() throws Exception {
		return onEdt(() -> {
			Object[] maps = new Object[ml.availMapsList.getModel().getSize()];
			for (int i = 0; i < maps.length; i++)
				maps[i] = ml.availMapsList.getModel().getElementAt(i).toString();
			Arrays.sort(maps);
			return Arrays.asList(maps);
		});
	}

	@Test
	public void externalProductListsItsMapsForTheMapSet() throws Exception {
		File folder = new File("IMGTest/external");
		File one = writeMap(folder, 1, "Alpha", "TRE", "RGN");
		writeMap(folder, 2, "Beta", "TRE", "RGN");
		// The copies hold map 1's data under names that carry no map number, so they are logged
		// and left out of the listing.
		Files.copy(one.toPath(), new File(folder, "mapfile1.img").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(one.toPath(), new File(folder, "one.img").toPath(), StandardCopyOption.REPLACE_EXISTING);
		int before = products.getSize();
		addExternalProduct("External", "x", folder);
		assertTrue(log().contains("Productnumber not a number"));
		assertEquals(before, products.getSize());

		addExternalProduct("External", "12", folder);
		assertEquals(List.of("Alpha    1.img", "Beta    2.img"), available());
		assertTrue(log().contains("Can't find number in IMGTest/external/mapfile1.img"));
		assertTrue(log().contains("Can't find number in IMGTest/external/one.img"));
		SelectedMap first = ml.selectedProduct.getSelectedMap(0);
		assertEquals(first.getImgNumber(), first.getMapNumber());
		assertEquals(12, first.getProductNumber());
		// A double click moves a map from the available list into the map set, and a double click
		// in the map set takes it out again.
		click(ml.availMapsList, 0, 2, false);
		assertEquals(first, ml.mapSet.getElementAt(0));
		click(ml.mapsList, 0, 2, false);
		assertEquals(0, ml.mapSet.getSize());
		press(ml, "Remove product");
		assertEquals(before, products.getSize());
	}

	@Test
	public void uploadImageReadsBackWithoutRoutingAndWithinMemory() throws Exception {
		File folder = new File("IMGTest/upload");
		writeMap(folder, 3, "Gamma", "TRE", "RGN", "NOD");
		writeMap(folder, 4, "Delta", "TRE", "RGN");
		addExternalProduct("Upload", "13", folder);
		MapSet set = new MapSet(products);
		set.setName("Upload set");
		for (int i = 0; i < 2; i++)
			set.addSelectedMap(ml.selectedProduct.getSelectedMap(i));
		// Map 3's NOD file is left out of the expectation, because the writer leaves routing files
		// out of the upload.
		Map<String, String> expected = new LinkedHashMap<>(text(mapFiles(3, "TRE", "RGN")));
		expected.putAll(text(mapFiles(4, "TRE", "RGN")));

		RAM flash = lay(writer(set, 4194304).getChunks());
		Map<String, String> written = contents(flash);
		assertTrue(written.remove("MAPSOURCMPS") != null);
		assertEquals(expected, written);
		assertEquals("Upload set", new IMGFileSystem(flash).getName());
		try {
			// 10000 bytes can't hold the two maps, so getChunks throws.
			writer(set, 10000).getChunks();
			fail("maps outgrew the unit");
		} catch (ProgrammingException e) {
			assertTrue(e.getMessage().startsWith("GPS memory is not enough"));
		}
	}

	/** As MapProgrammer builds the upload, for a unit without routing. */
	static IMGFileWriter writer(MapSet set, int maxBytes) throws Exception {
		IMGFileWriter writer = new IMGFileWriter(set, 100, maxBytes, false, new Unlocks());
		for (int i = 0; i < set.getSize(); i++) {
			SelectedMap map = (SelectedMap) set.getElementAt(i);
			writer.addIMGFile(new IMGFileSystem(new ExternalIMGFile(new File(map.getFullFilename()))), map);
		}
		return writer;
	}

	@Test
	public void xoredMapIsListedOnceTheDecodingValueIsSet() throws Exception {
		File folder = new File("IMGTest/xor");
		File map = writeMap(folder, 5, "Xored", "TRE", "RGN");
		byte[] bytes = Files.readAllBytes(map.toPath());
		// Every byte is XORed with 0x5A, so the DSKIMG mark no longer reads and the map is refused
		// at first.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] ^= 0x5A;
		Files.write(map.toPath(), bytes);
		addExternalProduct("Xor", "14", folder);
		assertEquals(List.of(), available());
		assertTrue(log().contains("Problem with img file 00000005.IMG"));

		// The value is given in decimal: 90 is 0x5A. The product is then re-read so the listing
		// uses the new value.
		setDecodingValue("90");
		onEdt(() -> { ml.updateSelectedProduct(); return null; });
		assertEquals(List.of("Xored    5.img"), available());
		assertEquals(text(mapFiles(5, "TRE", "RGN")), contents(new ExternalIMGFile(map)));
		// Put back so later tests, which share this program, read plain files.
		setDecodingValue("0");
	}

	static void setDecodingValue(String value) throws Exception {
		// The press is made with pressLater so that answer(value) can then give the value asked
		// for.
		pressLater((GPSExplorer.Settings) instance("Settings"), "Set decoding value");
		answer(value);
	}

	@Test
	public void directoryRules() throws Exception {
		try {
			new IMGFileSystem(new RAM(1024)).list();
			fail("read an IMG without DSKIMG");
		} catch (IMGFileException e) {
		}
		// The map is 140100 bytes. At 512-byte blocks that would be 274 blocks, more than the 240
		// one directory entry holds, so the reader would have to join entries of one name.
		File big = writeMap(new File("IMGTest/big"), 200, "Big", "RGN");
		IMGFileSystem fs = new IMGFileSystem(new ExternalIMGFile(big));
		assertEquals(140100, fs.getSize("00000200RGN"));
		assertEquals(text(mapFiles(200, "RGN")), contents(new ExternalIMGFile(big)));
		try {
			fs.getFile("00000200TRE");
			fail("read a file the IMG doesn't hold");
		} catch (IMGFileException e) {
		}
		// A 1000-byte RAM with its last byte written dumps as 1024 bytes.
		RAM odd = new RAM(1000);
		odd.write(999, 1);
		File dumped = new File("IMGTest/odd.img");
		dump(odd, dumped);
		assertEquals(1024, dumped.length());
	}
}
