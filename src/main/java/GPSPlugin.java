/**
* This interface should be implemented by any classes you want to use as GPSExplorer plugins.
*/
public interface GPSPlugin {
	
	/**
	 * Called once at registration, before the object is stored and before a JComponent plugin gets
	 * its tab.
	 */
	public void initGPSPlugin();
	
}
