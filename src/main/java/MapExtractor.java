/*
 * Splits one IMG into one IMG per map. It reads the source into a RAM, lists its files through
 * IMGFileSystem and groups them by the first eight characters of their names, skipping
 * MAPSOURCMPS. For each group it feeds an IMGFileWriter a view of just that group's files, lays
 * the writer's chunks into a fresh RAM and dumps that RAM to the map's file. The two text fields
 * hold the source and the target folder.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tab that splits an IMG holding several maps (a card's image, or what an upload wrote) into one
 * IMG file per map, NNNNNNNN.IMG in a folder, ready for an External Product.
 */
public class MapExtractor extends JPanel implements GPSPlugin {
	private JTextField imgField = new JTextField(50);
	private JTextField folderField = new JTextField(50);

	public void initGPSPlugin() {
		JButton imgButton = new JButton("...");
		JButton folderButton = new JButton("...");
		JButton extractButton = new JButton("Extract maps");

		// gridx is never set, so within each gridy row every label, field and button is placed
		// after the one added before it.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel("IMG file:"), gbc);
		add(imgField, gbc);
		add(imgButton, gbc);
		gbc.gridy = 1;
		add(new JLabel("Folder for the maps:"), gbc);
		add(folderField, gbc);
		add(folderButton, gbc);
		gbc.gridy = 2;
		add(extractButton, gbc);

		imgButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The chooser opens at whatever path the field holds, and the field changes only
				// when a file is approved.
				JFileChooser jfc = new JFileChooser(imgField.getText());
				jfc.setFileFilter(new SimpleFileFilter("img", "Garmin IMG files"));
				if (jfc.showOpenDialog(MapExtractor.this) == JFileChooser.APPROVE_OPTION)
					imgField.setText(jfc.getSelectedFile().getPath());
			} });
		folderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JFileChooser jfc = new JFileChooser(folderField.getText());
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (jfc.showOpenDialog(MapExtractor.this) == JFileChooser.APPROVE_OPTION)
					folderField.setText(jfc.getSelectedFile().getPath());
			} });
		extractButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				extractMaps();
			} });
	}

	/**
	 * Groups the files of the IMG by their 8-character map number and writes each group as an
	 * IMG of its own.
	 */
	void extractMaps() {
		try {
			// The whole IMG is read into memory first, so each per-map writer below can take its
			// files from this one open source.
			RAM source = new RAM(512);
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgField.getText()));
			source.readFile(in);
			in.close();
			IMGFileSystem imgfs = new IMGFileSystem(source);
			MapSet mapSet = new MapSet(null);
			mapSet.setName(imgfs.getName());
			String[] files = imgfs.list();
			// A TreeMap keyed by the number text, so maps are written in ascending order (00000001
			// before 00000002) and each file lands in its own map's Vector.
			TreeMap maps = new TreeMap();
			for (int i = 0; i < files.length; i++) {
				if (files[i].equals("MAPSOURCMPS"))
					continue;
				String number = files[i].substring(0, 8);
				if (!maps.containsKey(number))
					maps.put(number, new Vector());
				((Vector) maps.get(number)).add(files[i]);
			}
			for (Iterator iter = maps.keySet().iterator(); iter.hasNext();) {
				final String number = (String) iter.next();
				final Vector mapFiles = (Vector) maps.get(number);
				final String[] names = (String[]) mapFiles.toArray(new String[mapFiles.size()]);
				int[] sizes = new int[names.length];
				for (int i = 0; i < names.length; i++)
					sizes[i] = imgfs.getSize(names[i]);
				// If the number text isn't decimal, parseInt throws NumberFormatException and the
				// catch below logs it. Maps written before that stay on disk, and no later map is
				// written.
				int mapNumber = Integer.parseInt(number, 10);
				SelectedMap map = new SelectedMap(0, mapNumber, "", mapSet.getName(), "", mapNumber, folderField.getText(), sizes);
				final IMGFileSystem all = imgfs;
				IMGFileWriter writer = new IMGFileWriter(mapSet);
				// The view of just this map's files; the source stays open for the next map.
				writer.addIMGFile(new IMGFileSystemInterface() {
					public String[] list() {
						return names;
					}
					public byte[] getFile(String name) throws IMGFileException {
						return all.getFile(name);
					}
					// Vector.indexOf gives -1 when this map has no NOD file, which is what
					// getRoutingId must return then.
					public int getRoutingId() {
						return mapFiles.indexOf(number + "NOD");
					}
					public void close() {
					}
				}, map);
				ChunkList chunks = writer.getChunks();
				RAM image = new RAM(512);
				// The count is taken once from size(), then exactly that many chunks are taken
				// with nextElement. Each chunk's bytes go to its address plus their offset.
				for (int n = chunks.size(); n > 0; n--) {
					Chunk chunk = chunks.nextElement();
					byte[] data = chunk.getData();
					for (int i = 0; i < data.length; i++)
						image.write(chunk.getAdress() + i, data[i]);
				}
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(map.getFullFilename()));
				image.dump(out);
				out.close();
				GPSExplorer.getGui().log("Wrote map " + map.getFullFilename());
			}
		} catch (Exception e) {
			// Any failure, whether reading, parsing a number or writing, ends the whole extraction
			// with this one log line.
			GPSExplorer.getGui().log("Extracting maps failed: " + e);
		}
	}
}
