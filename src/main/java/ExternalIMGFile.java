/*
 * Reads bytes at given offsets from one file, opening a read-only RandomAccessFile on the first
 * access and seeking before each read. Every returned byte is xored with the key set by setXOR.
 * The key starts at 0, which leaves the data unchanged.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read IMG files located in a directory (Usually from a gps card).
 */
public class ExternalIMGFile implements IMGFile {
    private File file;
    private RandomAccessFile raFile=null;

    private byte xor=0;

    public  ExternalIMGFile(File f) {
        file=f;
    }

    /**
     * The file is opened only once; later calls just move the position.
     */
    private void setLocation(int offset) throws IOException {
        if (raFile==null)
            raFile=new RandomAccessFile(file,"r");
        raFile.seek(offset); 
    }

    public byte[] readMultiple(int offset, int size) throws IMGFileException {
        byte[] data=new byte[size];
        try {
            setLocation(offset);
            // readFully throws if fewer than size bytes remain past offset, which surfaces as an
            // IMGFileException.
            raFile.readFully(data);
        } catch (IOException e) {
            throw new IMGFileException(e.toString());
        }

        // Decoding example: with key 0x0F a stored 0xA5 becomes 0xAA.
        if (xor!=0) {
            for (int i=0;i<data.length;i++) {
                data[i]=(byte)(xor^data[i]);
            }
            return data;
        }
        return data;
    }

    
    public byte read(int offset) throws IMGFileException {
        int result=0;
        try {
            setLocation(offset);
            result=raFile.read();
        } catch (IOException e) {
            throw new IMGFileException(e.toString());
        }
	// At end of file read() gives -1, which is xored and cast like any other value.
	return (byte)(result^xor);
    }

    /**
     * Affects only reads made after this call.
     */
    public void setXOR(byte xor) {
        this.xor=xor;
    }

    public void close() throws IMGFileException {
        try {
            if (raFile!=null) raFile.close();
        } catch (IOException e1) {
            throw new IMGFileException("Problem closing imgfile"+e1.toString());
        }
    }
}
