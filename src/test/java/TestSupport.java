import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user does: starts it, answers its dialogs, presses its buttons and reads
 * its log; and makes IMG maps with the program's own IMGFileWriter.
 */
class TestSupport {
	/**
	 * The socat link; the program lists it as ttyS90.
	 */
	static final String PORT = "/dev/ttyS90";

	/**
	 * Starts the program; a decoding-value prompt is answered with answer. Returns the prompt's
	 * text, null when none came.
	 */
	static String start(String answer, final String... args) throws Exception {
		// main blocks while a modal prompt is open, so it runs on its own thread and this one
		// answers any option pane until main returns.
		Thread main = new Thread(() -> GPSExplorer.main(args));
		main.start();
		String prompt = null;
		while (main.isAlive()) {
			if (optionPane() != null)
				prompt = answer(answer);
			Thread.sleep(50);
		}
		return prompt;
	}

	/** Starts the program as for the first time, without settings.dat. */
	static String firstStart(String answer, String... args) throws Exception {
		// Without settings.dat the program asks for the decoding value.
		new File("settings.dat").delete();
		return start(answer, args);
	}

	static Object instance(String name) {
		return GPSExplorer.getGui().getInstance(name);
	}

	static <T> T waitFor(Callable<T> condition) throws Exception {
		// Polls up to 600 times 50 ms, about 30 s; null and FALSE both mean not yet, and any other
		// result is returned.
		for (int i = 0; i < 600; i++) {
			// Conditions read Swing components, so they run on the EDT.
			T result = onEdt(condition);
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(50);
		}
		fail("Timed out waiting");
		return null;
	}

	static String log() throws Exception {
		return onEdt(() -> all(GPSExplorer.getGui().getFrame(), JTextArea.class).get(0).getText());
	}

	static void waitForLog(String text) throws Exception {
		try {
			waitFor(() -> log().contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("No \"" + text + "\" in the log:\n" + log());
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		// invokeAndWait throws when called on the EDT, so the task runs directly there.
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		// The arrays carry the result and a checked failure out of the lambda; an Error comes back
		// wrapped by invokeAndWait.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return (T) result[0];
	}

	/**
	 * Depth first, the root before its children, in container order; the index lookups in the
	 * tests rely on this order.
	 */
	static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				found.addAll(all(c, type));
		return found;
	}

	static AbstractButton button(Component root, String text, int index) {
		List<AbstractButton> buttons = new ArrayList<>();
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				buttons.add(b);
		// index counts only buttons with exactly this text; too few matches throw
		// IndexOutOfBoundsException.
		return buttons.get(index);
	}

	/** Presses the button and waits for what it does. */
	static void press(Component root, String text) throws Exception {
		// doClick on the EDT returns only after the listeners ran; a button opening a modal dialog
		// would block here until the dialog closes.
		onEdt(() -> { button(root, text, 0).doClick(); return null; });
	}

	/** Presses the button without waiting, for buttons that open a modal dialog or take long. */
	static void pressLater(Component root, String text) throws Exception {
		AbstractButton b = onEdt(() -> button(root, text, 0));
		// Returns at once, leaving the click queued on the EDT.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static Window window(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && title.equals(w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : ((java.awt.Dialog) w).getTitle()))
					return w;
			return null;
		});
	}

	static JOptionPane optionPane() throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && !all(w, JOptionPane.class).isEmpty())
					return all(w, JOptionPane.class).get(0);
			return null;
		});
	}

	/** Answers the option pane that comes up, with input where it asks for some; returns its text. */
	static String answer(String input) throws Exception {
		// Waits up to 30 s for a pane; with input null it only presses OK.
		JOptionPane pane = waitFor(() -> optionPane());
		return onEdt(() -> {
			if (input != null)
				all(pane, JTextField.class).get(0).setText(input);
			button(pane, "OK", 0).doClick();
			return String.valueOf(pane.getMessage());
		});
	}

	static void click(JList list, int index, int count, boolean popup) throws Exception {
		onEdt(() -> {
			Rectangle r = list.getCellBounds(index, index);
			// A popup click is a MOUSE_PRESSED with the popup trigger set; otherwise a
			// MOUSE_CLICKED with count clicks, 1 px inside the cell.
			list.dispatchEvent(new MouseEvent(list, popup ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED,
				0, 0, r.x + 1, r.y + 1, count, popup));
			return null;
		});
	}

	/** Fills the text fields of a window, in the order they stand, from the first-th one on. */
	static void fill(Window w, int first, String... values) throws Exception {
		onEdt(() -> {
			List<JTextField> fields = all(w, JTextField.class);
			for (int i = 0; i < values.length; i++)
				fields.get(first + i).setText(values[i]);
			return null;
		});
	}

	/** Adds an External Product through MapLoader's Add product dialog. */
	static void addExternalProduct(String name, String number, File folder) throws Exception {
		MapLoader ml = (MapLoader) instance("MapLoader");
		press(ml, "Add product");
		Window w = window("Add Product");
		// Fields from index 2 on: name, type, area, number and folder; the first two are left as
		// they are.
		fill(w, 2, name, "Type", "Area", number, folder.getPath());
		// The dialog has at least two buttons of this text; the second adds the product.
		onEdt(() -> { button(w, "Add product", 1).doClick(); return null; });
	}

	static void addUnlock(String code) throws Exception {
		pressLater((MapLoader) instance("MapLoader"), "Set unlocks");
		Window w = window("Set Unlocks");
		fill(w, 0, code);
		// Not waited for, as adding may bring up a message; the Set Unlocks window stays open.
		pressLater(w, "Add unlock");
	}

	static Process socat(String far) throws Exception {
		// Old links are removed so the wait below sees only the links of this socat.
		new File(PORT).delete();
		new File(far).delete();
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + far).inheritIO().start();
		waitFor(() -> new File(PORT).exists() && new File(far).exists());
		return p;
	}

	/** Starts the stand-in GPS unit on the far end of a socat pair; returns both processes. */
	static Process[] unit(File image) throws Exception {
		Process socat = socat("unit-pty");
		// The unit runs on the same java and classpath as the tests; stderr is merged so a start
		// failure shows in the assertion message.
		Process unit = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "GarminUnit", new File("unit-pty").getAbsolutePath(), image.getPath()).redirectErrorStream(true).start();
		// Blocks until the unit prints its first line.
		String ready = new BufferedReader(new InputStreamReader(unit.getInputStream())).readLine();
		assertTrue(ready, ready.startsWith("GarminUnit ready"));
		return new Process[] {socat, unit};
	}

	/** A map's files: one a type, filled with a pattern that holds every byte value. */
	static Map<String, byte[]> mapFiles(int number, String... types) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int t = 0; t < types.length; t++) {
			// Size is number*700 + t*300 + 100: map 1 gives TRE 800 and RGN 1100 bytes, map 2
			// gives NOD 2100.
			byte[] data = new byte[number * 700 + t * 300 + 100];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (i * 7 + number + t);
			// Names such as "00000001TRE": the map number in 8 digits and the type.
			files.put(String.format("%08d", number) + types[t], data);
		}
		return files;
	}

	static IMGFileSystemInterface view(Map<String, byte[]> files) {
		List<String> names = new ArrayList<>(files.keySet());
		return new IMGFileSystemInterface() {
			public String[] list() { return names.toArray(new String[0]); }
			public byte[] getFile(String name) { return files.get(name); }
			// The index of the map's NOD file in the list, -1 when it has none.
			public int getRoutingId() { return names.indexOf(names.get(0).substring(0, 8) + "NOD"); }
			public void close() {}
		};
	}

	/** Writes the map's files as the IMG NNNNNNNN.IMG in folder, described as description. */
	static File writeMap(File folder, int number, String description, String... types) throws Exception {
		folder.mkdirs();
		File file = new File(folder, String.format("%08d.IMG", number));
		writeImage(file, false, description, mapFiles(number, types));
		return file;
	}

	/** Writes the maps as one IMG, with a MAPSOURC.MPS when mps is set, as an upload does. */
	@SafeVarargs
	static void writeImage(File file, boolean mps, String description, Map<String, byte[]>... maps) throws Exception {
		MapSetInterface set = new MapSetInterface() {
			public Product getProduct(int index) { return new ExternalProduct("", "Type", "", "", (short) 0); }
			public String getName() { return description; }
		};
		IMGFileWriter writer = mps ? new IMGFileWriter(set, 1000, 100000000, true, null) : new IMGFileWriter(set);
		for (Map<String, byte[]> files : maps) {
			// The map number is the first 8 characters of the first name, so every map must hold
			// at least one file.
			int number = Integer.parseInt(files.keySet().iterator().next().substring(0, 8));
			// Sizes follow the insertion order of the LinkedHashMap, as the listed names do.
			int[] sizes = files.values().stream().mapToInt(b -> b.length).toArray();
			writer.addIMGFile(view(files), new SelectedMap(0, number, "", description, "", number, "", sizes));
		}
		dump(lay(writer.getChunks()), file);
	}

	/** Lays the chunks into a RAM at their addresses, as the unit writes them to its flash. */
	static RAM lay(ChunkList chunks) {
		RAM ram = new RAM(512);
		// Takes exactly size() chunks from the list.
		for (int n = chunks.size(); n > 0; n--) {
			Chunk chunk = chunks.nextElement();
			for (int i = 0; i < chunk.getSize(); i++)
				ram.write(chunk.getAdress() + i, chunk.getData()[i]);
		}
		return ram;
	}

	static void dump(RAM ram, File file) throws Exception {
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			ram.dump(out);
		}
	}

	/** The files an IMG holds, by name, as text for comparing. */
	static Map<String, String> contents(IMGFile img) throws Exception {
		IMGFileSystem fs = new IMGFileSystem(img);
		Map<String, String> files = new LinkedHashMap<>();
		for (String name : fs.list())
			files.put(name, new String(fs.getFile(name), "ISO-8859-1"));
		return files;
	}

	static Map<String, String> text(Map<String, byte[]> files) throws Exception {
		Map<String, String> texts = new LinkedHashMap<>();
		for (String name : files.keySet())
			texts.put(name, new String(files.get(name), "ISO-8859-1"));
		return texts;
	}
}
