/*
 * Starts the program once before all tests, with settings.dat deleted and one extra plugin class
 * named as its argument, then drives its Swing window to check the tab list and serial ports, the
 * decoding-value prompt and saved settings, unlock-code checks and their saving, and the map
 * editor opened from the MapLoader popup. All tests share that running program and its
 * settings.dat. Two of the tests call start again, and the values written before each restart must
 * be read back after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, settings, unlock codes and the map editor. */
public class ProgramTest extends TestSupport {
	/**
	 * The binary name of Extra, passed as the program argument and expected back as the title of
	 * the last tab.
	 */
	static final String PLUGIN = "ProgramTest$Extra";
	static Process socat;
	static String firstPrompt;

	/**
	 * The smallest plugin: an empty panel a tab can hold, whose init does nothing.
	 */
	public static class Extra extends JPanel implements GPSPlugin {
		public void initGPSPlugin() {
		}
	}

	@BeforeClass
	public static void startWithoutSettings() throws Exception {
		// Runs first so that the ttyS90 link already exists when the program lists its ports.
		socat = socat("far-pty");
		// Kept so that a later test can check the prompt that only a start without settings.dat
		// shows.
		firstPrompt = firstStart("none", PLUGIN);
	}

	@AfterClass
	public static void stop() {
		socat.destroy();
	}

	@Test
	public void startShowsTabsSerialPortsAndPlugin() throws Exception {
		JTabbedPane tabs = all(GPSExplorer.getGui().getFrame(), JTabbedPane.class).get(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		// Order counts: the four built-in tabs come first, then the plugin.
		assertEquals(List.of("Settings", "MapLoader", "GarminIdentifier", "MapExtractor", PLUGIN), titles);
		JComboBox ports = ((GPSExplorer.Settings) instance("Settings")).serList;
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < ports.getItemCount(); i++)
			names.add(ports.getItemAt(i));
		// Listed by its short name, not the /dev path in PORT.
		assertTrue(names.contains("ttyS90"));
		assertTrue(log().contains("Settings read"));
	}

	@Test
	public void decodingPromptAndWrittenSettingsAreReadBackAtNextStart() throws Exception {
		assertTrue(firstPrompt.contains("decoding value"));
		// Answering the prompt with "none" leaves the value unset, as asserted here.
		assertFalse(((DecodingValue) instance("DecodingValue")).initialized());
		GPSExplorer.Settings settings = (GPSExplorer.Settings) instance("Settings");
		// pressLater, because the button opens a modal prompt that answer fills with 7 and
		// confirms.
		pressLater(settings, "Set decoding value");
		answer("7");
		onEdt(() -> { all(settings, JComboBox.class).get(0).setSelectedItem("57600"); return null; });
		press(settings, "Write settings");

		// Null means the restart raised no prompt, since the decoding value now comes from
		// settings.dat.
		assertNull(start("none", PLUGIN));
		assertEquals(57600, ((SerialDefault) instance("SerialDefault")).getMaxSpeed());
		assertEquals(7, ((DecodingValue) instance("DecodingValue")).getXor());
	}

	@Test
	public void unlockCodesAreCheckedAndSavedOnClose() throws Exception {
		// Each code is these 24 letters plus one digit, so all ten codes tried are different.
		String code = "ABCDEFGHIJKLMNOPQRSTUVWX";
		addUnlock(code + "0");
		Window w = window("Set Unlocks");
		// The dashed form is refused with the message checked on the next line.
		fill(w, 0, "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");
		pressLater(w, "Add unlock");
		assertTrue(answer(null).contains("Remove dashes"));
		// With the code that ends in 0 already listed, adding the codes ending in 1 to 8 fills all
		// nine places, and the code ending in 9 is refused.
		for (int i = 1; i <= 9; i++) {
			fill(w, 0, code + i);
			pressLater(w, "Add unlock");
		}
		assertTrue(answer(null).contains("Can only handle 9 unlock codes"));
		assertEquals(9, (int) onEdt(() -> all(w, JList.class).get(0).getModel().getSize()));
		// Close saves the codes; the restart below reads them back in the order they were added.
		press(w, "Close");

		start("none", PLUGIN);
		String[] unlocks = ((Unlocks) instance("Unlocks")).getUnlocks();
		assertEquals(9, unlocks.length);
		assertEquals(code + "0", unlocks[0]);
	}

	@Test
	public void editWithGpsmapStartsTheEditorWithTheMapFile() throws Exception {
		File folder = new File("ProgramTest/maps");
		writeMap(folder, 1, "Map one", "TRE", "RGN");
		addExternalProduct("Maps", "5", folder);
		MapLoader ml = (MapLoader) instance("MapLoader");
		// A double-click on the first available map, so that mapsList has a row 0 to click below.
		click(ml.availMapsList, 0, 2, false);
		// Puts MapLoader on screen before its list gets the popup click.
		onEdt(() -> { all(GPSExplorer.getGui().getFrame(), JTabbedPane.class).get(0).setSelectedComponent(ml); return null; });
		File log = new File("gpsmap.log");
		// Deleted so the wait below sees only what this edit writes.
		log.delete();
		click(ml.mapsList, 0, 1, true);
		// The first item of the popup that the menu selection manager reports as open.
		JMenuItem item = (JMenuItem) waitFor(() -> ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getComponent(0));
		assertEquals("Edit with Gpsmap", item.getText());
		onEdt(() -> { item.doClick(); return null; });
		waitFor(() -> log.exists() && log.length() > 0);
		// The log must name exactly the IMG written above, which shows the editor was given that
		// file.
		assertEquals("ProgramTest/maps/00000001.IMG exists\n", new String(Files.readAllBytes(log.toPath())));
	}
}
