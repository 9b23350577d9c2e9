/*
 * Edits an address cell as text. The cell's BigInteger value is formatted as unsigned hexadecimal
 * through the current project's architecture, and that string is passed to the base text-field
 * editor. A null address opens an empty field.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.JTextField;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.TextFieldCellEditor;

public class AddressCellEditor extends TextFieldCellEditor
{
	public AddressCellEditor(JTextField textComponent)
	{
		super(textComponent);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The cast requires the address column to hold BigInteger values, and anything else raises
		// ClassCastException.
		BigInteger address = (BigInteger)value;
		String valueStr = (address != null) ? Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, false) : "";
		
		return super.getTableCellEditorComponent(table, valueStr, isSelected, row, column);
	}
}
