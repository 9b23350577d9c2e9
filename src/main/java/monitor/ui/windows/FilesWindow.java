/*
 * Dockable "Project Files" window holding a FilesView by default; the tab text is read from a
 * mutable static shared by all instances.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.files.FilesView;

public class FilesWindow extends DockableWindow {
	/**
	 * Read by getTabText on every call and by the two-argument constructor, so changing it changes
	 * the tab text of every instance.
	 */
	public static String tabText = "Project Files";
	
	public FilesWindow(String id) {
		this(id, new FilesView());
	}
	
	public FilesWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
	}
	
	public FilesWindow(String id, JPanel pnlContent) {
		super(id, tabText, pnlContent);
	}
	
	public String getTabText() {
		return FilesWindow.tabText;
	}

	/**
	 * The cast requires the content panel to be a FilesView, or a ClassCastException is thrown.
	 */
	public FilesView getFilesView() {
		return (FilesView) getContentPanel();
	}
}
