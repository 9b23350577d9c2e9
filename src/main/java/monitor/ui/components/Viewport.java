package monitor.ui.components;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

/**
 * A viewport that can scroll to a position kept within its view.
 */
@SuppressWarnings("serial")
public class Viewport extends JViewport {
	/**
	 * Scrolls the view so that (x, y) is its top left corner, clamped so that the extent stays
	 * inside the view (and at 0 when the view is smaller than the extent).
	 */
	public void scrollTo(int x, int y) {
		Dimension extent = getExtentSize();
		Dimension view = getViewSize();
		x = Math.max(0, Math.min(x, view.width - extent.width));
		y = Math.max(0, Math.min(y, view.height - extent.height));
		setViewPosition(new Point(x, y));
	}
}
