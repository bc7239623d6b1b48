/**
 * Read access to a set of selected maps.
 */
public interface MapSetInterface {
	public Product getProduct(int index);
	public String getName();
}
