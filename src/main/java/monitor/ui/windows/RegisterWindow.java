/*
 * Dockable window titled "Registers" showing a RegisterView unless another panel is given; the tab
 * text is the same fixed string.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.register.RegisterView;

public class RegisterWindow extends DockableWindow {

	public RegisterWindow(String id) {
		this(id, new RegisterView());
	}
	
	public RegisterWindow(String id, JPanel pnlContent) {
		super(id, "Registers", pnlContent);
	}

	public String getTabText() {
		return "Registers";
	}
	
}
