package monitor.ui.components;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table whose columns can be sized to fit their header and cell contents.
 */
@SuppressWarnings("serial")
public class Table extends JTable {
	/**
	 * Sizes a column to fit its contents; the user may still resize it.
	 * @param col The column index.
	 */
	public void sizeColumnToFit(int col) {
		sizeColumnToFit(col, false);
	}
	
	/**
	 * Sizes a column to the widest of its header and its cells.
	 * @param col The column index.
	 * @param fixed true to hold the column at that width, so the user cannot resize it.
	 */
	public void sizeColumnToFit(int col, boolean fixed) {
		TableColumn column = getColumnModel().getColumn(col);
		
		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null) {
			headerRenderer = getTableHeader().getDefaultRenderer();
		}
		int width = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
		
		for (int row = 0; row < getRowCount(); row++) {
			width = Math.max(width, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().width);
		}
		width += getIntercellSpacing().width;
		
		if (fixed) {
			// Min is cleared first, since TableColumn keeps max >= min and min <= max.
			column.setMinWidth(0);
			column.setMaxWidth(width);
			column.setMinWidth(width);
		}
		column.setPreferredWidth(width);
		column.setWidth(width);
	}
}
