package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer and editor which displays a button. This is useful for
 * creating tables which must contain a ui element other than the template
 * cell renderers/editors (e.g. checkbox and text field).
 */
public class ButtonCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	/** The actual button. */
	protected JButton button;

	/**
	 * Creates a new button cell.
	 */
	public ButtonCell()
	{
		super();

		button = new JButton();
	}

	/**
	 * Adds an action listener to the button.
	 *
	 * @param  listener  The listener to add to the button.
	 */
	public void addActionListener(ActionListener listener)
	{
		button.addActionListener(listener);
	}

	/*
	 *  Implementing TableCellEditor
	 */

	@Override
	public Object getCellEditorValue()
	{
		// The edited value is the button's label, so ending an edit writes back the same text.
		return button.getText();
	}

	/**
	 * Returning false keeps a click on the button from changing the table's row selection.
	 */
	@Override
	public boolean shouldSelectCell(EventObject e)
	{
		return false;
	}

	/*
	 *  Implementing TableCellRenderer
	 */

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col)
	{
		button.setText((String)value);
		return button;
	}

	/**
	 * The same JButton serves as renderer and editor, so a click lands on the editor instance and
	 * fires its action listeners.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int col)
	{
		// The value must be a String or null; any other type throws ClassCastException.
		button.setText((String)value);
		return button;
	}

	/*
	 *  Extensions
	 */

	public void setEnabled(boolean enabled)
	{
		button.setEnabled(enabled);
	}
}
