package monitor.ui.components;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer with a set horizontal alignment.
 */
@SuppressWarnings("serial")
public class AlignedCellRenderer extends DefaultTableCellRenderer {
	/**
	 * @param alignment One of the SwingConstants alignments, e.g. RIGHT.
	 */
	public AlignedCellRenderer(int alignment) {
		setHorizontalAlignment(alignment);
	}
}
