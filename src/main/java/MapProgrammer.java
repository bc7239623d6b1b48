/*
 * Drives a map upload to the GPS as a state machine that advances one step per reply packet.
 * startProgram registers this object as a packet listener and asks for unit information, and each
 * handler checks the expected state before it sends the next request. The order is capability
 * check, flash info and chunk preparation, baud change, flash erase, optional unlock codes, then
 * the data transfer. The state field is shared with stopProgram through programLock. Any failure
 * raised in a handler is caught in packetReceived, which marks the run inactive and then closes it
 * through abortProgram.
 */
import java.io.File;
import java.util.Enumeration;

/**
 * This class implements programming of the Garmin GPS unit. Actual programming
 * is done in the reception of packets (This was designed as a listener).
 */
public class MapProgrammer implements GarminProtocolListener, GPSPlugin {
	/**
	 * Maps chosen by the caller at startProgram; handle0x5F enumerates them to build the upload
	 * chunks.
	 */
	private MapSet mapSet;
	/**
	 * Area number sent in the erase and close packets; it keeps 10 unless a flash info reply has
	 * overwritten it.
	 */
	private short mapArea = 10;
	/**
	 * Limits read from the flash info reply and handed to IMGFileWriter.
	 */
	private short maxMaps;
	private int maxBytes;
	private int unknown;
	/**
	 * Current protocol step, one of the constants below; INACTIVE means no run is in progress, and
	 * startProgram refuses to start unless it holds that value.
	 */
	private int state = INACTIVE;
	private GarminProtocol gp;
	private ProductList pList;
	/**
	 * Prepared upload data, filled in by handle0x5F and consumed by program().
	 */
	private ChunkList chunks;
	private ProgressIndicator pi;
	/**
	 * Guards the state transitions, so a stopProgram call cannot interleave with a handler that is
	 * checking and changing state.
	 */
	private Object programLock = new Object();
	private boolean supportsMaps = false;
	/**
	 * Set from the unit capability list in handle0xFD and passed to IMGFileWriter.
	 */
	private boolean supportsRouting = false;
	private static final int SENT_REQ_FLASH_INFO = 1;
	private static final int SENT_FLASH_ERASE = 2;
	private static final int SENT_BAUD_REQUEST = 3;
	private static final int STARTED_PROGRAM = 4;
	private static final int PROGRESS = 5;
	private static final int FINISHED = 6;
	private static final int INACTIVE = 7;
	private static final int SENT_REQ_UNIT_INFO = 8;

	public void initGPSPlugin() {
	}

	public void startProgram(
		MapSet mapSet,
		ProductList pList,
		ProgressIndicator pi)
		throws SerialException {
		synchronized (programLock) {
			if (isActive()) {
				throw new SerialException("Programming active already");
			}
			this.mapSet = mapSet;
			this.pList = pList;
			this.pi = pi;
			gp = (GarminProtocol) GPSExplorer.getGui().getInstance("GarminProtocol");
			gp.addPacketListener(this);
			try {
				// A two-byte zero payload is sent as packet 0x1C before the unit information
				// request.
				HighLevelBuffer buf = new HighLevelBuffer(2);
				buf.addShort((short)0);
				gp.sendPacket(0x1C, buf.getBuffer());
				// We start the programming with sending a request for the unit information
				byte[] buffer = new byte[0];
				// The state is set before sending, so a reply that arrives quickly is already
				// matched against SENT_REQ_UNIT_INFO.
				state = SENT_REQ_UNIT_INFO;
				gp.sendPacket(0xFE, buffer);
			} catch (SerialException e) {
				// Because the state is still SENT_REQ_UNIT_INFO here, abortProgram does the full
				// close, including removing the listener, before the error is rethrown to the
				// caller.
				abortProgram();
				throw e;
			}

		}
	}

	public boolean isActive() {
		synchronized (programLock) {
			return state == INACTIVE ? false : true;
		}
	}

	public void stopProgram() {
		// When nothing is running this returns at once without touching the protocol.
		if (isActive()) {
			synchronized (programLock) {
				abortProgram();
			}
		}
	}

	/**
	 * Called for every packet the protocol delivers while this object is registered; the transfer
	 * in program() also runs inside this call.
	 */
	public void packetReceived(GarminCommand command) {
		int packetType = command.getCommand();
		byte[] data = command.getBuffer();
		try {
			switch (packetType) {
				case 0xFF :
					// ACK packet. Do nothing
					break;

				case 0x09 :
					 // Progress report packet received
					 break;
				case 0x20 :
					break;
				case 0x31 :
					// Baud rate command response
					handle0x31(data);
					break;
				case 0x5F :
					handle0x5F(data);
					break;
				case 0x4A :
					handle0x4A(data);
					break;
				case 0x6D :
					handle0x6D(data);
					break;
				case 0xFD :
					handle0xFD(data);
					break;
				default :
					// Caught a non implemented packet type
					ParsableBuffer buf = new ParsableBuffer(data);
					GPSExplorer.getGui().log(
						"Unhandled response "
							+ Integer.toHexString(packetType)
							+" data: "
							+ buf.toString());

			}
		} catch (SerialException e) {
			// The state is forced to INACTIVE first so that abortProgram always takes the full
			// path: it sends the close packet, resets the baud rate and unregisters.
			state = INACTIVE;
			abortProgram();
			GPSExplorer.getGui().log(e.toString());
		} catch (ProgrammingException e) {
			state = INACTIVE;
			abortProgram();
			GPSExplorer.getGui().log(e.toString());
		}
	}
	
	private void handle0x5F(byte[] data) throws SerialException, ProgrammingException {
		synchronized (programLock) {
			if (state == SENT_REQ_FLASH_INFO) {
				// Got flash info response
				ParsableBuffer buf = new ParsableBuffer(data);
				// The reply is read as two little-endian shorts followed by an int; for example,
				// the bytes 0A 00 are read as an area of 10.
				mapArea = buf.getShort();
				maxMaps = buf.getShort();
				maxBytes = buf.getInt();
				Unlocks ul = (Unlocks)GPSExplorer.getGui().getInstance("Unlocks");
				
				// Every selected map file is opened as an IMG file system and added to the writer,
				// which then splits the result into the chunks used by program().
				IMGFileWriter imgWriter = new IMGFileWriter(mapSet, maxMaps, maxBytes, supportsRouting, ul);
				Enumeration maps = mapSet.getMaps();
				while (maps.hasMoreElements()) {
					SelectedMap map = (SelectedMap)maps.nextElement();
					String filename = map.getFullFilename();
					File mapFile = new File(filename);
					ExternalIMGFile imgFile = new ExternalIMGFile(mapFile);
					IMGFileSystem imgFileSystem = new IMGFileSystem(imgFile);
					imgWriter.addIMGFile(imgFileSystem, map);
				}
				GPSExplorer.getGui().log("Preparing files for transfer");
				try {
					chunks = imgWriter.getChunks();
				} catch (IMGFileException e) {
					// Any preparation failure surfaces as a ProgrammingException, which ends the
					// run through packetReceived.
					throw new ProgrammingException(e.toString());
				}
				
				SerialDefault sd = (SerialDefault) GPSExplorer.getGui().getInstance("SerialDefault");
				// Asks the unit for the highest speed configured locally; the unit replies with
				// packet 0x31, which handle0x31 handles.
				int maxBaudRate = sd.getMaxSpeed();
				HighLevelBuffer baudBuf = new HighLevelBuffer(4);
				baudBuf.addInt(maxBaudRate);
				GPSExplorer.getGui().log("Sending request baudRate " + maxBaudRate);
				state = SENT_BAUD_REQUEST;
				gp.sendPacket(0x30, baudBuf.getBuffer());
			} else if (state == INACTIVE) {
				throw new SerialException("Cancel detected");
			} else {
				throw new SerialException("Illegal state");
			}
		}
	}

	private void handle0x4A(byte[] data) throws SerialException {
		ParsableBuffer buf = new ParsableBuffer(data);
		buf.markPosition();
		short zeroValue = buf.getShort();
		// A non-zero first short is logged byte by byte after rewinding to the mark, and the run
		// is then ended.
		if (zeroValue != 0) {
		  synchronized (programLock) {
			buf.revertMarked();
			StringBuffer sb = new StringBuffer("Received 0x4A packet with data");
		
			for (int i = 0; i < data.length; i++) {
				sb.append(buf.getByte() & 0xFF);
			}
			GPSExplorer.getGui().log(sb.toString());
			throw new SerialException("Received illegal flash erase packet");
		  }
		} else {
			// The state is read under the lock but acted on outside it, so sendUnlocks, and
			// program() when it is reached, run without holding programLock.
			int progState;
			synchronized (programLock) {
				progState = state;
			}
			if (progState == SENT_FLASH_ERASE) {
			  synchronized (programLock) {
				state = STARTED_PROGRAM;
			  }
				sendUnlocks();
			} else if (progState == INACTIVE) {
				throw new SerialException("Cancel received");
			} else {
				throw new SerialException("Illegal state " + progState + " expected " + SENT_FLASH_ERASE);
			}
		}
	}

	private void handle0x31(byte[] data) throws SerialException {
		synchronized (programLock) {
			ParsableBuffer buf = new ParsableBuffer(data);
			if (state == SENT_BAUD_REQUEST) {
				state = PROGRESS;
			} else if (state == INACTIVE) {
				throw new SerialException("Cancel detected");
			} else {
				throw new SerialException("Illegal state");
			}
			
			// The reply carries the rate as a little-endian int.
			int baudRate = buf.getInt();
			GPSExplorer.getGui().log("Selected baudrate " + baudRate);
			/// Start fix for broken gps config storage
			// The GPS can't store all the current baud rates.
			if (baudRate > 110000 && baudRate < 120000) baudRate = 115200;
			if (baudRate > 50000 && baudRate < 60000) baudRate = 57600;
			if (baudRate > 30000 && baudRate < 40000) baudRate = 38400;
			if (baudRate > 15000 && baudRate < 25000) baudRate = 19200;
			if (baudRate > 8000 && baudRate < 12000) baudRate = 9600;
			GPSExplorer.getGui().log("Using baudrate " + baudRate);
			/// End fix for broken gps config storage
			Object o = new Object();
			 //Sleep to give GUI time to take action.
			synchronized(o) {
				try {o.wait(100);} catch (InterruptedException e) {}
			}
			gp.setBaudRate(baudRate);
			 //Sleep to give serial port time to change speed. And
			 //to make sure GPS has gotten data at last it sent with current speed.
			synchronized(o) {
				try {o.wait(100);} catch (InterruptedException e) {}
			}
			HighLevelBuffer buf2 = new HighLevelBuffer(2);
			buf2.addShort((short) 0x3A);
			// The same 0x3A command packet is sent three times at the new speed before the erase
			// request.
			gp.sendPacket(0x0A, buf2.getBuffer());
			gp.sendPacket(0x0A, buf2.getBuffer());
			gp.sendPacket(0x0A, buf2.getBuffer());

			HighLevelBuffer buf3 = new HighLevelBuffer(2);
			buf3.addShort(mapArea);
			// The erase request carries mapArea, which the preceding flash info reply set; the
			// unit answers with 0x4A.
			state = SENT_FLASH_ERASE;
			gp.sendPacket(0x4B, buf3.getBuffer());
		}
	}
	private void handle0xFD(byte[] data) throws SerialException {
		synchronized (programLock) {
			// A 0xFD reply in any other state is ignored.
			if (state == SENT_REQ_UNIT_INFO) {
				supportsMaps = false;
				supportsRouting = false;
				ParsableBuffer buf = new ParsableBuffer(data);
				// The reply is a run of three-byte records, each a type byte followed by a short
				// subtype; the pair 65/900 marks map support and 65/904 routing.
				while (buf.hasMoreData()) {
					byte dataType = buf.getByte();
					short dataSubType = buf.getShort();
					if (dataType == 65 && dataSubType == 900) supportsMaps = true;
					if (dataType == 65 && dataSubType == 904) supportsRouting = true;
				}
				if (!supportsMaps) {
					GPSExplorer.getGui().log("Sorry! This unit doesn't support map loading");
					// The state is still SENT_REQ_UNIT_INFO, so this abort sends the close packet
					// and unregisters.
					abortProgram();
					return;
				}
				// Here we request flash info
				HighLevelBuffer buf2 = new HighLevelBuffer(2);
				buf2.addShort((short) 0x3F);
				state = SENT_REQ_FLASH_INFO;
				gp.sendPacket(0x0A, buf2.getBuffer());
			}
		}
	}

	private void handle0x6D(byte[] data) throws SerialException {
		//Handle unlocks here
		if (data.length == 2 && data[0] == 1) {
			GPSExplorer.getGui().log("Unlock codes correct");
			program();
		} else if (data.length == 2 && data[0] == 0) {
			GPSExplorer.getGui().log("Illegal unlock code");
			state = INACTIVE;
			abortProgram();
		} else if (data.length == 2 && data[0] == 1) {
			GPSExplorer.getGui().log("Legal unlock code, but wrong unit");
			state = INACTIVE;
			abortProgram();
		} else {
			GPSExplorer.getGui().log("Unknown response for unlock code");
			state = INACTIVE;
			abortProgram();
		}
		
	}

	/**
	 * When no Unlocks instance or no codes are present, the unlock exchange is skipped and the
	 * transfer starts at once.
	 */
	private void sendUnlocks() throws SerialException {
		Unlocks u = (Unlocks)GPSExplorer.getGui().getInstance("Unlocks");
		if (u == null) {
			program();
			return;
		}
		String[] unlocks = u.getUnlocks();
		int size = 0;
		int numUnlocks = unlocks.length;
		if (numUnlocks == 0) {
			program();
			return;
		} else if (numUnlocks > 9) {
			numUnlocks = 9;
			GPSExplorer.getGui().log("Only sending first 9 unlocks");
		}

		for (int i = 0; i < numUnlocks; i++) {
			// Each code takes its length plus one byte; for example, two 25-character codes give a
			// 52-byte buffer.
			size += unlocks[i].length() + 1;
		}
		HighLevelBuffer buf = new HighLevelBuffer(size);
		for (int i = 0; i < numUnlocks; i++) {
			buf.addString(unlocks[i]);
		}
		// The unit answers with 0x6D, which handle0x6D handles.
		gp.sendPacket(0x6C, buf.getBuffer());
	}
	


	private void abortProgram() {
		// In these states the run is only marked inactive, with no close packet or speed reset: a
		// cancel comes here while a reply is due, and that reply's handler ends the run. A handler
		// that ends the run itself marks it inactive first, so it ends here at once.
		if (state == STARTED_PROGRAM
			|| state == SENT_FLASH_ERASE
			|| state == SENT_REQ_FLASH_INFO
			|| state == SENT_BAUD_REQUEST) {
			state = INACTIVE;
			return;
		}
		// This point is reached directly from packetReceived's catch, from handle0x6D, from an
		// unsupported unit, or from a cancel in any state not listed above.
		state = INACTIVE;
		GPSExplorer.getGui().log("Program failed, aborting program");
		HighLevelBuffer buf = new HighLevelBuffer(2);
		buf.addShort(mapArea);
		try {
			gp.sendPacket(0x2D, buf.getBuffer());
		} catch (SerialException e1) {
			// If we are here we have already failed at sending anything or have done an abort. Just forget it.
		}
		try {
			gp.setBaudRate(9600);
		} catch (SerialException e) {
			// If we are here we have already failed at sending anything or have done an abort. Just forget it.
		}
		gp.removePacketListener(this);
		
		// The progress indicator is closed on every full abort.
		this.pi.done();

	}
	private void program() throws SerialException {
		// Each chunk is sent as packets of at most 250 data bytes, each preceded by a four-byte
		// address.
		int num = chunks.size();
		int progress = 0;
		int pCount = 0;
		int chunkSize = chunks.getChunkSize();
		GPSExplorer.getGui().log("Transferring data total size " + chunkSize + " bytes.");
		for (int i = 0; i < num; i++) {
			Chunk logicalChunk = chunks.nextElement();
			int chunkAdress = logicalChunk.getAdress();
			byte[] chunkData = logicalChunk.getData();
			int currOffset = 0;
			while (chunkData.length - currOffset > 0) {
				int packetDataLen = 0;
				int numRemaining = chunkData.length - currOffset;
				if (numRemaining > 250) {
					packetDataLen= 250;
				} else {
					// A final piece of 1 byte becomes 2 and is padded with 0xFF; for example, a
					// 251-byte chunk goes out as 250 bytes plus a 2-byte packet.
					packetDataLen = numRemaining + (numRemaining & 1); //Round up to closest even value
				}
				int packetLen = packetDataLen + 4;
				HighLevelBuffer buf = new HighLevelBuffer(packetLen);
				buf.addInt(chunkAdress);
				for (int j = 4; j < packetLen; j++) {
					if (currOffset < chunkData.length) {
						buf.addByte(chunkData[currOffset++]);
					} else {
						buf.addByte(0xFF);
					}
				}
				synchronized (programLock) {
					// Checked before every packet, so a stopProgram call during the transfer ends
					// it with a SerialException that packetReceived turns into a full abort.
					if (state == INACTIVE) {
						throw new SerialException("Cancel detected!");
					}

					gp.sendPacket(0x24, buf.getBuffer());
				}
				// The address advances by the padded length, so the next packet starts right after
				// the bytes just written.
				chunkAdress += packetDataLen;
				progress += packetLen;
				// The indicator is updated on packets 0, 100, 200 and so on, with progress
				// counting the four header bytes against the total from getChunkSize.
				if (pCount++ % 100 == 0)
					pi.setProgress(((float) progress * 100.0f) / (float) chunkSize);
			}
		}
		GPSExplorer.getGui().log("Programming done!");
		pi.setProgress(0f);
		pi.done();
		synchronized (programLock) {
			// FINISHED is held while closing; the state then becomes INACTIVE, so another run can
			// start.
			state = FINISHED;
			HighLevelBuffer buf = new HighLevelBuffer(2);
			buf.addShort(mapArea);
			gp.sendPacket(0x2D, buf.getBuffer());
			Object o = new Object();
			synchronized(o) {
				try {o.wait(100);} catch (InterruptedException e) {}
			}
			gp.setBaudRate(9600);

			gp.removePacketListener(this);
			state = INACTIVE;
		}
	}

}
