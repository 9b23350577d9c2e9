/*
 * Dockable window titled "Memory" whose content defaults to a new MemoryView; getMemoryView casts
 * the content back, so a passed panel must be a MemoryView.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

public class MemoryWindow extends DockableWindow {

	public MemoryWindow(String id) {
		this(id, new MemoryView());
	}
	
	public MemoryWindow(String id, JPanel pnlContent) {
		super(id, "Memory", pnlContent);
	}

	public String getTabText() {
		return "Memory";
	}

	public MemoryView getMemoryView() {
		return (MemoryView) getContentPanel();
	}
	
}
