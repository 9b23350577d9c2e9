/*
 * Dockable window titled "Trace" around a TraceView unless another panel is passed; its tab text
 * is the fixed title.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.trace.TraceView;

public class TraceWindow extends DockableWindow {

	public TraceWindow(String id) {
		this(id, new TraceView());
	}
	
	public TraceWindow(String id, JPanel pnlContent) {
		super(id, "Trace", pnlContent);
	}

	public String getTabText() {
		return "Trace";
	}

}
