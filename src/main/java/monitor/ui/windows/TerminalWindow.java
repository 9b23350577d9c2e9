/*
 * Dockable window titled "Terminal" wrapping a TerminalView by default, with the same fixed string
 * as its tab text.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.terminal.TerminalView;

public class TerminalWindow extends DockableWindow {
	
	public TerminalWindow(String id) {
		this(id, new TerminalView());
	}
	
	public TerminalWindow(String id, JPanel pnlContent) {
		super(id, "Terminal", pnlContent);
	}

	public String getTabText() {
		return "Terminal";
	}

}
