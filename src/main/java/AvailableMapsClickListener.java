import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Adds a map to the map set when it is double-clicked in the list of available maps.
 */
class AvailableMapsClickListener extends MouseAdapter {
   private final MapLoader mapLoader;

   AvailableMapsClickListener(MapLoader parent)
   {
      mapLoader = parent;
   }

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			// Only a double click adds a map; the list index is turned into a map of the selected
			// product, and a null map is ignored.
			int index = mapLoader.availMapsList.locationToIndex(e.getPoint());
			// locationToIndex gives the nearest row, or -1 when the list is empty; the index goes
			// to getSelectedMap unchanged.
			SelectedMap map = mapLoader.selectedProduct.getSelectedMap(index);
			if (map != null)
				mapLoader.mapSet.addSelectedMap(map);
			
		}
	}
}
