/**
 * This interface will be used by whatever visible progress indicator
 * there is (usually a progress bar).
 */
public interface ProgressIndicator {
	/**
	 * The value is in percent, from 0 to 100.
	 */
	public void setProgress(float prog);
	public void done();
}
