import java.io.Serializable;

/**
 * Keeps track of the xor value.
 */
public class DecodingValue implements Serializable {
    /**
     * -1 means unset; a set value is kept as 0..255.
     */
    private int xor=-1;

    public void setXor(byte xor) {
        this.xor= xor & 0xFF;
    }

    public byte getXor() {
        if (!initialized()) 
            return (byte)0;
        return (byte)xor;
    }
    
    public boolean initialized() {
        if (xor==-1) {
            return false;
        } 
        return true;
    }
}
