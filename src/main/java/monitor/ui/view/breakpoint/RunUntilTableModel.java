package monitor.ui.view.breakpoint;

import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Model of the run-until table: one row holding the halt condition and the "Run" button. Both
 * cells can be edited (the button pressed) only while running is allowed.
 */
@SuppressWarnings("serial")
public class RunUntilTableModel extends AbstractTableModel
{
	protected static final String[] COLUMN_NAMES = { "Expression", " " };
	protected static final String RUN_TEXT = "Run";
	
	/** The condition to run until. */
	protected final Expression haltCondition = new Expression();
	
	protected boolean enableRun;
	
	public int getRowCount()
	{
		return 1;
	}
	
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}
	
	@Override
	public String getColumnName(int col)
	{
		return COLUMN_NAMES[col];
	}
	
	@Override
	public Class<?> getColumnClass(int col)
	{
		return (col == 0) ? Expression.class : String.class;
	}
	
	public Object getValueAt(int row, int col)
	{
		return (col == 0) ? haltCondition : RUN_TEXT;
	}
	
	/**
	 * Parsing needs the session's debugger, so the condition is edited only while running is
	 * allowed.
	 */
	@Override
	public boolean isCellEditable(int row, int col)
	{
		return enableRun;
	}
	
	/**
	 * The condition editor hands back the expression string. The button column writes back its
	 * own text, which is ignored.
	 */
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		if (col == 0)
		{
			haltCondition.setExpressionString((String)value);
			fireTableCellUpdated(row, col);
		}
	}
	
	/**
	 * Sets whether the condition may be edited and the run button pressed.
	 */
	public void setEnableRun(boolean enableRun)
	{
		this.enableRun = enableRun;
	}
}
