/*
 * Tests the MapExtractor tab end to end. A card image holding maps 1 and 2 is split into a folder,
 * and each map file reads back with just its own files, map 2 keeping NOD. The folder then lists
 * as an External Product of two maps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

/** The MapExtractor tab: one IMG of several maps split into an IMG per map. */
public class MapExtractorTest extends TestSupport {
	@Test
	public void extractedMapsReadBackAndListAsAnExternalProduct() throws Exception {
		firstStart("0");
		File card = new File("MapExtractorTest/card.img");
		File folder = new File("MapExtractorTest/maps");
		folder.mkdirs();
		writeImage(card, true, "Card", mapFiles(1, "TRE", "RGN"), mapFiles(2, "TRE", "RGN", "NOD"));
		MapExtractor extractor = (MapExtractor) instance("MapExtractor");
		onEdt(() -> {
			// The first field is the IMG path and the second the folder, the order in which
			// initGPSPlugin adds them.
			List<JTextField> fields = all(extractor, JTextField.class);
			fields.get(0).setText(card.getPath());
			fields.get(1).setText(folder.getPath());
			return null;
		});
		press(extractor, "Extract maps");
		assertTrue(log().contains("Wrote map MapExtractorTest/maps/00000002.IMG"));
		assertEquals(text(mapFiles(1, "TRE", "RGN")), contents(new ExternalIMGFile(new File(folder, "00000001.IMG"))));
		assertEquals(text(mapFiles(2, "TRE", "RGN", "NOD")), contents(new ExternalIMGFile(new File(folder, "00000002.IMG"))));

		addExternalProduct("Extracted", "3", folder);
		MapLoader ml = (MapLoader) instance("MapLoader");
		assertEquals(2, ml.selectedProduct.getSize());
	}
}
