/*
 * Presents a list of watches as a two-column Swing table, one row per watch. The expression column
 * returns the watch's Expression, and the value column returns the whole Watch so its renderer can
 * read the value, change flag and format. Only the expression column can be edited, and only while
 * edits are allowed.
 */
package monitor.ui.view.watch;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class WatchTableModel extends AbstractTableModel
{
	//--------------------------------------------------------------------------
	// Member constants
	//--------------------------------------------------------------------------
	
	protected static final String[] COLUMN_NAMES = {
		"Expression",
		"Value"
	};
	
	//--------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------

	protected boolean allowEdits;
	/**
	 * Kept by reference, so a caller that adds or removes watches must fire the matching table
	 * events itself.
	 */
	protected List<Watch> watches;
	
	//--------------------------------------------------------------------------
	// Member functions
	//--------------------------------------------------------------------------
	
	/**
	 * Create a table model backed by the given watch list.
	 */
	public WatchTableModel(List<Watch> watches)
	{
		this.watches = watches;
	}
	
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int col)
	{
		return COLUMN_NAMES[col];
	}

	public int getRowCount()
	{
		return watches.size();
	}

	public Object getValueAt(int row, int col)
	{
		// Get watch
		Watch watch = watches.get(row);
		
		// Get value
		switch(col)
		{
		case COL_ID_EXPRESSION:
			return watch.getExpression();
		case COL_ID_VALUE:
			return watch;
		default:
			return null;
		}
	}
	
	public void setValueAt(Object value, int row, int col)
	{
		// Only the expression column has a case, so values set for any other column are ignored.
		switch(col)
		{
		case COL_ID_EXPRESSION:
		{
			// Get new expression
			String expr = (String)value;
			
			// Get watch
			Watch watch = watches.get(row);
			
			// Set expression & update
			watch.setExpressionString(expr);
			// setExpressionString has just cleared the previous value, so no change is detected
			// and the row is not highlighted.
			watch.update(false);
			
			// Notify row change
			fireTableRowsUpdated(row, row);
			
			break;
		}
		}
	}
	
	public boolean isCellEditable(int row, int col)
	{
		// allowEdits starts as false, so no cell is editable until setAllowEdits(true) is called.
		return allowEdits && col == COL_ID_EXPRESSION;
	}

	/**
	 * @param allowEdits Whether the table model allows edits.
	 */
	public void setAllowEdits(boolean allowEdits)
	{
		this.allowEdits = allowEdits;
	}
	
	//--------------------------------------------------------------------------
	// Package-protected constants
	//--------------------------------------------------------------------------

	static final int COL_ID_EXPRESSION = 0;
	static final int COL_ID_VALUE      = 1;
}
