/*
 * Right-aligns address cells and shows each BigInteger as unsigned hexadecimal, formatted by the
 * current project's architecture, while a null address renders as an empty cell.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.AlignedCellRenderer;

public class AddressCellRenderer extends AlignedCellRenderer
{
	public AddressCellRenderer()
	{
		super(RIGHT);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
		// Copies the table's font on every call, so addresses match the font of the other cells.
		setFont(table.getFont());
		
		BigInteger address = (BigInteger)value;
		return super.getTableCellRendererComponent(table, (address != null) ? Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) : "", isSelected, hasFocus, row, col);
	}
}
