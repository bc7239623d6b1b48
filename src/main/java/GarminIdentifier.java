/*
 * Plugin tab that sends a fixed series of request packets through the shared GarminProtocol and
 * logs any packets that come back. Pressing the start button registers the panel as a packet
 * listener, sends three packets, waits, then unregisters it, so replies are only logged during
 * that window. Each reply goes to packetReceived, which either dumps it raw or decodes it by
 * command number through one of the prettyPrint methods. The check box picks the mode and also
 * adds one-second pauses between sends in raw mode.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class GarminIdentifier extends javax.swing.JPanel implements GPSPlugin, GarminProtocolListener {
	private GarminProtocol gp;
	/**
	 * Holds this panel so the anonymous button listener can pass it; inside that class, this means
	 * the listener.
	 */
	private GarminIdentifier gi=this;
	private javax.swing.JCheckBox printBinary;
	
	public GarminIdentifier() {
		super();
	}
	
	public void initGPSPlugin() {
		//Build the GUI
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		setLayout(gridbag);
		gp=(GarminProtocol)GPSExplorer.getGui().getInstance("GarminProtocol");
		javax.swing.JButton bStart = new javax.swing.JButton("Start Identify");
		c.gridx=0;
		c.gridy=0;
		gridbag.setConstraints(bStart,c);
		add(bStart);
		printBinary = new javax.swing.JCheckBox("Binary identify");
		c.gridx=0;
		c.gridy=1;
		gridbag.setConstraints(printBinary,c);
		add(printBinary);
		
		bStart.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Registered before sending, so replies to the first packet are not missed.
				gp.addPacketListener(gi);
				try {
					byte[] buf=new byte[0];
					GPSExplorer.getGui().log("Sending 0xFE command");
					gp.sendPacket(0xfe,buf);
					try {
						// The pause happens only in raw mode.
						if (printBinary.isSelected()) Thread.sleep(1000);
					} catch (InterruptedException ex2) {
					}
					GPSExplorer.getGui().log("Sending async off packet");
					byte[] asyncOff=new byte[2];
					asyncOff[0]= 0;
					asyncOff[1]=0;
					gp.sendPacket(0x1c, asyncOff);
					try {
						if (printBinary.isSelected()) Thread.sleep(1000);
					} catch (InterruptedException ex2) {
					}
					//Testing 0x0a message with data 063 00
					GPSExplorer.getGui().log("Sending Request flash command 0x0A 0x3F 0x0");
					buf = new byte[2];
					buf[0]=0x3f;
					buf[1]=0;
					gp.sendPacket(0x0a, buf);
					//Wait for a short while
					try {
						// Replies can still arrive for three seconds before the listener is
						// removed.
						Thread.sleep(3000);
					} catch (InterruptedException ex2) {
					}
					gp.removePacketListener(gi);
					GPSExplorer.getGui().log("Garmin identifier complete!");
				} catch (SerialException ex) {
					// Also removed on failure, so later packets are not logged by this panel.
					gp.removePacketListener(gi);
					GPSExplorer.getGui().log(""+ex);
				}
			}
		});
	}
	
	private void printBinaryPacket(GarminCommand c) {
			byte[] buf=c.getBuffer();
			GPSExplorer.getGui().log ("Packet recieved command "+Integer.toHexString(c.getCommand())+" length: "+buf.length);
			ParsableBuffer pb = new ParsableBuffer(buf);
			GPSExplorer.getGui().log("Data: "+pb.toString());
	}
	
	/**
	 * The reply starts with two shorts, then strings until the data runs out.
	 */
	private void prettyPrintUnitInfo(byte[] buf) {
		ParsableBuffer b = new ParsableBuffer(buf);
		short unitType = b.getShort();
		GPSExplorer.getGui().log("UnitType "+unitType);
		short s = b.getShort();
		// The short is read as hundredths, so 315 is logged as 3.15.
		GPSExplorer.getGui().log("Version : "+((float)s/(float)100));
		while (b.hasMoreData()) {
			String unitNameAndData = b.getString();
			GPSExplorer.getGui().log(unitNameAndData);
		}
		return;
	}

	private void prettyPrintProtocolInfo(byte[] buf) {
		ParsableBuffer b = new ParsableBuffer(buf);
		//Every data record is a one byte tag character followed by a short version
		GPSExplorer.getGui().log("Supported protocols:");
		while (b.hasMoreData()) {
			char tag = (char)b.getByte();
			short version = b.getShort();
			GPSExplorer.getGui().log("   "+tag+version);
		}
		return;
	}

	private void prettyPrintFlashInfo(byte[] buf) {
		ParsableBuffer b = new ParsableBuffer(buf);
		//Short mapArea
		//Short max maps
		//Int max bytes
		short mapArea = b.getShort();
		// A negative short is sign-extended, so -1 prints as ffffffff.
		GPSExplorer.getGui().log("Map area "+Integer.toHexString(mapArea));
		short maxMaps = b.getShort();
		GPSExplorer.getGui().log("Maximum maps: "+maxMaps);
		int maxBytes = b.getInt();
		GPSExplorer.getGui().log("Maximum bytes: "+maxBytes);
		if (b.hasMoreData()) GPSExplorer.getGui().log("Unknown mapflash data "+b.toString());
		return;
	}

	private void prettyPrintVersionNumber(byte[] buf) {
		ParsableBuffer b = new ParsableBuffer(buf);
		String s = b.getString();
		GPSExplorer.getGui().log("Version String \""+s+"\"");
		return;
	}

	/**
	 * Picks a decoder by command number; any other command is logged as hex with its raw data.
	 */
	private void prettyPrintBuffer(GarminCommand c) {
			byte[] buf=c.getBuffer();
			switch (c.getCommand()) {
				case 0x20: prettyPrintVersionNumber(buf);
							break;
				case 0x5f: prettyPrintFlashInfo(buf);
							break;
				case 0xff: prettyPrintUnitInfo(buf);
							break;
				case 0xfd: prettyPrintProtocolInfo(buf);
							break;
				
				// The mask keeps the low byte, so a negative command number prints as two hex
				// digits at most.
				default: GPSExplorer.getGui().log("Unknown command receieved 0x"+Integer.toHexString(c.getCommand()&0xff)+" data "+new ParsableBuffer(buf).toString());
			}
	}

	/**
	 * The check box is read per packet, so switching it mid-run changes how later replies are
	 * shown.
	 */
	public void packetReceived(GarminCommand c) {
		if (printBinary.isSelected()) printBinaryPacket(c);
		else prettyPrintBuffer(c);
		
	}

}
