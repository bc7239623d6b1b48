/**
 * Services the main window offers plugins: lookup, logging, main panel, settings and frame.
 */
public interface GPSMain {
	public Object getInstance(String s);
	public void log(String message);
	public void clearLog();
	public void setMain(java.awt.Container con);
	public void addSettings(java.io.Serializable s);
	public void saveSettings();
	public java.awt.Frame getFrame();
}
