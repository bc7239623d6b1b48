/**
 * Receive a file by it's gps filename
 */
public class FileReceiver implements GarminProtocolListener { 
    /**
     * Taken from the GUI registry and fetched again before the request in handleFlashInfo.
     */
    private GarminProtocol gp;
    private String fileName; 

    private FileReceiverListener fr;
    /**
     * Number of the most recent data packet, used to drop an immediate repeat; handleFileHeader
     * resets it.
     */
    private int lastPacket=-1;
    private ParsableBuffer pb;
    private int dataPacketsToReceive;
    private int packetsReceived=0;

    /**
     * Registers as a listener before sending the first request, so replies that arrive at once are
     * not missed.
     */
    public FileReceiver(String fileName, FileReceiverListener fr) {
        this.fileName=fileName;
        this.fr=fr;
        gp=(GarminProtocol)GPSExplorer.getGui().getInstance("GarminProtocol");
        gp.addPacketListener(this);
        getMapFlashInfo();
    }

    /**
     * We have to ask what is the flash file's number.
     * The answer contains the flash file number, which is then used to request the file.
     */
    private void getMapFlashInfo() {
	byte[] data = new byte[] {0x3f, 0x00};
	try {
	    gp.sendPacket(10, data);
	} catch (SerialException e) {
	    gp.removePacketListener(this);
	    GPSExplorer.getGui().log(""+e);
	    abortReceiving();
	}

    }

    private void abortReceiving() {
	fr.fileReceived(null);
    }

    /**
     * Exchange: the constructor sends request 10; a 0x5f reply carries a number, which is sent
     * back with the file name as request 89. A 0x5b header then gives the packet count, and 0x5a
     * data packets fill the buffer. Every failure path removes this listener and calls
     * fileReceived with null.
     */
    public void packetReceived(GarminCommand packet) {
	int command=packet.getCommand();
	byte[] value=packet.getBuffer();
	try {
	    switch (command) {
	    case 0x005f:
		handleFlashInfo(value);
		break;
	    case 0x005b:
		handleFileHeader(value);
		break;
	    case 0x005a:
		handleFileData(value);
		break;
	    case 0x005c:
		handleFileNotExist(value);
	    }
	} catch (SerialException e) {
	    GPSExplorer.getGui().log(""+e);
	    gp.removePacketListener(this);
	    abortReceiving();
	}
    }


    private void handleFileNotExist(byte[] data) {
	gp.removePacketListener(this);
	abortReceiving();
    }
    
    /** Deal with the answer to came to the conclution that we can ask now 
	for the file number with this filename.
    */
    private void handleFlashInfo(byte[] value) throws SerialException {
	ParsableBuffer pb = new ParsableBuffer(value);
	short number=pb.getShort();
	// Sized as 4 bytes for the int, 2 for the short, the name, and one more byte: 15 bytes for an
	// 8-character name.
	HighLevelBuffer hb = new HighLevelBuffer(6+fileName.length()+1);
	hb.addInt(0);
	hb.addShort(number);
	hb.addString(fileName);
	gp = (GarminProtocol) GPSExplorer.getGui().getInstance("GarminProtocol");
	gp.sendPacket(89, hb.getBuffer());
    }

    /** Receieve wait for the packet containing how many packet this
	message is made of. */
    private void handleFileHeader(byte[] value) {      
	if (value.length!=4) {
	    GPSExplorer.getGui().log("Don't know how to handle 0x5b packet if length is not equal 4");
	    gp.removePacketListener(this);
	    abortReceiving();
	    return;
	}
	ParsableBuffer pb = new ParsableBuffer(value);
	dataPacketsToReceive=pb.getInt();
	// The upper bound keeps 255*count within int range; the largest count allowed is 8421504.
	if (dataPacketsToReceive<0 || dataPacketsToReceive>Integer.MAX_VALUE/255) {
	    GPSExplorer.getGui().log("Invalid number of packets in 0x5b packet: "+dataPacketsToReceive);
	    gp.removePacketListener(this);
	    abortReceiving();
	    return;
	}
	GPSExplorer.getGui().log("header received number packets "+dataPacketsToReceive);
	// Reserves 255 bytes for each announced packet.
	this.pb=new ParsableBuffer(255*dataPacketsToReceive);
        lastPacket=-1;
    }

    private void handleFileData(byte[] value) {
	// The first byte is the packet's sequence number; the payload after it is appended from index
	// 1.
	int packetnumber=value[0];

	if (packetnumber==lastPacket) {
	    GPSExplorer.getGui().log("Packet already received! filename: "+fileName);
	    return;
	}
	lastPacket=packetnumber;
	if (pb==null) {
	    GPSExplorer.getGui().log("Ignoring packet without request first... filename: "+fileName);
	    return;
	}
	pb.add(value, 1);
	packetsReceived++;
	// Completion is judged by the packet count alone. The log shows packetsReceived+1, the next
	// packet still expected.
	if (packetsReceived!=dataPacketsToReceive) {
	    GPSExplorer.getGui().log("Waiting for more data. Received packetno "+(packetsReceived+1)+" out of "+dataPacketsToReceive);
	    return;
	}
	// The listener is removed before the buffer is handed over, so later packets can no longer
	// change it.
	gp.removePacketListener(this);
	fr.fileReceived(pb);
    }
}
