/**
 * Stores a latitude and longitude value.
 *
 */
public class Coordinate {

    /**
     * Raw integer values; the getters divide them by garminDivisor, so a stored 11930464 reads
     * back as about 1.0.
     */
    private int latitude;
    private int longitude;

    private static final float garminDivisor=1.1930464E07F;

    public Coordinate(int latitude, int longitude) {
        this.latitude=latitude;
        this.longitude=longitude;
    }

    public float getLongitude() {
	return longitude/garminDivisor;
    }

    public float getLatitude() {
	return latitude/garminDivisor;
    }

    public String toString() {
        return "Lat: "+getLatitude()+" Long: "+getLongitude();
    }
}
