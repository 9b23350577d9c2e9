package monitor.ui.components;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A scroll pane whose viewport is a {@link Viewport}.
 */
@SuppressWarnings("serial")
public class ScrollPane extends JScrollPane {
	@Override
	protected JViewport createViewport() {
		return new Viewport();
	}
}
