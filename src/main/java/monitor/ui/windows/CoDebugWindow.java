/*
 * Dockable window titled "Codebug" around a content panel, a fresh CoDebugView unless one is
 * passed in; the tab text matches the title.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.codebug.CoDebugView;

public class CoDebugWindow extends DockableWindow {
	
	public CoDebugWindow(String id) {
		this(id, new CoDebugView());
	}
	
	public CoDebugWindow(String id, JPanel pnlContent) {
		super(id, "Codebug", pnlContent);
	}

	public String getTabText() {
		return "Codebug";
	}

}
