/*
 * Dockable window titled "Watches" holding a WatchView by default; the tab text repeats the title.
 */
package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.watch.WatchView;

public class WatchWindow extends DockableWindow {
	
	public WatchWindow(String id) {
		this(id, new WatchView());
	}
	
	public WatchWindow(String id, JPanel pnlContent) {
		super(id, "Watches", pnlContent);
	}

	public String getTabText() {
		return "Watches";
	}

}
