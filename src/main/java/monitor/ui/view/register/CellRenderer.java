/*
 * Renders both cells of each register row. It reads the RegisterTableModel behind the JTable to
 * find the register for the row, darkens non-editable registers, turns changed values red, and
 * right-aligns the value column. It also converts the value's BigInteger to text in the model's
 * current number format before the default label rendering runs.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

/**
 * Custom cell renderer.
 */
public class CellRenderer extends DefaultTableCellRenderer {
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      // Assumes the table's model is a RegisterTableModel; any other model makes this cast throw
      // ClassCastException.
      RegisterTableModel tableModel = (RegisterTableModel)table.getModel();
      Registers registers = tableModel.getRegisters();
      int regId = tableModel.mapRowIndexToRegId(row);

      Color color = table.getBackground();

      // Make non-editable registers look darker.
      if (!registers.isEditable(regId))
         setBackground(color.darker());
      else
         setBackground(color);

      // Registers that have changed get a red font, but only in the
      // value column.
      if (column == 0) {
         // One renderer label is reused for every cell, so foreground and alignment must be reset
         // on each call, or a red or right-aligned value cell would leak its settings into the
         // next name cell.
         setForeground(table.getForeground());
         setHorizontalAlignment(SwingConstants.LEFT);
      }
      else if (column == 1) {
         setForeground(!registers.hasChanged(regId) ?
               table.getForeground() : Color.RED);
         setHorizontalAlignment(SwingConstants.RIGHT);
      }

      // Show numbers in the correct format
      if (column == 1) {
         NumberFormat numberFormat = tableModel.getNumberFormat();
         // Formatting happens at paint time, so a new NumberFormat shows as soon as the table
         // redraws.
         value = Globals.gProject.getArch().convertRegisterValueToString(
            (BigInteger)value,
            numberFormat,
            (numberFormat.getRadix() != 10),
            true);
      }

      // For column 1 the value is now a String, which the superclass sets as the label text.
      return super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);
   }
}
