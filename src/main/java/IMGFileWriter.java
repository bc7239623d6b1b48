import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class IMGFileWriter {
	/**
	 * submaps to write, keyed by map number
	 */
	private TreeMap imgFiles = new TreeMap();
	/**
	 * lists of 512 byte chunks to write to disk
	 */
	private ChunkList chunks = null;
	/**
	 * this represents not only the size of each block in the bitmap,
	 * but also the size of each chunk in the output file itself.  This 
	 * simplifies the bitmap calculation
	 */
	private int  blockSize=  512; 
	/**
	 * Info about the maps that make up this map set
	 */						
	private MapSetInterface mapSet;
	/**
	 * Maximum number of submaps for this mapset
	 */
	private int maxMaps;
	/**
	 * Maximum number of bytes for this mapset
	 */
	private int maxBytes;
	private static final boolean EMULATE_MAPSOURCE_BUGS = false;
	/**
	 * set to true to not generate a MapSource.mps file
	 */
	private boolean notGenerateMPS = false;
	
	/**
	 * when false, the file at the routing index of each submap is left out
	 */
	private boolean supportsRouting;
	
	private Unlocks unlocks;


	public IMGFileWriter(MapSetInterface aMapSet, int aMaxMaps, int aMaxBytes, boolean supportsRouting, Unlocks unlocks) {
		mapSet = aMapSet;
		maxMaps = aMaxMaps;
		maxBytes = aMaxBytes;
		this.supportsRouting = supportsRouting;
		this.unlocks = unlocks;
	}
	
	/**
	 * Contructor used to create a mapset with 1000 max maps, 100MB max
	 * capacity, and without a MapSource.mps file.
	 * 
	 * @param aMapSet describes the mapset that will be built
	 */
	public IMGFileWriter(MapSetInterface aMapSet) {
		mapSet = aMapSet;
		maxMaps = 1000;
		maxBytes = 100000000;
		notGenerateMPS = true;
		supportsRouting = true;
	}
	
	
	public void addIMGFile(IMGFileSystemInterface aImgfs, SelectedMap aSelMap) {
		IMGFileAddon addon = new IMGFileAddon(aImgfs, aSelMap);
		// Adding a second map with the same number replaces the first one.
		imgFiles.put(new Integer(aSelMap.getMapNumber()), addon);
	}
	
	public ChunkList getChunks() throws ProgrammingException, IMGFileException {
		// The map-count limit is checked before anything is built.
		if (imgFiles.size() > maxMaps)  
			throw new ProgrammingException("Maximum maps " + maxMaps + " exceeded. Selected =" + imgFiles.size());
		try {
			chunks = new ChunkList(maxMaps, maxBytes);

			// Starts at 2 for the two fixed leading blocks: the info block at 512 and the block at
			// offset 0. The master header entries start at 1024.
			int totalBlocks = 2;

			ParsableBuffer mpsBuffer = new ParsableBuffer(0);
			
			TreeMap productCodes = new TreeMap();
			
			//first calculate the number of blocks this disk will contain, and count products 
			for (Iterator iter = imgFiles.values().iterator(); iter.hasNext();) {				
				IMGFileAddon ifa = (IMGFileAddon) iter.next();
				SelectedMap sm = ifa.getSelectedMap();
				int[] fileSizes = sm.getFileSizes();
				
				for (int j = 0; j < fileSizes.length; j++) {
					int fileSize = fileSizes[j];

					// Skipping here must match the skip in the write loop below. Otherwise the
					// block count and the written headers disagree.
					if (!supportsRouting && j == sm.getRoutingId())  
						continue;
					
					// Rounds up to whole blocks, so 1025 bytes gives 3. A zero-length file still
					// counts as one block here, because (0-1)/512 truncates to 0.
					int blocks = (fileSize-1) / blockSize + 1;

					// one header block per 240 data blocks
					int oneHeaderBlocks = (blocks - 1) / 240 + 1;
					totalBlocks += oneHeaderBlocks;
				}
				
				mpsBuffer.add(generateMPSFileBuffer(sm));
				int productNumber = sm.getProductNumber();
				// The TreeMap keeps product numbers distinct and in ascending order, so one 'F'
				// record is written per product.
				productCodes.put(new Integer(productNumber), new Integer(productNumber));
			}
			
			if (!notGenerateMPS)
				mpsBuffer.add(generateMPSSetBuffer(mapSet));
						
			if (!notGenerateMPS)
				mpsBuffer.add(generateMPSUnlockBuffer(unlocks));
						
			for (Iterator iter = productCodes.values().iterator(); iter.hasNext();) {
				int product = ((Integer) iter.next()).intValue();
				if (!notGenerateMPS)
					mpsBuffer.add(generateMPSProductBuffer(mapSet, product));
			}
			
			byte[] bufferMPS = mpsBuffer.getBuffer(); 

			int sizeMPS = bufferMPS.length;

			// The MPS size is always counted, even when notGenerateMPS leaves it unwritten. In
			// that case the buffer holds only the per-map entries.
			totalBlocks += (sizeMPS - 1) / blockSize + 1;

			// The master header's own blocks are added after sizing so that the data start
			// position accounts for them. The check after generateHeaderBlocks throws if this
			// estimate differs from what was actually written.
			int masterHeaderBlocks = calculateMasterHeaderBlocks(totalBlocks);

			totalBlocks += masterHeaderBlocks;
			int firstDataBlock = totalBlocks;
			int currentDataBlock = firstDataBlock;
			int firstDataOffset = firstDataBlock * blockSize;

			//Generate headers
			int usedMasterBlocks;  
			// The master header describes the header area itself: it covers blocks 0 up to
			// firstDataBlock and its size field is firstDataOffset. isHeader marks it with the
			// 0x03 flag.
			usedMasterBlocks = generateHeaderBlocks(chunks, 1024, "           ", 0, firstDataBlock, firstDataOffset, true);
			if (usedMasterBlocks != masterHeaderBlocks)  
				throw new IMGFileException("Error In IMGFileWriter.javaUsedMasterBlocks = " + usedMasterBlocks + " calculatedMasterBlocks = " + masterHeaderBlocks);
			
			// Per-file header blocks follow the two leading blocks and the master header blocks,
			// in the same order as the counting pass.
			int currentHeaderBlock = 2 + usedMasterBlocks;

			//Generate INFO FILE
			HighLevelBuffer hlBuffer;
			Chunk chunk;

			hlBuffer = new HighLevelBuffer(512);
			chunk = new Chunk(512, hlBuffer.getBuffer());
			chunks.addElement(chunk);
			
		    // Each field is cast to a byte. The year is stored both as an offset from 1900 and as
		    // a full short.
		    Calendar now = Calendar.getInstance();
			byte mm = (byte) (now.get(Calendar.MONTH) + 1);
			byte nn = (byte) (now.get(Calendar.YEAR) - 1900);
			short yy = (short) now.get(Calendar.YEAR);
			byte dd = (byte) now.get(Calendar.DAY_OF_MONTH);
			byte hh = (byte) now.get(Calendar.HOUR_OF_DAY);
			byte min= (byte) now.get(Calendar.MINUTE);
			byte ss = (byte) now.get(Calendar.SECOND);

		    //Write header			
			hlBuffer = new HighLevelBuffer(512);
			hlBuffer.setPosition(0x0a);
			hlBuffer.addByte(mm);
			hlBuffer.addByte(nn);
			hlBuffer.setRelPosition(2);
			hlBuffer.addByte(1);
			hlBuffer.addByte(0);
			hlBuffer.addString("DSKIMG");
			hlBuffer.addByte(2);
			hlBuffer.addByte(4);
			hlBuffer.addByte(0);
			hlBuffer.addByte(0x10);
			hlBuffer.addByte(0);
			hlBuffer.addByte(0x10);
			
			hlBuffer.setPosition(0x39);
			hlBuffer.addShort(yy);
			hlBuffer.addByte(mm);
			hlBuffer.addByte(dd);
			hlBuffer.addByte(hh);
			hlBuffer.addByte(min);
			hlBuffer.addByte(ss);
			hlBuffer.addByte(02);
			hlBuffer.addString("GARMIN");
			hlBuffer.addByte(0);
			
			String name = mapSet.getName();
			// The name is split into 20 and 30 characters, written at two separate places in the
			// block. The first part has no terminating null.
			StringBuffer s1 = new StringBuffer(name);
			
			// pad or cut the name to exactly 50 characters
			while (s1.length() < 50)
				s1.append(' ');
			while (s1.length() > 50)
				s1.deleteCharAt(50);
			String sa = s1.substring(0,20);
			String sb = s1.substring(20,50);
			
			hlBuffer.addStringNoNull(sa);
			
			hlBuffer.addByte(0x10);
			hlBuffer.addByte(00);
			hlBuffer.addByte(04);
			hlBuffer.addByte(00);
			hlBuffer.addByte(9);
			hlBuffer.addByte(0x00);
			hlBuffer.addByte(0x00);
			hlBuffer.addByte(0x04);

			hlBuffer.addString(sb);

			hlBuffer.setPosition(448);
			hlBuffer.addByte(01);
			hlBuffer.addByte(00);
			hlBuffer.addByte(00);
			hlBuffer.addByte(0x0f); 
			hlBuffer.addByte(04);
			hlBuffer.addByte(0x0f);

			hlBuffer.setRelPosition(5);
			hlBuffer.addByte(0x04);

			// Ends the 512-byte block with the 0x55 0xaa signature.
			hlBuffer.setPosition(0x1fe);
			hlBuffer.addByte(0x55);
			hlBuffer.addByte(0xaa);

			chunk = new Chunk(0, hlBuffer.getBuffer());
			chunks.addElement(chunk);

			//Generate the submaps
			for (Iterator iter = imgFiles.values().iterator(); iter.hasNext(); ) {
				IMGFileAddon ifa = (IMGFileAddon) iter.next();
				IMGFileSystemInterface imgfs = ifa.getIMGFileSystem();
				
				String[] files = imgfs.list();
				// The index j is compared with getRoutingId from the file system here, but with
				// SelectedMap's id in the counting pass. The two must agree for the layout to
				// hold.
				for (int j = 0; j < files.length; j++) {
					if (!supportsRouting && j == imgfs.getRoutingId())
						continue;
					
					byte[] buff = imgfs.getFile(files[j]);
					int filesize = buff.length;
					int startOffset = currentHeaderBlock * 512;
					int startPosition = currentDataBlock * blockSize;
					int requiredBlocks = (filesize -1)/ blockSize + 1;

					chunk = new Chunk(startPosition, buff);
					chunks.addElement(chunk);
					// The returned count must equal the blocks reserved for this file in the
					// counting pass.
					currentHeaderBlock += generateHeaderBlocks(chunks, startOffset, files[j], currentDataBlock, requiredBlocks, filesize, false);
					currentDataBlock += requiredBlocks;
				}	
				// Each submap's file system is closed once its files have been copied into chunks.
				imgfs.close();
			}

			if (!notGenerateMPS) {
			
				//Store MAPSOURCE.MPS
				int startOffset = currentHeaderBlock * 512;
				int startPosition = currentDataBlock * blockSize;
				int requiredBlocks = (sizeMPS -1)/ blockSize + 1;
				chunk = new Chunk(startPosition, bufferMPS);
				chunks.addElement(chunk);
				generateHeaderBlocks(chunks, startOffset, "MAPSOURCMPS", currentDataBlock, requiredBlocks, sizeMPS, false);
			}	
		} catch (IOException e) {
			throw new ProgrammingException("Problem writing temp chunkfile" + e.toString());
		} finally {
			// Closes the file systems that a failed read left open too.
			for (Iterator iter = imgFiles.values().iterator(); iter.hasNext(); )
				((IMGFileAddon) iter.next()).getIMGFileSystem().close();
		}
		return chunks;
	}
				

	private class IMGFileAddon {
		private IMGFileSystemInterface imgfs;
		private SelectedMap selMap;

		public IMGFileAddon(IMGFileSystemInterface imgfs, SelectedMap sm) {
			this.imgfs = imgfs;
			this.selMap = sm;
		}
		
		public IMGFileSystemInterface getIMGFileSystem() {
			return imgfs;
		}
		
		public SelectedMap getSelectedMap() {
			return selMap;
		}
	}
			
		
		

		
	private int  generateHeaderBlocks(ChunkList chunks, int offset, String name, int blockNum, int requiredBlocks, int size, boolean isHeader) throws IOException, ProgrammingException {
		
		int endBlock = blockNum + requiredBlocks;
		int blocksLeft = requiredBlocks;
		int startOffset = offset;
		int curPart = 0;
		HighLevelBuffer hlBuffer;
		byte[] buf;
		do {
			int blocks;
			// A single header entry can hold at most 240 block numbers. Larger files continue in
			// further parts, numbered by curPart.
			if (blocksLeft > 240) { // calc blocks to handle
				blocks = 240;
			} else {
				blocks = blocksLeft;
			}
			// The 32 bytes of fixed fields come first, followed by one 2-byte block number per
			// block.
			int headerLength = 32 + blocks * 2;
                           
			hlBuffer = new HighLevelBuffer(headerLength);

			// Generate subheader
			int flags = 1;
			
			hlBuffer.addByte(flags);
			hlBuffer.addString(name);
			// Moves back over the null that addString writes, so the size field follows the name
			// directly.
			hlBuffer.setRelPosition(-1); // remove null
			hlBuffer.addInt(size);
			if (curPart == 0 && isHeader)
				hlBuffer.addByte(0x03);
			
			hlBuffer.setPosition(17);
			hlBuffer.addShort(curPart);
			
			hlBuffer.setPosition(32);
			 
			
			for (int j = 32; j < headerLength; j += 2) {
				// Block numbers are written as shorts, so numbers above 65535 wrap around.
				hlBuffer.addShort(blockNum++);
			}
			
			buf = hlBuffer.getBuffer();
			Chunk chunk = new Chunk(startOffset + curPart * 512, buf);
			chunks.addElement(chunk);
			curPart++;
			// The loop runs at least once, so even a zero-block request writes one header part.
			blocksLeft = endBlock - blockNum;
		} while (blocksLeft > 0);
		return curPart;
	}
	
	
	/**
	 * This buffer is used to create a map entry in the Mapsource.mps file
	 *  
	 * @param sm selected map
	 * @return the map entry
	 */
	private static byte[] generateMPSFileBuffer(SelectedMap sm) {
		String sType = sm.getMapType();
		String sName = sm.getMapName();
		String sArea = sm.getMapArea();
		// The sum is 3 bytes of tag and length, 8 for the two ints, the three null-terminated
		// strings, and 8 for the trailing two ints.
		int size = 3 + 8 + sType.length() + 1 + sName.length() + 1 + sArea.length() + 1 + 4 + 4;  
		
		HighLevelBuffer hlBuffer = new HighLevelBuffer(size);
		hlBuffer.addByte('L');
		// The length excludes the 3-byte tag and length prefix. The 'V', 'U' and 'F' records
		// follow the same rule.
		hlBuffer.addShort(size - 3);
				
		hlBuffer.addInt(sm.getProductNumber());
		hlBuffer.addInt(sm.getImgNumber());
		hlBuffer.addString(sType);
		hlBuffer.addString(sName);
		hlBuffer.addString(sArea);
		hlBuffer.addInt(sm.getMapNumber());    //Map ID
		hlBuffer.addInt(0);

		return hlBuffer.getBuffer();
	}

	
	/**
	 * This function is used to generate the overal map set entry on the 
	 * Mapsource.mps file.  The map set represents the entire collection of 
	 * maps that constitute the map file.
	 * 
	 * @param set
	 * @return the map set entry
	 */
	private static byte[] generateMPSSetBuffer(MapSetInterface set) {
		String name = set.getName();
		int size = 3 + name.length() + 1 + 1; 
		
		HighLevelBuffer hlBuffer = new HighLevelBuffer(size);
		hlBuffer.addByte('V');
		hlBuffer.addShort(size - 3);
		hlBuffer.addString(name);
		hlBuffer.addByte(1);   // tell mapsource maps are visible by default
		return hlBuffer.getBuffer();
	}

	/**
	 * This function is used to generate the unlock code entry on the 
	 * Mapsource.mps file.  Nothing is generated when there are no unlock codes.
	 * 
	 * @param unlock
	 * @return the unlock entry, or an empty array
	 */
	private static byte[] generateMPSUnlockBuffer(Unlocks unlock) {
		if (unlock == null)
			return new byte[0];
		
		String[] unlocks = unlock.getUnlocks();
		// A null unlocks object or an empty list adds nothing to the MPS buffer.
		if (unlocks.length == 0)
			return new byte[0];
		
		int size = 0;
		for (int i = 0; i < unlocks.length; i++) {
			String u = unlocks[i];
			size += u.length() + 1;			
		}
		
		HighLevelBuffer hlBuffer = new HighLevelBuffer(3 + size);
		hlBuffer.addByte('U');
		// The length covers each unlock code plus its null terminator.
		hlBuffer.addShort(size);
		for (int i = 0; i < unlocks.length; i++) {
			String u = unlocks[i];
			hlBuffer.addString(u);
		}
			
		return hlBuffer.getBuffer();
	}

	
	/**
	 * This function is used to generate entries under the map set.  It is
	 * called once for each distinct product number of the selected maps, so
	 * only one "F" record is written per product.
	 *  
	 * @param set
	 * @param productNumber
	 * @return the product entry
	 */
	private static byte[] generateMPSProductBuffer(MapSetInterface set, int productNumber) {
		String type = set.getProduct(productNumber).getType();
		int size = 3 + 4 + type.length() + 1; 
		
		HighLevelBuffer hlBuffer = new HighLevelBuffer(size);
		hlBuffer.addByte('F');
		hlBuffer.addShort(size - 3);
		hlBuffer.addInt(productNumber);
		hlBuffer.addString(type);
		return hlBuffer.getBuffer();
	}



	/**
	 * Counts 240-entry header blocks for totalBlocks plus the header blocks themselves, since
	 * those must also be indexed. Example: 500 blocks gives 2 then x=22, so the result is 3. Any
	 * count below 240 gives 1.
	 */
	private int calculateMasterHeaderBlocks(int totalBlocks) {
		int masterHeaderBlocks;
		masterHeaderBlocks = 0;
		int x = totalBlocks;
		for (;;) {
			if (x >= 240) {
				masterHeaderBlocks += x/240;
				x = x%240 + x/240;
			} else {
				break;
			}
		}
		masterHeaderBlocks++;
		return masterHeaderBlocks;

	}

}
