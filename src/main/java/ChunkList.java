/*
 * Buffers Chunk objects in a temporary file on disk while tracking their count and total byte
 * size, then hands them back in the order they were added. Callers add every chunk with
 * addElement, call size() once to switch the file from writing to reading, and then call
 * nextElement as many times as size() returned.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * List with all the chunks. Chunks are written to a temporary file on disk to save memory.
 */
public class ChunkList {
    /**
     * Relative name, so the file is created in the process's working directory and is truncated
     * whenever a new ChunkList is made.
     */
    private final static String tempFile="temporary.dat";
    private ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempFile));
    private ObjectInputStream ois;
    private int chunkNumbers=0;
    private int chunkSize=0;
    private int maxMaps;
    private int maxBytes;

    public ChunkList(int maxMaps, int maxBytes) throws IOException {
	this.maxMaps=maxMaps;
	this.maxBytes=maxBytes;
    }

    public void addElement(Chunk chunk) throws ProgrammingException, IOException {
	oos.writeObject(chunk); 
	chunkNumbers++;
	chunkSize+=chunk.getSize();	
	int endAdress = chunk.getAdress()+chunk.getSize();
	// Checked only after the chunk is written and counted: a chunk at address 1000 with 24 bytes
	// ends at 1024 and fails when maxBytes is 1024.
	if (endAdress>=maxBytes)
	    throw new ProgrammingException("GPS memory is not enough "+endAdress+" > "+maxBytes);
    }

    /**
     * Note: closes the writer and opens the temporary file for reading.
     */
    public int size() {
	try {
	    oos.close();
	    ois=new ObjectInputStream(new FileInputStream(tempFile));
	} catch (IOException es) {
	}
	return chunkNumbers;
    }

    public int getChunkSize() {
	return chunkSize;
    }

    public Chunk nextElement() {
	Chunk chunk;
	try {
	    chunk = (Chunk)ois.readObject();
	} catch (Exception ee) {
	    chunk = null;
	}
	// The count doubles as the number of chunks left to read; when it reaches zero the reader is
	// closed.
	chunkNumbers--;
	if (chunkNumbers==0)
	    try {
		ois.close();
	    } catch (IOException ea) {
	    }
	return chunk;
    }
}
