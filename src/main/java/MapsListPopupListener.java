/*
 * Pops up a context menu over the list of chosen maps, offering one entry that launches gpsmap.exe
 * on the map's file. The map under the pointer is looked up when the menu opens, and the action
 * later uses that captured map.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows a popup menu for editing a selected map with gpsmap.
 */
class MapsListPopupListener extends MouseAdapter {
   private final MapLoader mapLoader;

   MapsListPopupListener(MapLoader parent)
   {
      mapLoader = parent;
   }

	/**
	 * Both the press and release events are checked, because which of them counts as the popup
	 * trigger differs between platforms.
	 */
	public void mousePressed(MouseEvent e) {
		maybeShowPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			int index = mapLoader.mapsList.locationToIndex(e.getPoint());
			// Captured as final so the action listener still refers to the map under the pointer
			// when the menu was opened.
			final SelectedMap selmap = (SelectedMap)mapLoader.mapSet.getElementAt(index);
			JPopupMenu menu = new JPopupMenu();
			JMenuItem mapMenuItem = new JMenuItem("Edit with Gpsmap");
			menu.add(mapMenuItem);
			mapMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String[] commandLine = new String[2];
					commandLine[0] = "gpsmap.exe";
					commandLine[1] = selmap.getFullFilename(); 
					GPSExplorer.getGui().log("Starting gpsmap with \"" + selmap.getFullFilename() + "\"");
					try {
						// Passing an array gives the file name as a single argument, so spaces in
						// the path are not split; a launch failure is only logged.
						Runtime.getRuntime().exec(commandLine);
					} catch (IOException e1) {
						GPSExplorer.getGui().log("" + e1);
					}
				}
			});
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
