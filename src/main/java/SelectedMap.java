/*
 * Holds the details of one chosen map image: its numbers, type, name, area, folder and file sizes,
 * all set through the constructor. The map number, file sizes and routing id can be replaced
 * later, and the routing id stays 0 until setRoutingId is called.
 */
import java.io.File;

public class SelectedMap{
	private int productNumber;
	private int imgNumber;
	private String mapType;
	private String  mapName;
	private String mapArea;
	private int mapNumber;
	private String filePath;
	private int [] fileSizes;
	private int routing;
	public SelectedMap(int productNumber, int imgNumber, String mapType,String  mapName, String mapArea, int mapNumber, String filePath, int [] fileSizes){
		this.productNumber = productNumber;
		this.imgNumber = imgNumber;
		this.mapType = mapType;
		this.mapName = mapName;
		this.mapArea = mapArea;
		this.mapNumber = mapNumber;
		this.filePath = filePath;
		this.fileSizes = fileSizes;
	}
	public int getProductNumber() {
		return productNumber;
	}

	public int getImgNumber() {
		return imgNumber;
	}

	public String getMapType() {
		return  mapType;
	}

	public String  getMapName() {
		return mapName;
	}

	public String getMapArea() {
		return mapArea;
	}

	public int getMapNumber() {
		return mapNumber;
	}
	public void setMapNumber(int mapNumber) {
		this.mapNumber = mapNumber;
	}
	public void setFileSizes(int [] fileSizes) {
		this.fileSizes = fileSizes;
	}
	public void setRoutingId(int routing) {
		this.routing = routing;
	}
	public int getRoutingId() {
		return routing;
	}
	public String toString(){
		return this.getMapName() +"    " +this.getImgNumber() +".img";
	}
	public String getFullFilename(){
		// Left-pads the image number with zeros to eight digits, so 42 gives 00000042.IMG, joined
		// to filePath with the platform separator; toString instead uses the unpadded number with
		// .img.
		String fileName = "" + getImgNumber();
		while (fileName.length() < 8) fileName = "0" + fileName;
		fileName = fileName + ".IMG";
		return filePath +File.separator+fileName;
	}
	public int [] getFileSizes(){
		return fileSizes;
	}
}
