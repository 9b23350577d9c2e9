/*
 * Checks that sizeColumnToFit with true sets the column's width, minimum and maximum to fit its
 * widest cell, growing and shrinking as the content changes.
 */
package monitor.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.junit.Test;

/**
 * Table.sizeColumnToFit: a fixed column follows its widest cell both ways and cannot be resized.
 */
public class TableTest {

	@Test
	public void fixedColumnRefitsToWiderAndNarrowerContent() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "x" } }, new Object[] { "A" });
		Table table = new Table();
		table.setModel(model);
		TableColumn column = table.getColumnModel().getColumn(0);

		table.sizeColumnToFit(0, true);
		int narrow = column.getWidth();

		model.setValueAt("a much wider value than before", 0, 0);
		table.sizeColumnToFit(0, true);
		int wide = column.getWidth();
		assertTrue(wide > narrow);
		// Minimum and maximum equal to the width pin the column so it cannot be resized.
		assertEquals(wide, column.getMinWidth());
		assertEquals(wide, column.getMaxWidth());

		model.setValueAt("x", 0, 0);
		table.sizeColumnToFit(0, true);
		// Returning to the old content shrinks the column back to its first width and lowers its
		// maximum with it.
		assertEquals(narrow, column.getWidth());
		assertEquals(narrow, column.getMaxWidth());
	}
}
