package monitor.ui.components;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Renders an Expression cell as its expression text on one line. A null value (e.g. the row of a
 * breakpoint being added) renders as an empty cell.
 */
@SuppressWarnings("serial")
public class ExpressionCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		setFont(table.getFont());
		Expression expr = (Expression)value;
		return super.getTableCellRendererComponent(table, (expr != null) ? expr.getSingleLineExpressionString() : "", isSelected, hasFocus, row, col);
	}
}
