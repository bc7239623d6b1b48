/*
 * A Swing panel plugin for building a map set from the maps a selected product offers, reading the
 * set already stored on a GPS unit, and sending a set back to the unit. initGPSPlugin fetches the
 * shared ProductList and MapProgrammer from the GUI registry, builds the controls and wires every
 * listener. updateSelectedProduct puts the chosen product's available maps in the main view.
 * fileReceived parses a received map source buffer into mapSet. ProgramDialog starts programming
 * through the MapProgrammer and shows progress and an estimate of the time left.
 * ProductAdministrator adds new products to the shared list; products, mapSet and mp must be set
 * by initGPSPlugin before any listener fires.
 */
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Main gui class
 */
public class MapLoader extends JPanel implements GPSPlugin, FileReceiverListener {
    /**
     * The set being built and the list model behind mapsList, so clear, add and remove calls show
     * up in the list. fileReceived and double-clicks change it, and the send button hands it to
     * the programmer.
     */
    MapSet mapSet;
    JList mapsList;

    private JTextField mapSetsField;

    private int productNumber;

    /**
     * Read from the combo box in updateSelectedProduct; it is null when the product list has
     * nothing selected.
     */
    Product selectedProduct;

    private JComboBox productSelector;
    private ProductList products;

    private JScrollPane scrollAvail;

    /**
     * Created at the end of initGPSPlugin; the add-product listener only reads it on a click,
     * which comes after initGPSPlugin has returned.
     */
    private ProductAdministrator pa;
    /**
     * Its model is replaced with the available maps of each newly selected product, and
     * scrollAvail wraps it for the main view.
     */
    JList availMapsList;

    /**
     * Lets the anonymous listeners below reach this panel, since inside them this refers to the
     * listener.
     */
    MapLoader ml = this;
    /**
     * Map programmer encapsulates the unit specific parts of the
     * map programming.
     */
    MapProgrammer mp;


    /**
     * Order matters here: products must be fetched before MapSet and the combo box are built from
     * it, and availMapsList must exist before updateSelectedProduct sets its model.
     */
    public void initGPSPlugin() {
        products = (ProductList) GPSExplorer.getGui().getInstance("ProductList");
        // Registers the product list as settings, so the later saveSettings calls keep products
        // that were added or removed.
        GPSExplorer.getGui().addSettings(products);

        mp = (MapProgrammer) GPSExplorer.getGui().getInstance("MapProgrammer");

        mapSet = new MapSet(products);

        // Create controls
        JButton addProductButton = new JButton("Add product");
        JButton removeProductButton = new JButton("Remove product");
        // The combo box uses the product list itself as its model, so addProduct can select a new
        // product by calling setSelectedItem on the list.
        productSelector = new JComboBox(products);
        productSelector.setEditable(false);

        JButton receiveMapsButton = new  JButton("Request Maps");
        JButton sendMapsButton = new JButton("Send Maps");
        JButton unlocksButton = new JButton("Set unlocks");

        // mapSet is the list model, so the list always shows the set's current contents.
        mapsList = new JList(mapSet);
        JScrollPane scrollChoosen = new JScrollPane(mapsList);

        mapSetsField = new JTextField("No name", 15);
        JLabel mapSetsLabel = new JLabel("Map Set Name:");


        // Layout controls
        setLayout(new GridBagLayout());
        // One constraints object is reused for every add; GridBagLayout copies the values at each
        // add, so later changes only affect components added afterwards.
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.insets.bottom = 2;
        constraints.insets.right = 2;
        // gridx and gridy start as RELATIVE, so the two product buttons and the selector fill row
        // 0 from left to right.
        add(addProductButton, constraints);
        constraints.fill = GridBagConstraints.NONE;
        add(removeProductButton, constraints);

        // Only the selector gets horizontal weight, so it takes any extra width on row 0.
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        constraints.insets.right = 5;

        add(productSelector, constraints);

        // Row 1 holds the request, send and unlock buttons; the WEST anchor set just before the
        // unlock button applies to it alone until it is reset for the list.
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.insets.bottom = 2;
        constraints.insets.right = 2;
        add(receiveMapsButton, constraints);
        add(sendMapsButton, constraints);
        constraints.anchor = GridBagConstraints.WEST;
        add(unlocksButton, constraints);

        constraints.gridy = 2;
        // REMAINDER lets the chosen maps list span the full width, and weighty 1.0 gives it all
        // extra height.
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        constraints.weightx=1.0;
        constraints.weighty=1.0;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets.top = 0;
        constraints.insets.left = 0;
        constraints.insets.bottom = 0;
        constraints.insets.right = 0;

        add(scrollChoosen, constraints);

        // RELATIVE places the name label on the next free row below the list, with the text field
        // ending that row.
        constraints.gridy = GridBagConstraints.RELATIVE;
        constraints.gridwidth = 1;
        constraints.weightx=0.0;
        constraints.weighty=0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        add(mapSetsLabel, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(mapSetsField, constraints);



        // ************** Add listeners ********************
        receiveMapsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Passes ml as the FileReceiverListener, so the received map source file comes
                // back through fileReceived.
                new FileReceiver("MAPSOURC.MPS", ml);
            } });
        sendMapsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Copies the typed name into the set before programming starts, so the name in the
                // field is the one sent to the unit.
                mapSet.setName(mapSetsField.getText());
                new ProgramDialog(ml);
            } });
        productSelector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                updateSelectedProduct();
            } });
        addProductButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                pa.administrateProduct();
            } });
        removeProductButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // After removing, settings are saved and the view is refreshed from the combo
                // box's new selection.
                products.remove(selectedProduct);
                GPSExplorer.getGui().saveSettings();
                updateSelectedProduct();
            } });
        unlocksButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                Unlocks unlocks = (Unlocks) GPSExplorer.getGui().getInstance("Unlocks");
                unlocks.setUnlocks(GPSExplorer.getGui().getFrame());
            } });
        mapsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                // A double-click removes the entry at the click point; locationToIndex picks the
                // nearest cell, so a click below the last entry removes the last entry.
                if(ev.getClickCount()==2) {
                    int i;
                    i = mapsList.locationToIndex(ev.getPoint());
                    mapSet.removeMap(i);
                }
            } });

        availMapsList = new JList();
        availMapsList.addMouseListener(new AvailableMapsClickListener(this));
        scrollAvail = new JScrollPane(availMapsList);

        // Sets the first main view; this needs availMapsList to have been built above.
        updateSelectedProduct();

        pa = new ProductAdministrator(this);

        // A second mouse listener on the same list; each click reaches both it and the
        // double-click handler.
        mapsList.addMouseListener(new MapsListPopupListener(this));
    }

    /**
     * Called on combo changes, after a remove, after addProduct and during init. With a product
     * selected, it shows that product's available maps as the main view; with none, it shows an
     * empty panel.
     */
    public void updateSelectedProduct() {
        selectedProduct = (Product) productSelector.getSelectedItem();
        if(selectedProduct!=null) {
            AvailableMaps availMaps = selectedProduct.getAvailable();
            availMapsList.setModel(availMaps);
            GPSExplorer.getGui().setMain(scrollAvail);
        }
        else {
            GPSExplorer.getGui().setMain(new JPanel());
        }
    }



    /**
     * Only the name field is synced; the maps list follows mapSet on its own because it is the
     * model.
     */
    public void updateGraphics() {
        mapSetsField.setText(mapSet.getName());
    }


    /**
     * The buffer is read as tagged records: a run of 'L' map records, one 'V' set name, then runs
     * of 'U' unlock codes and 'F' product names. Before each tag byte the position is marked, so a
     * tag that does not match can be rewound with revertMarked and read again by the next section.
     */
    public void fileReceived(ParsableBuffer pb) {
        // Read mapsource file aka. MAPSOURC.MPS

        if(pb==null) {
            GPSExplorer.getGui().log("No mapsource information in unit");
            return;
        }

        // Cleared first so the set holds only what the unit reports; a null buffer returns before
        // this and leaves the set unchanged.
        mapSet.clear();

        String mapType;
        int productNo, imgNumber, mapNumber;
        String mapName, area;

        // Marks the spot before the first tag so that a first record other than 'L' can be
        // rewound.
        pb.markPosition();
        while(pb.getByte() == 'L') {
            pb.getShort(); // Reserved
            productNo = pb.getInt();
            GPSExplorer.getGui().log("Productnumber " + Integer.toHexString(productNo));
            imgNumber = pb.getInt();
            GPSExplorer.getGui().log("imgnumber " + imgNumber);
            mapType = pb.getString();
            GPSExplorer.getGui().log("Map type: " + mapType);
            mapName = pb.getString();
            GPSExplorer.getGui().log("Mapname : " + mapName);
            area = pb.getString();
            GPSExplorer.getGui().log("Area: " + area);
            mapNumber = pb.getInt();
            GPSExplorer.getGui().log("MapNumber " + Integer.toHexString(mapNumber));
            // A nonzero trailing field is logged but does not stop the record from being used.
            if(pb.getInt()!= 0)
                GPSExplorer.getGui().log("Something unknown: " + pb);

            // A map is added only when its product is known and its image number resolves to a
            // map; otherwise it is logged and skipped, so the set can hold fewer maps than the
            // buffer has records.
            Product p = products.getProduct(productNo);
            if(p!=null) {
                SelectedMap sm = p.getSelectedMapFromNumber(imgNumber);
                if(sm!=null)
                    mapSet.addSelectedMap(sm);
                else
                    GPSExplorer.getGui().log("Couldn't find the map "+ mapName + " even if we have that product.");
            }
            else {
                GPSExplorer.getGui().log("Skipping "+mapName+" due to missing product "+productNo);
            }

            // Re-marks just before the next tag byte, so the loop's final failed tag test can be
            // undone.
            pb.markPosition();
        }
        // Rewinds to just before the first tag that was not 'L', so it can be read again as the
        // 'V' tag.
        pb.revertMarked(); // None lname tag

        // Without a set name, parsing ends here. The maps read so far stay in mapSet, but the name
        // and the name field are not updated.
        if(pb.getByte()!='V') {
            GPSExplorer.getGui().log("Don't find mapsetname ");
            return;
        }
        pb.getShort(); // reserved
        String mapsetName = pb.getString();
        GPSExplorer.getGui().log("Mapsetname: " + mapsetName);
        pb.getByte(); // null termination of string
        mapSet.setName(mapsetName);

        // Marks the spot after the set name so that a first tag other than 'U' can be rewound at
        // the revert after the loop; the revert right after this mark leaves the position
        // unchanged.
        pb.markPosition();
        pb.revertMarked();

        // hasMoreData keeps the loop from reading past the end of the buffer; each matched record
        // moves the mark to just past it.
        while(pb.hasMoreData()) {
            if(pb.getByte()!='U') {
                //no more unlock codes
                break;
            }
            pb.getShort(); // Not sure about this
            // Unlock codes are only logged, not stored in the set.
            String unlock = pb.getString();
            GPSExplorer.getGui().log("Unlock code: " + unlock);
            pb.markPosition();
        }
        pb.revertMarked(); // No unlock tag

        while(pb.hasMoreData()) {
            if(pb.getByte()!='F') {
                //no more fnames
                break;
            }
            pb.getShort(); // Not sure about this
            productNo=pb.getInt();
            GPSExplorer.getGui().log("Productnumber " + Integer.toHexString(productNo));
            // Product names are only logged, not checked against the product list.
            String productName = pb.getString();
            GPSExplorer.getGui().log("Typename: " + productName);
            pb.markPosition();
        }
        pb.revertMarked(); // Non Fname tag

        // Any bytes left after the last known section are logged in full.
        if(pb.hasMoreData()) {
            GPSExplorer.getGui().log("unknown : " + pb);
        }

        GPSExplorer.getGui().log("Complete map listing got.");

        // Shows the parsed set name in the name field.
        updateGraphics();
    }


    /**
     * Display and controls map programming.
     * The gui and handling of the map programming, should be
     * separated, as for now it's nicer to leave them together.
     */
    static class ProgramDialog extends JFrame implements ProgressIndicator {
	/**
	 * Range 0 to 100, matching the percentage passed to setProgress.
	 */
	JProgressBar jp;
	private final static String TIME_REMAINING = "Time remaining: ";
	private JLabel remainingLabel;
	/**
	 * Zero means no progress report yet; the first setProgress call sets it, so the estimate is
	 * timed from the first report, not from when the dialog opened.
	 */
	long startTime;
	/**
	 * Lets the cancel and window listeners reach the map programmer.
	 */
	final MapLoader mapLoader;

        public ProgramDialog(MapLoader ml) {
            super("Programming in progress");
	    mapLoader = ml;

	    startTime = 0;

            JButton cancelButton = new JButton("Cancel");
            jp = new JProgressBar(0, 100);
            JLabel jl = new JLabel("Map programming in progress");
	    remainingLabel = new JLabel(TIME_REMAINING + 
					" ----");

            // Cancel and closing the window both ask the programmer to stop; neither handler
            // disposes the frame itself.
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    mapLoader.mp.stopProgram();
                } });

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev) {
                    mapLoader.mp.stopProgram();
                }});

            getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // REMAINDER gives the message, time label and progress bar a full row each.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets.top = 10;
            gbc.insets.left = 20;
            gbc.insets.bottom = 10;
            gbc.insets.right = 20;
            getContentPane().add(jl, gbc);
            gbc.gridy = 1;
            gbc.insets.top = 0;
            gbc.insets.left = 0;
            gbc.insets.bottom = 0;
            gbc.insets.right = 0;
	    // Add the time estimate
	    getContentPane().add(remainingLabel, gbc);
	    gbc.gridy = 2;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            getContentPane().add(jp, gbc);

            // The cancel button goes on the next row, anchored to the bottom right under a 30
            // pixel gap.
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets.top = 30;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            getContentPane().add(cancelButton, gbc);


	    // pack and show run only if programming starts without a SerialException. On failure the
	    // frame is disposed without ever having been shown.
	    try {
		// This dialog is passed as the ProgressIndicator, so the programmer can report through
		// setProgress and done.
		ml.mp.startProgram(ml.mapSet, ml.products, this);
		pack();
                show();
	    }
	    catch(SerialException ex) {
		GPSExplorer.getGui().log(ex.toString());
		done();
	    }
        }

	/**
	 * This method controls the display of the progress bar
	 * and the time remaining calculage.
	 * Actuall the time remaining part doesn't belong here.
	 */
	public void setProgress(float progress) {
	    // The float percentage is truncated for the bar, so 42.9 shows as 42.
	    jp.setValue((int)progress);
	    // The first call starts the clock, so the first estimate is based on zero elapsed time.
	    if(startTime==0)
		startTime=new Date().getTime();
	    long elapsed = new Date().getTime();
	    elapsed = (elapsed-startTime);
	    StringBuffer timeString = new StringBuffer();

	    timeString.append(TIME_REMAINING);
	    timeString.append(" ");

	    // An estimate is only made for progress above 0 and up to 100; at zero, dividing by
	    // progress would give no usable figure.
	    if(!(progress>0 && progress<=100)) {
                // Cant gie any time estimate
                timeString.append("---");
            }
            else {
                // Total time is elapsed time scaled up to 100 percent, minus the elapsed time. For
                // example, 30000 ms at 25 percent gives 3000 / 25 = 120 s in total, so 90 s
                // remain.
                long remain = (long)((elapsed*100)/1000/progress) - elapsed/1000;
                timeString.append(remain/60);
                // Pads seconds to two digits: 90 s shows as 1:30 and 65 s as 1:05.
                if(remain%60<10)
                    timeString.append(":0");
                else
                    timeString.append(":");
                timeString.append(remain%60);
            }
            remainingLabel.setText(timeString.toString());
	}
        /**
         * Also called when starting fails, so the frame is disposed without ever being shown.
         */
        public void done() {
            dispose();
        }
    }

    /**
     * A frame with two tabs, one for a Garmin product and one for an external product. It is built
     * once and then shown and hidden, so each field keeps its last entry between uses.
     */
    static class ProductAdministrator extends JFrame {
        private final MapLoader mapLoader;

        public ProductAdministrator(final MapLoader mapLoader) {
            super("Add Product");
            this.mapLoader = mapLoader;

            JTabbedPane jtp = new JTabbedPane();
            getContentPane().add(jtp);

            // Add a garmin tab
            final JPanel garminPanel = new JPanel();
            jtp.addTab("Garmin Product", garminPanel);

            GridBagConstraints gbc = new GridBagConstraints();
            garminPanel.setLayout(new GridBagLayout());

            JLabel jLabel1 = new JLabel("Path to garmin tdb file:");
            // The tdb path field starts with a default folder, which is also where its file
            // chooser opens.
            final JTextField tdbField = new JTextField("c:\\program\\garmin\\mapsource\\", 50);
            JButton tdbButton = new JButton("...");
            JLabel jLabel2 = new JLabel("Path to img files:");
            final JTextField imgField = new JTextField(50);
            JButton imgButton = new JButton("...");
            JButton okButton = new JButton("Add product");
            JButton cancelButton = new JButton("Cancel");

            gbc.anchor = GridBagConstraints.WEST;
            garminPanel.add(jLabel1, gbc);
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            garminPanel.add(tdbField, gbc);
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            garminPanel.add(tdbButton, gbc);

            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            garminPanel.add(jLabel2, gbc);
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            garminPanel.add(imgField, gbc);
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            garminPanel.add(imgButton, gbc);

            gbc.gridy = 2;
            gbc.weighty = 2.0;
            gbc.anchor = GridBagConstraints.SOUTHWEST;
            garminPanel.add(okButton, gbc);
            gbc.gridx = 2;
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            garminPanel.add(cancelButton, gbc);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    finishProduct();
                } });

            // Builds a Garmin product from the two paths. If it throws IOException, a log line is
            // written and no product is added; either way the frame is hidden.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    try {
                        GarminProduct gp = new GarminProduct(
                            tdbField.getText(),
                            imgField.getText()
                        );

                        addProduct(gp);

                    }
                    catch (IOException ex) {
                        GPSExplorer.getGui().log("Invalid garmin tdb file");
                    }
                    finishProduct();
                } });
            tdbButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // The chooser opens at the path already in the field and only replaces it if
                    // the user approves a file.
                    JFileChooser jfc = new JFileChooser(tdbField.getText());
                    jfc.setFileFilter(new SimpleFileFilter("tdb", "Garmin database"));
                    int returnVal = jfc.showOpenDialog(garminPanel);
                    if(returnVal == JFileChooser.APPROVE_OPTION)
                        tdbField.setText(jfc.getSelectedFile().getAbsolutePath());
                } });
            imgButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    JFileChooser jfc = new JFileChooser(imgField.getText());
                    jfc.setFileFilter(new SimpleFileFilter("img", "Garmin IMG files"));
                    int returnVal = jfc.showOpenDialog(garminPanel);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                        // If it's a file, use the directory it is in
                        File file = jfc.getSelectedFile();
                        // The img path must be a folder; if a file is chosen, its parent folder is
                        // used instead.
                        if(!file.isDirectory())
                            file = file.getParentFile();
                        imgField.setText(file.getPath());
                    }
                } });


            // And now add an external product tab.
            final Container externPanel = new JPanel();
            jtp.addTab("External Product", externPanel);

            GridBagConstraints gbc1 = new GridBagConstraints();
            externPanel.setLayout(new GridBagLayout());

            JLabel nameLabel = new JLabel("Productname:");
            final JTextField nameField = new JTextField(50);
            JLabel extraLabel = new JLabel("Product type:");
            final JTextField extraField= new JTextField(50);
            JLabel addLabel = new JLabel("Area name:");
            final JTextField addField = new JTextField(50);
            JLabel productNLabel = new JLabel("Productnumber:");
            final JTextField productNField = new JTextField(50);
            JLabel jLabel3 = new JLabel("Path to img files:");
            final JTextField extImgField = new JTextField(50);
            JButton extImgButton = new JButton("...");
            JButton extOkButton = new JButton("Add product");
            JButton extCancelButton = new JButton("Cancel");

            // Name of of the product
            gbc1.anchor = GridBagConstraints.WEST;
            externPanel.add(nameLabel, gbc1);
            gbc1.weightx = 1.0;
            gbc1.anchor = GridBagConstraints.CENTER;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            externPanel.add(nameField, gbc1);

            // Product type
            gbc1.gridy = 1;
            gbc1.weightx = 0.0;
            gbc1.anchor = GridBagConstraints.WEST;
            gbc1.fill = GridBagConstraints.NONE;
            externPanel.add(extraLabel, gbc1);
            gbc1.weightx = 1.0;
            gbc1.anchor = GridBagConstraints.CENTER;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            externPanel.add(extraField, gbc1);

            // Area name
            gbc1.gridy = 2;
            gbc1.weightx = 0.0;
            gbc1.anchor = GridBagConstraints.WEST;
            gbc1.fill = GridBagConstraints.NONE;
            externPanel.add(addLabel, gbc1);
            gbc1.anchor = GridBagConstraints.CENTER;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            externPanel.add(addField, gbc1);

            // Productnumber
            gbc1.gridy = 3;
            gbc1.anchor = GridBagConstraints.WEST;
            gbc1.fill = GridBagConstraints.NONE;
            externPanel.add(productNLabel, gbc1);
            gbc1.anchor = GridBagConstraints.CENTER;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            externPanel.add(productNField, gbc1);

            // Img folder
            gbc1.gridy = 4;
            gbc1.anchor = GridBagConstraints.WEST;
            gbc1.fill = GridBagConstraints.NONE;
            externPanel.add(jLabel3, gbc1);
            gbc1.anchor = GridBagConstraints.CENTER;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            externPanel.add(extImgField, gbc1);
	    gbc1.fill = GridBagConstraints.NONE;
            externPanel.add(extImgButton, gbc1);

            gbc1.gridy = 5;
            gbc1.weighty = 1.0;
            gbc1.anchor = GridBagConstraints.SOUTHWEST;
            externPanel.add(extOkButton, gbc1);
            gbc1.gridx = 2;
            gbc1.gridwidth = GridBagConstraints.RELATIVE;
            gbc1.weighty = 0.0;
            gbc1.anchor = GridBagConstraints.SOUTHEAST;
            externPanel.add(extCancelButton, gbc1);

            extCancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    finishProduct();
                } });

            extOkButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    try {
                        // Check product number
                        short pn = Short.parseShort(productNField.getText());
                        ExternalProduct ep;
                        ep = new ExternalProduct(
                            nameField.getText(),
                            extraField.getText(),
                            addField.getText(),
                            extImgField.getText(),
                            pn
                        );
                        addProduct(ep);
                    } catch (NumberFormatException ex) {
                        GPSExplorer.getGui().log("Productnumber not a number");
                    }
                    finishProduct();
                } });
            // Works like the Garmin img chooser: a chosen file is replaced by its parent folder.
            extImgButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    JFileChooser jfc = new JFileChooser(extImgField.getText());
                    jfc.setFileFilter(new SimpleFileFilter("img", "Garmin IMG files"));
                    int returnVal = jfc.showOpenDialog(garminPanel);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                        // If it's a file, use the directory it is in
                        File file = jfc.getSelectedFile();
                        if(!file.isDirectory())
                            file = file.getParentFile();
                        extImgField.setText(file.getPath());
                    }
                } });

            // Sized once here; the frame is shown later by administrateProduct.
            pack();
        }
        public void administrateProduct() {
            show();
        }
        /**
         * Hides the frame rather than disposing it, so administrateProduct can show it again.
         */
        final void finishProduct() {
            hide();
        }
        /**
         * Adds the product to the shared list, selects it, which also changes the combo box,
         * refreshes the main view and saves settings so the product is kept.
         */
        final void addProduct(Product p) {
            mapLoader.products.add(p);
            mapLoader.products.setSelectedItem(p);
            mapLoader.updateSelectedProduct();
            GPSExplorer.getGui().saveSettings();
        }
    }
}
