/*
 * Runs the GarminUnit program on one end of a socat pair and this program on the other end, with
 * ttyS90 selected, then writes two maps and adds them as product 7. The tests run in name order
 * because each one depends on the state left by the ones before it. test3 needs an empty unit,
 * test4 uploads the maps that test5 reads back, test6 adds an unlock code, and test7 replaces the
 * unit process with one that sends scripted answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that talk to a unit: the program on one end of a socat pair, the stand-in unit on the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest extends TestSupport {
	/**
	 * The unit loads this flash file at start; deleting it first makes the unit start empty.
	 */
	static File image = new File("UnitTest/unit.img");
	static File maps = new File("UnitTest/maps");
	/**
	 * Holds the socat process and then the unit process; test7 destroys the unit process early.
	 */
	static Process[] unit;
	static MapLoader ml;

	@BeforeClass
	public static void startUnitAndProgram() throws Exception {
		image.getParentFile().mkdirs();
		image.delete();
		unit = unit(image);
		// "0" answers the decoding-value prompt; no plugin is named.
		firstStart("0");
		GPSExplorer.Settings settings = (GPSExplorer.Settings) instance("Settings");
		onEdt(() -> { settings.serList.setSelectedItem("ttyS90"); return null; });
		// mapFiles sizes its files as number*700 + t*300 + 100, so map one has files of 800, 1100
		// and 1400 bytes.
		writeMap(maps, 1, "Map one", "TRE", "RGN", "LBL");
		writeMap(maps, 2, "Map two", "TRE", "RGN");
		ml = (MapLoader) instance("MapLoader");
		addExternalProduct("Maps", "7", maps);
	}

	@AfterClass
	public static void stop() {
		for (Process p : unit)
			p.destroy();
	}

	void identify(boolean binary) throws Exception {
		GarminIdentifier gi = (GarminIdentifier) instance("GarminIdentifier");
		onEdt(() -> { button(gi, "Binary identify", 0).setSelected(binary); return null; });
		// The log is cleared so that waitForLog matches only text from this run.
		onEdt(() -> { GPSExplorer.getGui().clearLog(); return null; });
		pressLater(gi, "Start Identify");
		waitForLog("Garmin identifier complete!");
	}

	@Test
	public void test1IdentifyLogsUnitProtocolsAndFlash() throws Exception {
		identify(false);
		String log = log();
		// The expected lines follow from GarminUnit's answers: 100 is shown as version 1.0, map
		// area 10 is shown in hex as "a", and 4194304 is 4*1024*1024.
		for (String line : new String[] {"UnitType 999", "Version : 1.0", "GPS unit stand-in", "Supported protocols:",
				"   A900", "Map area a", "Maximum maps: 100", "Maximum bytes: 4194304"})
			assertTrue(line, log.contains(line + "\n"));
	}

	@Test
	public void test2BinaryIdentifyLogsPacketsInHex() throws Exception {
		identify(true);
		// The length 22 is 2+2 bytes for the shorts, 17 for the description and 1 more; e7 03 is
		// 999 and 64 00 is 100, both little-endian.
		assertTrue(log().contains("Packet recieved command ff length: 22\nData: e7 03 64 00 47 50 53 "));
		// These bytes are 10, 100 and 0x400000 as little-endian values, matching MAP_AREA,
		// MAX_MAPS and FLASH_SIZE.
		assertTrue(log().contains("Packet recieved command 5f length: 8\nData: 0a 00 64 00 00 00 40 00 \n"));
	}

	@Test
	public void test3RequestFromAnEmptyUnit() throws Exception {
		press(ml, "Request Maps");
		// An erased flash is all 0xFF, so the unit holds no map set.
		waitForLog("No mapsource information in unit");
	}

	@Test
	public void test4SendMapsWritesThemToTheUnit() throws Exception {
		click(ml.availMapsList, 0, 2, false);
		click(ml.availMapsList, 1, 2, false);
		// A non-ASCII name, which test5 must read back unchanged.
		onEdt(() -> { all(ml, JTextField.class).get(0).setText("My maps \u00e9"); return null; });
		pressLater(ml, "Send Maps");
		Window progress = window("Programming in progress");
		// The image appears only when the unit's 0x2D command moves its saved flash into place.
		waitFor(() -> image.exists());
		waitForLog("Programming done!");
		assertFalse(onEdt(() -> progress.isVisible()));

		Map<String, String> expected = new LinkedHashMap<>(text(mapFiles(1, "TRE", "RGN", "LBL")));
		expected.putAll(text(mapFiles(2, "TRE", "RGN")));
		Map<String, String> written = contents(new ExternalIMGFile(image));
		assertTrue(written.containsKey("MAPSOURCMPS"));
		// The upload adds an MPS file of its own, which is left out before comparing with the map
		// files.
		written.remove("MAPSOURCMPS");
		assertEquals(expected, written);
	}

	@Test
	public void test5RequestMapsReadsTheUnitsMapSet() throws Exception {
		// Emptied here so that the values checked below can only have come from the unit.
		onEdt(() -> { ml.mapSet.clear(); all(ml, JTextField.class).get(0).setText(""); return null; });
		press(ml, "Request Maps");
		waitForLog("Complete map listing got.");
		assertEquals(2, ml.mapSet.getSize());
		assertEquals(1, ((SelectedMap) ml.mapSet.getElementAt(0)).getImgNumber());
		assertEquals(2, ((SelectedMap) ml.mapSet.getElementAt(1)).getImgNumber());
		assertEquals("My maps \u00e9", onEdt(() -> all(ml, JTextField.class).get(0).getText()));
	}

	@Test
	public void test6UnitRefusesUnlockCodes() throws Exception {
		addUnlock("ABCDEFGHIJKLMNOPQRSTUVWXY");
		press(window("Set Unlocks"), "Close");
		pressLater(ml, "Send Maps");
		Window progress = window("Programming in progress");
		// GarminUnit refuses every unlock code, so the upload stops and the progress window must
		// close.
		waitForLog("Illegal unlock code");
		waitFor(() -> !progress.isVisible());
	}

	@Test
	public void test7BadFileHeaderEndsTheRequest() throws Exception {
		unit[1].destroy();
		// Waiting for the process to end frees the far pty for the scripted protocol.
		unit[1].waitFor();
		GarminProtocol scripted = new GarminProtocol();
		scripted.setPort(new File("unit-pty").getAbsolutePath());
		// Answers 0x0A with zeroed flash info, and answers a file request with a 2-byte 0x5B where
		// GarminUnit would send a 4-byte packet count.
		scripted.addPacketListener(command -> {
			try {
				if (command.getCommand() == 0x0A)
					scripted.sendPacket(0x5F, new byte[8]);
				if (command.getCommand() == 0x59)
					scripted.sendPacket(0x5B, new byte[2]);
			} catch (SerialException e) {
			}
		});
		onEdt(() -> { GPSExplorer.getGui().clearLog(); return null; });
		press(ml, "Request Maps");
		// The bad header ends the request with the same message that an empty unit gives.
		waitForLog("No mapsource information in unit");
	}
}
