/*
 * Dockable window titled "Disassembly" whose content defaults to a new DisassemblyView, with a
 * fixed tab text.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

public class DisassemblyWindow extends DockableWindow {
	
	public DisassemblyWindow(String id) {
		this(id, new DisassemblyView());
	}
	
	public DisassemblyWindow(String id, JPanel pnlContent) {
		super(id, "Disassembly", pnlContent);
	}
	
	/**
	 * The cast assumes the content panel is a DisassemblyView; any other JPanel given to the
	 * constructor makes this throw ClassCastException.
	 */
	public DisassemblyView getDisassemblyView() {
		return (DisassemblyView) getContentPanel();
	}
	
	public String getTabText() {
		return "Disassembly";
	}

}
