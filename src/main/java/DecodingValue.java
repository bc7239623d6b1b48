import java.io.Serializable;

/**
 * Keeps track of the xor value.
 */
public class DecodingValue implements Serializable {
    /**
     * -1 means unset, so setting byte 0xFF reads back as uninitialized and getXor returns 0.
     */
    private int xor=-1;

    public void setXor(byte xor) {
        this.xor= (int) xor;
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
