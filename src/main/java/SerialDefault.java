/*
 * Stores a serializable maximum serial speed, 115200 unless setMaxSpeed changes it.
 */
import java.io.Serializable;

/**
 * @see GPSExplorer
 */
public class SerialDefault implements Serializable {
    private int maxSpeed = 115200;
    public SerialDefault(){
    	
    }
    public int getMaxSpeed() {
        return maxSpeed;
    }
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
