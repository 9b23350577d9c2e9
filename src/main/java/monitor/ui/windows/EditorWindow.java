/*
 * Dockable editor window holding an EditorView by default; its title and tab text come from a
 * shared static string unless a title is passed in.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.editorview.EditorView;

public class EditorWindow extends DockableWindow {
	/**
	 * Shared by all instances and mutable, so changing it alters what getTabText returns
	 * everywhere and the title of windows built afterwards.
	 */
	public static String tabText = "Editor";
	
	public EditorWindow(String id) {
		this(id, new EditorView());
	}
	
	public EditorWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
	}
	
	public EditorWindow(String id, JPanel pnlContent) {
		super(id, tabText, pnlContent);
	}
	
	public EditorView getEditorView() {
		return (EditorView) getContentPanel();
	}
	
	/**
	 * Returns the static text even when the three-argument constructor was given a different
	 * title.
	 */
	public String getTabText() {
		return EditorWindow.tabText;
	}

}
