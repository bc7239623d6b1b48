/*
 * Tests adding a Garmin product from a TDB file through the MapLoader's Add Product dialog. A file
 * without the 0x50 header block is refused and logged. A valid one is listed with the number, type
 * and name from its header and survives a restart once the settings are written. Adding it still
 * lets the user choose an earlier product again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.Test;

/** Adding a Garmin product from its TDB file. */
public class GarminProductTest extends TestSupport {
	@Test
	public void garminProductIsAddedFromItsTdbAndKeptInTheSettings() throws Exception {
		firstStart("0");
		File folder = new File("GarminProductTest/maps");
		File tdb = writeProduct(folder);
		// Its first byte is the letter n, not 0x50, so GarminProduct's constructor throws.
		File notTdb = new File("GarminProductTest/readme.tdb");
		Files.write(notTdb.toPath(), "not a tdb".getBytes());

		addGarminProduct(notTdb, folder);
		assertTrue(log().contains("Invalid garmin tdb file"));
		assertEquals(0, ((ProductList) instance("ProductList")).getSize());
		addGarminProduct(tdb, folder);
		press((GPSExplorer.Settings) instance("Settings"), "Write settings");

		// The second start can find the product only through the settings written above.
		start("0");
		ProductList products = (ProductList) instance("ProductList");
		assertEquals(1, products.getSize());
		Product product = products.get(0);
		assertEquals(GarminProduct.class, product.getClass());
		assertEquals("Family map", product.toString());
		assertEquals(1234, product.getNumber());
		assertEquals("Series", product.getType());
		MapLoader ml = (MapLoader) instance("MapLoader");
		assertEquals(1, ml.selectedProduct.getSize());
		assertEquals("Topo one    1.img", ml.selectedProduct.getSelectedMap(0).toString());
	}

	@Test
	public void choosingAnEarlierProductShowsItsMaps() throws Exception {
		firstStart("0");
		File external = new File("GarminProductTest/external");
		writeMap(external, 2, "Alpha", "TRE", "RGN");
		writeMap(external, 3, "Beta", "TRE", "RGN");
		addExternalProduct("External", "12", external);
		File folder = new File("GarminProductTest/garmin");
		addGarminProduct(writeProduct(folder), folder);
		MapLoader ml = (MapLoader) instance("MapLoader");
		// Index 0 of the MapLoader's first combo box is the product added first, here the external
		// one with maps 2 and 3.
		onEdt(() -> { all(ml, JComboBox.class).get(0).setSelectedIndex(0); return null; });
		assertEquals("External", ml.selectedProduct.toString());
		assertEquals(2, (int) onEdt(() -> ml.availMapsList.getModel().getSize()));
	}

	/** Writes a Garmin product: one map in folder and its TDB beside the folder. */
	static File writeProduct(File folder) throws Exception {
		writeMap(folder, 1, "Topo one", "TRE", "RGN");
		// 29 bytes: the 0x50 id, a 2-byte length and 26 bytes of data. The data is three shorts
		// (6), Series with its 0 (7), a short (2) and Family map with its 0 (11).
		HighLevelBuffer header = new HighLevelBuffer(29);
		header.addByte(0x50);
		header.addShort(26);
		header.addShort(1234);
		header.addShort(0);
		header.addShort(407);
		header.addString("Series");
		header.addShort(100);
		header.addString("Family map");
		File tdb = new File(folder.getParentFile(), "product.tdb");
		Files.write(tdb.toPath(), header.getBuffer());
		return tdb;
	}

	static void addGarminProduct(File tdb, File folder) throws Exception {
		press((MapLoader) instance("MapLoader"), "Add product");
		Window w = window("Add Product");
		fill(w, 0, tdb.getPath(), folder.getPath());
		onEdt(() -> { button(w, "Add product", 0).doClick(); return null; });
	}
}
