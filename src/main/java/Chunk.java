import java.io.Serializable;

/**
 * Conatins the bytes and gps address of the rgn image.
 */
public class Chunk implements Serializable { 
    /**
     * Chunk ends at adress + getSize(); ChunkList checks that end against its byte limit.
     */
    private int adress;
    private byte[] data;

    public Chunk(int adress, byte[] data) {
        this.adress=adress;
        this.data=data;
    }

    public int getAdress() {
        return adress;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return data.length;
    }
}
