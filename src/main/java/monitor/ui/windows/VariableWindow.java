/*
 * Dockable window with a caller-chosen title holding a VariableView; its tab text follows the
 * title.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.variable.VariableView;

public class VariableWindow extends DockableWindow {
	
	private VariableView variableView;

	public VariableWindow(String id, String title) {
		// This path does not set variableView, so that field is assigned only by the
		// three-argument constructor.
		super(id, title, new VariableView());
	}
	
	public VariableWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
		
		this.variableView = (VariableView) pnlContent;
	}
	
	public String getTabText() {
		return getTitle();
	}
	
	public VariableView getVariableView() {
		// Reads the inherited pnlContent field rather than variableView; the cast requires a
		// VariableView.
		return (VariableView) pnlContent;
	}
}
