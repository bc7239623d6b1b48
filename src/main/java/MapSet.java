import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * This class contains the selected maps that will be added to the GPS unit.
 */
public class MapSet extends AbstractListModel implements MapSetInterface {
	/** Holds maps that are selected. Stored as SelectedMap objects. */
	private Vector selectedMaps = new Vector();
	private String name = "No name";
	private ProductList prodList;
	
	public MapSet(ProductList pList) {
		prodList = pList;
	}

	public Product getProduct(int index) {
		return prodList.getProduct(index);
	}

	/**
	 * Add a selected map.
	 * @param map
	 */
	public void addSelectedMap(SelectedMap map) {
		// A map with the same image number is replaced, so the newest one is kept and moved to the
		// end.
		removeIfExists(map.getImgNumber());
		selectedMaps.add(map);
		fireContentsChanged(this, 0, selectedMaps.size());
	}
	
	/**
	 * Remove a selected map.
	 * @param index
	 */
	public void removeMap(int index) {
		selectedMaps.removeElementAt(index);
		fireContentsChanged(this, 0, selectedMaps.size());
	}

	/**
	 * Returns a list interface to the selected maps.
	 * @return the maps as Enumeration
	 */
	public Enumeration getMaps() {
		return selectedMaps.elements();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String s) {
		// Names longer than 50 characters are cut to the first 50.
		if (s.length() > 50) {
			name = s.substring(0, 50);
		} else { 
			name = s;
		}
	}

	public void clear() {
		// A new vector replaces the old one; enumerations taken before this still see the old
		// maps.
		selectedMaps = new Vector();
		fireContentsChanged(this, 0, selectedMaps.size());
	}
	
	public int getSize() {
		return selectedMaps.size();
	}
	
	public Object getElementAt(int index) {
		return selectedMaps.elementAt(index);
	}
	private void removeIfExists(int imgNum) {
		Enumeration maps = selectedMaps.elements();
		while (maps.hasMoreElements()) {
			SelectedMap m = (SelectedMap)maps.nextElement();
			if (m.getImgNumber() == imgNum) {
				// Removing during this enumeration can skip the element right after the one
				// removed.
				selectedMaps.remove(m);
			}
		}
	}
}
