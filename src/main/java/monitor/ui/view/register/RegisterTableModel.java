/*
 * Adapts a Registers set to a two-column Swing table of names and values. Rows are display
 * positions mapped to register ids through the Registers' ID map, and the reverse index map turns
 * an id back into a row. Edits to the value column are parsed in the current NumberFormat by the
 * project architecture and written through Registers.setValue, with failures logged instead of
 * thrown. Editing is gated by a flag that the view turns off while the target runs.
 */
package monitor.ui.view.register;

import java.math.BigInteger;

import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

/**
 * Table model for register table.
 */
public class RegisterTableModel extends AbstractTableModel {
   public static final int COL_REGISTER_NAME  = 0;
   public static final int COL_REGISTER_VALUE = 1;

   /**
    * The row must lie within the ID map, and registers must be set, or this throws.
    */
   public int mapRowIndexToRegId(int row) {
      return registers.getRegisterIDMap()[row];
   }

   public int mapRegIdToRowIndex(int regId) {
      return registers.getRegisterIndexMap()[regId];
   }

   public int getDisplayRegisterCount() {
      return registers.getCount();
   }

   /**
    * Sets the register definitions. 
    */
   public void setRegisters(Registers registers) {
      this.registers = registers;
      fireTableDataChanged();
   }

   public Registers getRegisters() {
      return registers;
   }

   public void setEditingEnabled(boolean editingEnabled) {
      this.editingEnabled = editingEnabled;
   }

   public boolean getEditingEnabled() {
      return editingEnabled;
   }

   @Override
   public String getColumnName(int column) {
      return DEFAULT_COLUMN_NAMES[column];
   }

   @Override
   public int getRowCount() {
      // Zero rows while registers is null keeps the table from reaching the methods that
      // dereference it without a check.
      return registers != null ? registers.getCount() : 0;
   }

   @Override
   public int getColumnCount() {
      return DEFAULT_COLUMN_NAMES.length;
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      // You can only edit the Value column, and only if the target is paused.
      return editingEnabled && col == 1 &&
            registers.isEditable(mapRowIndexToRegId(row));
   }

   public NumberFormat getNumberFormat() {
      return numberFormat;
   }

   public void setNumberFormat(NumberFormat numberFormat) {
      this.numberFormat = numberFormat;
      // A full data change makes every value cell render again in the new format.
      fireTableDataChanged();
   }

   @Override
   public Object getValueAt(int row, int column) {
      int regId = mapRowIndexToRegId(row);
      if (column == COL_REGISTER_NAME) {
         return registers.getName(regId);
      }
      else if (column == COL_REGISTER_VALUE) {
         return registers.getValue(regId);
      }
      else {
         // Only columns 0 and 1 exist, matching DEFAULT_COLUMN_NAMES.
         throw new IllegalArgumentException("Invalid column index.");
      }
   }

   @Override
   public void setValueAt(Object value, int row, int column) {
      if (column == COL_REGISTER_VALUE) {
         BigInteger regValue;
         try {
            // The editor hands back a String. A parse failure is logged and the edit dropped,
            // leaving the register as it was.
            regValue = Globals.gProject.getArch().
                  convertStringToRegisterValue((String)value, numberFormat);
         }
         catch (NumberFormatException e) {
            Logger.error("ERROR: Register value '" + value + "' is not valid. ("
                  + e + ")");
            return;
         }
         try {
            // A DebuggerException from the write is logged, so no exception reaches the JTable.
            registers.setValue(mapRowIndexToRegId(row), regValue);
         }
         catch (DebuggerException e) {
            Logger.error("ERROR: Could not set register value. ("
                  + e + ")");
         }
      }
   }

   // Register names and values.
   public static final String[] DEFAULT_COLUMN_NAMES = {"Reg", "Value"};

   private Registers registers;
   private boolean editingEnabled;
   /**
    * Null until setNumberFormat is called, and CellRenderer, ValueEditor and setValueAt all read
    * it without a check.
    */
   private NumberFormat numberFormat;
}
