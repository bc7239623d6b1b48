/*
 * Describes one product stored as a directory of IMG files. getAvailable scans that directory and
 * opens each IMG file through IMGFileSystem to collect its name, number, subfile sizes and routing
 * id. Each readable file becomes a SelectedMap entry, and listeners are notified once the scan
 * ends. Custom serialization writes only the product name, type, area, path and number.
 */
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Containter with the imgfiles located in a directory (usually from a gps).
 */
public class ExternalProduct extends Product implements AvailableMaps, Serializable {
    static final long serialVersionUID = 5600061198469369092L;
    public ExternalProduct(String productName, String productType, String productArea, String productPath, short productNumber) {
        this.productName=productName;
        this.productType=productType;
        this.productArea=productArea;
        this.productPath=productPath;
        this.productNumber=productNumber;
    }

    /** Read directory and populate list with available maps */
    public AvailableMaps getAvailable() {
	// Earlier results are cleared, so a rescan replaces the list instead of appending to it.
	clearMaps();
	File img[] = (new File(productPath)).listFiles(new SimpleFileFilter("img", "IMG files"));
	// listFiles returns null when productPath is not a readable directory; the list then stays
	// empty, but listeners are still notified.
	if (img!=null) 
	    for (int i=0;i<img.length;i++) {
	
		ExternalIMGFile eimg;
		eimg=null;
		try {
		    eimg=new ExternalIMGFile(img[i]);
		    IMGFileSystem imgfs=new IMGFileSystem(eimg);
		    String description=imgfs.getName();
		    int number=imgfs.getNumber();
		    StringBuffer sb=new StringBuffer(img[i].getName());
		    // Keeps at most the first eight characters: "12345678.img" parses to 12345678. A name
		    // like "ABC.img" is left whole, fails to parse, and is only logged.
		    sb.delete(Math.min(8,sb.length()),sb.length());
		    int fileNumber=Integer.parseInt(sb.toString(),10);
		    String subfiles[]=imgfs.list();
		    int subfileSizes[]=new int[subfiles.length];
		    for (int j=0;j<subfiles.length;j++) {
			subfileSizes[j]=imgfs.getSize(subfiles[j]);
		    }
		    SelectedMap nm = new SelectedMap(productNumber,fileNumber, productType, 
						 description, productArea, 
						 number, productPath, subfileSizes);
		    nm.setRoutingId(imgfs.getRoutingId());
		    maps.add(nm);
		} catch (NumberFormatException nfe) {
		    GPSExplorer.getGui().log("Can't find number in "+img[i]);
		} catch (IMGFileException nfe) {
		    GPSExplorer.getGui().log("Problem with img file "+img[i].getName()+". "+nfe.toString());
		}

		// Runs whether the file was read or skipped; errors on close are ignored.
		if (eimg!=null) try {
		    eimg.close();
		} catch (IMGFileException e) {
		}
	    }
	callListeners();
	return this;
    }
    
    
    /**
     * The five values are written in a fixed order, and readObject must read them back in that
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.writeObject(productName);	        
	out.writeObject(productType);
	out.writeObject(productArea);
	out.writeObject(productPath);
	out.writeShort(productNumber);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	productName=(String)(in.readObject());
	productType=(String)(in.readObject());
	productArea=(String)(in.readObject());
	productPath=(String)(in.readObject());
	productNumber=in.readShort();
    }
}
