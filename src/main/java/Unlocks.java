/*
 * Keeps a list of unlock codes and lets the user edit it in a modal dialog. Add checks the typed
 * code's length and a limit of nine codes, Remove deletes the selected entries, and each change
 * pushes the shared vector back into the JList. Close hands this object to the GUI's settings,
 * saves them and disposes the dialog; getUnlocks returns the codes as an array.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * @see GPSExplorer
 */
public class Unlocks implements java.io.Serializable {
    Vector unlocks = new Vector();
	/**
	 * Refers to this object so the anonymous Close listener, where this would mean the listener,
	 * can pass the outer instance to addSettings.
	 */
	private Unlocks currentUnlocks = this;
	public Unlocks(){
		
	}
	public void setUnlocks(Frame frame){
			// Modal, so show() at the end does not return until the dialog is closed.
			final JDialog jdialog = new JDialog(frame, "Set Unlocks",true);
			final JTextField currentUnlock = new JTextField(29);
			JButton addUnlock = new JButton("Add unlock");
			final JList unlockList = new JList(unlocks);
            JScrollPane scrollPane = new JScrollPane(unlockList);
            JButton removeUnlock = new JButton("Remove unlock");
			JButton close = new JButton("Close");
			
			addUnlock.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					addCurrentUnlock(currentUnlock,unlockList);
				}
			});
			removeUnlock.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					removeSelectedUnlock(unlockList);
				}
			});
			close.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					GPSExplorer.getGui().addSettings(currentUnlocks);
					GPSExplorer.getGui().saveSettings();
					jdialog.dispose();
				}
			});
			// setup layout of button dialog
			jdialog.getContentPane().setLayout(new GridBagLayout());
			// One constraints object is reused: GridBagLayout copies it on each add, so each field
			// change applies only to components added after it. Row 0 holds the text field and
			// Add, row 1 the stretching list (two rows high) and Remove, row 2 the Close button.
			GridBagConstraints constraint = new GridBagConstraints();

            constraint.anchor = GridBagConstraints.WEST;
			constraint.fill = GridBagConstraints.HORIZONTAL;
            jdialog.getContentPane().add(currentUnlock,constraint);

            constraint.anchor = GridBagConstraints.CENTER;
			constraint.fill = GridBagConstraints.NONE;
			jdialog.getContentPane().add(addUnlock,constraint);
		 
            constraint.gridy = 1;
            constraint.gridheight = 2;
			constraint.weightx = 1.0;
			constraint.weighty = 1.0;
			constraint.fill = GridBagConstraints.BOTH;
			jdialog.getContentPane().add(scrollPane,constraint);
     
			constraint.gridheight = 1;
			constraint.weightx = 0.0;
			constraint.fill = GridBagConstraints.NONE;
			jdialog.getContentPane().add(removeUnlock,constraint);
            
            constraint.gridy = 2;
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.weighty = 0.0;
            constraint.anchor = GridBagConstraints.SOUTHEAST;
            jdialog.getContentPane().add(close,constraint);
            jdialog.pack();
			jdialog.show();
	}
	private void message(String message){
		JOptionPane.showMessageDialog(null,message);
	}
	/**
	 * The checks run in order: 29 characters, such as a code with dashes left in, gets a hint to
	 * drop them; any other length but 25 is refused; then a tenth code is refused. Duplicate codes
	 * are not rejected.
	 */
	private void addCurrentUnlock(JTextField currentUnlock, JList unlockList){
		String tempUnlock = currentUnlock.getText().trim();
		if (tempUnlock.length() == 29){
			message("Remove dashes (\"-\") from unlockcode");
			return;
		}

		if (tempUnlock.length() != 25){
			message("Wrong number of characters for unlock. Should be 25 is " + tempUnlock.length());
			return;
		}
		if (unlocks.size() >= 9){
			message("Can only handle 9 unlock codes");
			return;
		}
		unlocks.addElement(tempUnlock);
		unlockList.setListData(unlocks);
	}
	private void removeSelectedUnlock(JList unlockList){
		Object [] delete = unlockList.getSelectedValues();
		if (delete.length == 0){
			return;
		}
		// remove selected unlocks from vector
		for (int index = 0; index < delete.length; index++) unlocks.removeElement(delete[index]);
		// update set of displayed unlocks
		unlockList.setListData(unlocks);
	}
	/**
	 * Copies the codes in vector order; an empty list gives a zero-length array.
	 */
	public String [] getUnlocks(){
		String [] result = new String[unlocks.size()];
		Enumeration e = unlocks.elements();
		int index = 0;
		while (e.hasMoreElements()){
			result[index++] = (String)e.nextElement();
		}
		return result;
	}
}
