package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Util;
import monitor.misc.NumberFormat;

/**
 * Renders the value column, which receives Watch objects from WatchTableModel, not plain values.
 */
class WatchValueRenderer extends DefaultTableCellRenderer
{
	/**
	 * Create a new watch value renderer.
	 */
	public WatchValueRenderer() {
	}

	@Override	
	public Component getTableCellRendererComponent(
		JTable table,
		Object watchObj,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int col
	) {
		setFont(table.getFont());
		
		// Get watch & value
		Watch watch = (Watch)watchObj;
		Object value = watch.getValue();
		
		// Allow non-convertible values
		String text = null;
		
		// Highlight changed values
		setForeground(watch.hasChanged() ? Color.RED : table.getForeground());
		
		// Convert non-null values
		if(value != null)
		{
			// A null value means the expression failed to parse or evaluate, and is shown as an
			// error.
			if(value instanceof BigInteger)
			{
				// Get number
				BigInteger numValue = (BigInteger)value;
				
				// Crop to word size
				BigInteger mask = BigInteger.ONE.shiftLeft(Globals.gProject.getArch().getMemoryWordSize() * 8).subtract(BigInteger.ONE);
				// Keeps only the low word-size bytes, so negative numbers become their bit
				// pattern. For a 2-byte word the mask is 0xFFFF, so -1 becomes 0xFFFF.
				numValue = numValue.and(mask);
						
				// Get format
				NumberFormat numberFormat = watch.getNumberFormat();
				// A null format means 'Auto', which shows signed decimal.
				if(numberFormat == null)
					numberFormat = NumberFormat.SIGNED_DECIMAL;
						
				// Convert number
				text = Util.convertToString(
					numValue,
					Globals.gProject.getArch().getMemoryWordSize(),
					numberFormat,
					numberFormat.getRadix() != 10,
					true
				);
			}
			else
			{
				// Get string
				text = value.toString();
			}
		}
		else
		{
			// Erroneous expression
			text = "<error>";
		}
		
		// Render
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, col);
	}
}
