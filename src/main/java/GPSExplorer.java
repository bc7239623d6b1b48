/*
 * Builds the main window and keeps two name-keyed registries: plugin objects already set up, and
 * settings objects to persist. The constructor creates a tab pane, a log area and a status label,
 * then registers the Settings panel before any other plugin, so objects read from settings.dat are
 * already in settingsRead when later plugins ask for them. getInstance returns a registered
 * object, else a plugin found among the read settings, else a new instance made by reflection from
 * the class name. Plugins get initGPSPlugin called, and Swing components also get a tab. The
 * single frame sits in a static field so plugins reach it through getGui.
 */
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class GPSExplorer extends javax.swing.JFrame implements GPSMain {

	/**
	 * Stays false until the constructor finishes, so setMain calls made by plugins during
	 * construction do not show the window early.
	 */
	private boolean showWindow = false;
	private javax.swing.JTextArea jtext = null;
	private javax.swing.JTabbedPane tp = null;
	/**
	 * Maps a registration name to its object; an entry is made only after any initGPSPlugin call
	 * returns.
	 */
	private Hashtable objectsInitialized = new Hashtable();
	/**
	 * Maps a class name to a Serializable settings object; this table is exactly what
	 * writeSettings saves.
	 */
	private Hashtable settingsRead = new Hashtable();
	private Container mainPanel;
	private GridBagLayout gridbag;
	private javax.swing.JLabel lastMessage;
	Settings settings;
	private static GPSExplorer gui;

	public static void main(String[] args) {
		gui = new GPSExplorer(args);
	}

	/** Creates new GPSExplorer */
	private GPSExplorer(String args[]) {
		super();
		// Set here because plugins created later in this constructor call getGui(), before the
		// assignment in main is reached.
		gui = this;
		try {
			// If this fails, the default look and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		setTitle("GPSExplorer 0.15");
		setDefaultCloseOperation(this.EXIT_ON_CLOSE);
		Container con = getContentPane();
		gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		con.setLayout(gridbag);
		tp = new javax.swing.JTabbedPane();
		lastMessage = new javax.swing.JLabel();
		jtext = new javax.swing.JTextArea(7, 10);

		Font monoFont = null;
		Font[] fontlist = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		// Matches by exact font name; with no match the text area keeps its default font.
		for (int i = 0; i < fontlist.length; i++) {
			if (fontlist[i].getFontName().equals("monospaced"))
				monoFont = fontlist[i];
		}
		if (monoFont != null) {
			monoFont = monoFont.deriveFont(14f);
			jtext.setFont(monoFont);
		}
		javax.swing.JScrollPane pane = new javax.swing.JScrollPane(jtext);

		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 2;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.anchor = c.NORTH;
		c.fill = c.BOTH;
		con.add(tp, c);

		c.gridx = c.RELATIVE;
		c.gridy = 3;
		c.gridwidth = c.REMAINDER;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = c.WEST;
		c.fill = c.HORIZONTAL;
		con.add(lastMessage, c);

		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 2.0;
		c.weighty = 2.0;
		c.anchor = c.CENTER;
		c.fill = c.BOTH;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = c.SOUTH;
		c.fill = c.HORIZONTAL;
		// The log pane sits in column 1, row 1, just under the cell that setMain fills (column 1,
		// row 0).
		con.add(pane, c);

		// Settings goes first because its initGPSPlugin reads settings.dat into settingsRead,
		// which later getInstance calls check before creating new objects.
		settings = new Settings(this);
		addObject("Settings", settings);
		addPlugin("MapLoader");
		addPlugin("GarminIdentifier");
		addPlugin("MapExtractor");

		// Each command-line argument is a further class name, loaded as a plugin after the three
		// built-in ones.
		for (int i = 0; i < args.length; i++)
			addPlugin(args[i]);
		pack();
		showWindow = true;
		show();
	}

	/**
	 * Reflection needs an accessible no-argument constructor; if creation fails, the error is
	 * logged and null is returned.
	 */
	public Object getInstance(String name) {
		Object obj = getObject(name);
		if (obj == null) {
			try {
				obj = Class.forName(name).newInstance();
				addObject(name, obj);
			} catch (Exception e) {
				gui.log("Error creating class " + name);
				gui.log("Message " + e.toString());
				e.printStackTrace();
			}
		}
		return obj;
	}

	public void addSettings(java.io.Serializable settings) {
		this.settings.addSettings(settings);
	}

	private void addPlugin(String name) {
		getInstance(name);
	}

	/**
	 * initGPSPlugin runs before the map entry is made, so a lookup of this name made during
	 * initialization does not find it yet.
	 */
	private void addObject(String name, Object obj) {
		if ((obj instanceof GPSPlugin)) {
			((GPSPlugin) obj).initGPSPlugin();
			if ((obj instanceof javax.swing.JComponent)) {
				tp.addTab(name, (javax.swing.JComponent) obj);
			}
		}
		objectsInitialized.put(name, obj);
	}

	/**
	 * A plugin found only among the read settings is set up and registered on first lookup; other
	 * settings objects are returned without registration.
	 */
	private Object getObject(String name) {
		Object obj = objectsInitialized.get(name);
		if (obj != null)
			return obj;
		obj = settingsRead.get(name);
		if (obj instanceof GPSPlugin) {
			gui.log("Creating plugin of read component");
			addObject(name, obj);
		}
		return obj;
	}

	private void logNoLF(String message) {
		if (jtext != null)
			jtext.append(message);
	}

	/**
	 * The text area gets the whole message plus a newline, but the status label only gets the
	 * first 125 characters; a 200-character message shows its first 125 there.
	 */
	public void log(String message) {
		logNoLF(message + "\n");
		if (lastMessage != null) {
			String m = message;
			if (m.length() > 125)
				m = m.substring(0, 125);
			lastMessage.setText(m);
		}
	}

	public void clearLog() {
		if (jtext != null)
			jtext.setText(null);
	}

	/**
	 * Replaces any earlier main panel with the new one in column 1, row 0, growing with weight 2
	 * in both directions.
	 */
	public void setMain(Container con) {
		if (mainPanel != null)
			getContentPane().remove(mainPanel);
		mainPanel = con;
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 2;
		c.weighty = 2;
		c.gridx = 1;
		c.gridy = 0;
		c.fill = c.BOTH;
		gridbag.setConstraints(mainPanel, c);
		getContentPane().add(mainPanel);
		if (showWindow)
			show();
	}

	public static GPSMain getGui() {
		return gui;
	}

	public void saveSettings() {
		settings.writeSettings();
		gui.log("Settings saved!");
	}

	public java.awt.Frame getFrame() {
		return gui;
	}

	/**
	 * Tab that reads and writes settings.dat and edits the serial port, maximum speed and decoding
	 * value.
	 */
	static class Settings extends javax.swing.JPanel implements GPSPlugin {
		javax.swing.JComboBox serList;
		private static final String settingsFilename = "settings.dat";
		final GPSExplorer explorer;

		public Settings(GPSExplorer g) {
			super();
			explorer = g;
		}

		/**
		 * readSettings must run first, so that the SerialDefault and DecodingValue lookups below
		 * can return the saved objects.
		 */
		public void initGPSPlugin() {
			//Read settings from file
			readSettings();
			//Build user-constraints
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();

			setLayout(gridbag);

			//Get list of serial ports.
			Vector sports = new Vector();
			for (Enumeration en = CommPortIdentifier.getPortIdentifiers();
				en.hasMoreElements();
				) {
				CommPortIdentifier cpi = (CommPortIdentifier) en.nextElement();
				if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL)
					sports.add(cpi.getName());
			}
			if (sports.size() == 0)
				GPSExplorer.getGui().log("MAJOR PROBLEM!!!! No serial ports found!");
			// The first port found is selected by default; with no ports the selection is null,
			// and that is passed to setPort.
			serList = new javax.swing.JComboBox(sports);

			//Set comm-port
			final GarminProtocol protocol = (GarminProtocol) GPSExplorer.getGui().getInstance("GarminProtocol");
			try {
				protocol.setPort((String) serList.getSelectedItem());
			} catch (SerialException ex) {
				explorer.log(ex.toString());
			}
			serList.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						protocol.setPort((String) serList.getSelectedItem());
					} catch (SerialException ex) {
						explorer.log(ex.toString());
					}
				}
			});

			//Clear log button
			javax.swing.JButton bClear = new javax.swing.JButton("Clear log");
			bClear.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GPSExplorer.getGui().clearLog();
				}
			});

			//Save settings button
			javax.swing.JButton bSettings = new javax.swing.JButton("Write settings");
			bSettings.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					explorer.settings.writeSettings();
				}
			});

			//Max serial speed
			Vector speed = new Vector();
			speed.add("9600");
			speed.add("19200");
			speed.add("38400");
			speed.add("57600");
			speed.add("115200");
			final javax.swing.JComboBox box = new javax.swing.JComboBox(speed);
			box.setEditable(false);
			final SerialDefault serialDefault = (SerialDefault) explorer.getInstance("SerialDefault");
			// Stores the object under its class name so writeSettings saves it, whether it was
			// read from the file or newly created.
			addSettings(serialDefault);
			int i = 0; //9600
			// Turns the stored speed into a list index: 57600 gives 3, and any value outside the
			// list leaves 0, which is 9600.
			switch (serialDefault.getMaxSpeed()) {
				case 115200 :
					i = 4;
					break;
				case 57600 :
					i = 3;
					break;
				case 38400 :
					i = 2;
					break;
				case 19200 :
					i = 1;
					break;
			}
			box.setSelectedIndex(i);
			box.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						int speed = Integer.parseInt((String) box.getSelectedItem());
						serialDefault.setMaxSpeed(speed);
					} catch (NumberFormatException ex) {
					}
				}
			});

			//Garmin decoding value
			javax.swing.JButton bDecode = new javax.swing.JButton("Set decoding value");
			final DecodingValue decodingValue = (DecodingValue) explorer.getInstance("DecodingValue");
			addSettings(decodingValue);
			// On a first run, with no saved value, the dialog appears during startup.
			if (!decodingValue.initialized())
				showDecodingDialog();
			bDecode.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showDecodingDialog();
				}
			});

			javax.swing.JLabel l1 = new javax.swing.JLabel("Max serial speed");
			javax.swing.JLabel l2 = new javax.swing.JLabel("Serial Port");
			javax.swing.JLabel l3 = new javax.swing.JLabel("Garmin copyright setting");
			//Places the components
			//For the first row
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(l1, c);
			c.fill = GridBagConstraints.BOTH;
			add(box, c);

			//Second row 
			c.gridy = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(l2, c);
			c.fill = GridBagConstraints.BOTH;
			add(serList, c);

			c.gridy = 3;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(l3, c);
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;
			add(bDecode, c);

			//Save settings
			c.gridx = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.SOUTHWEST;
			c.fill = GridBagConstraints.NONE;
			add(bSettings, c);
			c.gridx = 3;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.SOUTHEAST;
			add(bClear, c);
		}

		/**
		 * If the input is cancelled or not an integer, parseInt throws NumberFormatException and
		 * nothing is set or saved.
		 */
		final void showDecodingDialog() {
			String indata =
				JOptionPane.showInputDialog(
					"Copyrighted Garmin maps need a decoding value\n"
						+ "Enter value between 0 and 255.\n"
						+ "Any copyright violations is on your responsiblity!");
			try {
				int i = Integer.parseInt(indata);
				// Only the low 8 bits are kept, so 200 is stored as -56 and 256 as 0.
				byte xor = (byte) i;
				DecodingValue d = (DecodingValue) explorer.getInstance("DecodingValue");
				d.setXor(xor);
				explorer.saveSettings();
			} catch (NumberFormatException ex) {
			}
		}

		public void addSettings(java.io.Serializable o) {
			// A later object of the same class replaces the earlier one, so each class keeps at
			// most one saved object.
			explorer.settingsRead.put(o.getClass().getName(), o);
		}

		/**
		 * A missing file is skipped quietly, and "Settings read" is logged in every case.
		 */
		public void readSettings() {
			InputStream in = null;
			try {
				in = new java.io.FileInputStream(settingsFilename);
				ObjectInputStream ois = new java.io.ObjectInputStream(in);
				// Reading ends only when an exception leaves this loop, normally EOFException at
				// the end of the file; a ClassNotFoundException skips one object and reading goes
				// on.
				while (true) {
					try {
						while (true) {
							Object o = ois.readObject();
							explorer.settingsRead.put(o.getClass().getName(), o);
						}
					} catch (ClassNotFoundException ex) {
						GPSExplorer.getGui().log("Ignoring settings for one class due to " + ex.toString());
					}
				}
			} catch (EOFException ex) {
				//Does not matter
			} catch (FileNotFoundException ex) {
			} catch (Exception ex) {
				GPSExplorer.getGui().log(ex.toString());
				ex.printStackTrace();
			}
			GPSExplorer.getGui().log("Settings read");
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
			}
		}

		/**
		 * Overwrites settings.dat with every object in settingsRead, in the table's enumeration
		 * order; unlike saveSettings, it logs nothing on success.
		 */
		public void writeSettings() {
			OutputStream out = null;
			try {
				out = new java.io.FileOutputStream(settingsFilename);
				ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
				Enumeration enumeration = explorer.settingsRead.elements();
				while (enumeration.hasMoreElements()) {
					oos.writeObject(enumeration.nextElement());
				}

			} catch (IOException ex) {
				GPSExplorer.getGui().log(ex.toString());
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
			}
		}
	}

}
