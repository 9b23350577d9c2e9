package monitor.ui.view.breakpoint;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a breakpoint's enabled flag as a centred check box, greyed out while the cell cannot be
 * edited (e.g. outside a session).
 */
@SuppressWarnings("serial")
public class EnabledCellRenderer extends JCheckBox implements TableCellRenderer
{
	public EnabledCellRenderer()
	{
		setHorizontalAlignment(CENTER);
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
		setSelected(Boolean.TRUE.equals(value));
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setEnabled(table.isCellEditable(row, col));
		return this;
	}
}
