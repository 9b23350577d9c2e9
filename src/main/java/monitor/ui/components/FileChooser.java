package monitor.ui.components;

import javax.swing.JFileChooser;

import monitor.Globals;

/**
 * A file chooser that starts in the directory last used by any file chooser of the program, and
 * stores the directory of each approved selection for the next one.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {
	public FileChooser() {
		// A null directory (nothing stored yet) starts in the user's default directory.
		super(Globals.gUIManager.getFileChooserCurrentDirectory());
	}
	
	@Override
	public void approveSelection() {
		Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		super.approveSelection();
	}
}
