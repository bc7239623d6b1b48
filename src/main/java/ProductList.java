import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class contains a list of products.
 */
public class ProductList implements Serializable, ComboBoxModel {
	static final long serialVersionUID = -8909656220793507556L;
	private Vector prodList = new Vector();
	transient Vector listeners = new Vector();
	
	/** The selected item in this combo box */
	transient Object selected;
	
	/** Add a product to list. Update all listeners about the change */
	public void add(Product p) {
		prodList.add(p);
		sendUpdate();
	}

	/** Remove a product from list. Update all listeners about the change */
	public void remove(Product p) {
		prodList.remove(p);
		// A removed product that was selected leaves no selection behind.
		if (selected == p) selected = null;
		sendUpdate();
	}

	/** Return number of products in the list */
	public int size() {
		return prodList.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize() {
		return size();
	}

	/** Return a specified product from the list */
	public Product get(int index) {
		return (Product) prodList.get(index);
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index) {
		return this.get(index);
	}

	/** Add a list listener */
	public void addListDataListener(ListDataListener ldl) {
		initListeners();
		synchronized (listeners) {
			listeners.add(ldl);
		}
	}
	
	/** Remove a list listener */
	public void removeListDataListener(ListDataListener ldl) {
		initListeners();
		synchronized (listeners) {
			listeners.remove(ldl);
		}
	}

	/** Get a certain product from the list */
	public Product getProduct(String name) {
		Enumeration e = prodList.elements();
		while (e.hasMoreElements()) {
			Product p = (Product)e.nextElement();
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** Get a certain product from the list */
	public Product getProduct(int number) {
		Enumeration e = prodList.elements();
		while (e.hasMoreElements()) {
			Product p = (Product)e.nextElement();
			if (p.getNumber() == number) {
				return p;
			}
		}
		return null;
	}

	private void sendUpdate() {
		initListeners();
		synchronized (listeners) {
			Enumeration enu = listeners.elements();
			while (enu.hasMoreElements()) {
				ListDataEvent lde = new ListDataEvent(this, 0, 0, size());
				((ListDataListener) enu.nextElement()).contentsChanged(lde);
			}
		}
	}
	/** This check is needed because the class can be read directly from a stream. */
	private void initListeners() {
		// Transient fields come back null after deserialization, so the vector is made on first
		// use.
		if (listeners == null) {
			listeners = new Vector();
		}
	}

	public void setSelectedItem(Object obj) {
		selected = obj;
		sendUpdate();
	}
	
	public Object getSelectedItem() {
		// With no selection, the first product becomes selected when asked for.
		if (selected == null && size() > 0) selected = get(0);
		return selected;
	}
}
