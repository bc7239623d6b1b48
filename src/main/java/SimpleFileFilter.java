import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Simple file filter which returns true for files with one extension and
 * has appropriate methods for JfileChosser
 * 
 * @see JFileChooser
 */
public class SimpleFileFilter extends FileFilter implements
		java.io.FileFilter {
	private String extension;
    private String description;
	/**
	 *
	 * @param ext the extension of the files you want chosser to choose 
	 * @param descript description to  be returned by the getDescription method.
	 */
	public SimpleFileFilter(String ext, String descript) {
		// Upper-cased once here so both accept methods compare without regard to case.
		extension = ext.toUpperCase();
        description = descript;
    }
	public boolean accept(File dir, String name) {
		return name.toUpperCase().endsWith("." + extension);
	}
	/**
	 * Directories always pass so the chooser can still browse into them.
	 */
	public boolean accept(File f){
		if (f.isDirectory()) return true;
		return f.getName().toUpperCase().endsWith("." + extension);
	}
	
	/**
     * The description of this filter. For example: 'JPG and GIF Images'
     *
     * @see FileView#getName
     */
    public String getDescription() {
        return description;
    }
}
