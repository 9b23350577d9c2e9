/*
 * Dockable window titled "Breakpoints" that wraps a content panel, by default a new
 * BreakpointView; its tab text is the same fixed string.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointView;

public class BreakpointWindow extends DockableWindow {

	public BreakpointWindow(String id) {
		this(id, new BreakpointView());
	}
	
	public BreakpointWindow(String id, JPanel pnlContent) {
		super(id, "Breakpoints", pnlContent);
	}

	public String getTabText() {
		return "Breakpoints";
	}
	
}
