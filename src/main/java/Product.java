/*
 * Abstract base for a product's maps, kept in a Vector that subclasses fill and that is read by
 * index or by IMG number. Registered list listeners are told when the contents change through
 * callListeners, which subclasses call after changing the maps.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class contains a list of all available maps for one product.
 */
public abstract class Product {
	protected String productName;
	protected String productType;
	/**
	 * Placeholder default returned by getArea unless a subclass sets a value.
	 */
	protected String productArea = "this has to be fixed";
	protected String productPath;
	protected int productNumber;
	/**
	 * Holds SelectedMap objects; getSelectedMap and getSelectedMapFromNumber cast the elements to
	 * that type.
	 */
	protected Vector maps = new Vector();
	private Vector listeners = new Vector();

	/**
	 * Replaces the list without notifying listeners.
	 */
	protected void clearMaps() {
		maps = new Vector();
	}
	
	public String getName() {
		return productName;
	}

	public String getType() {
		return productType;
	}

	public String getArea() {
		return productArea;
	}
	
	public String getPath() {
		return productPath;
	}

	public int getNumber() {
		return productNumber;
	}

	public String toString() {
		return productName;
	}

	public abstract AvailableMaps getAvailable();

	public int getSize() {
		return maps.size();
	}

	public Object getElementAt(int index) {
		return maps.elementAt(index);
	}
	
	public SelectedMap getSelectedMap(int index) {
		return (SelectedMap) maps.elementAt(index);
	}
	
	/**
	 * Linear scan that returns the first map whose IMG number matches, or null when none does.
	 */
	public SelectedMap getSelectedMapFromNumber(int number) {
		for (int i = 0; i < getSize(); i++) {
			SelectedMap sm = (SelectedMap)getElementAt(i);
			if (sm.getImgNumber() == number)
				return getSelectedMap(i);
		}
		return null;
	}
	public void addListDataListener(ListDataListener listener) {
		synchronized (listeners) {
			listeners.addElement(listener);
		}
	}
	
	public void removeListDataListener(ListDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Make sure that all listeners get updated info about the content in this
	 * list.
	 */
	protected void callListeners() {
		// Each listener receives a contents-changed event covering indexes 0 to the current map
		// count, sent while the listener list is locked.
		synchronized (listeners) {
			Enumeration enu = listeners.elements();
			while (enu.hasMoreElements()) {
				ListDataEvent lde = new ListDataEvent(this, 0, 0, maps.size());
				((ListDataListener) enu.nextElement()).contentsChanged(lde);
			}
		}
	}
}
