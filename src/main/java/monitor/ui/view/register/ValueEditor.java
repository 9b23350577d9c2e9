package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.border.LineBorder;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

/**
 * A table cell editor that lets the user enter values into the register
 * table. Values are entered in the current register display format (hex,
 * dec...)
 */
public class ValueEditor extends DefaultCellEditor {
   public ValueEditor(JTable table) {
      super(new NumericalTextField(0, false));
      // editorComponent is the field passed to the superclass constructor; the cast recovers its
      // type.
      textField = (NumericalTextField)editorComponent;

      textField.setFont(table.getFont());
      textField.setBorder(new LineBorder(Color.BLACK, 1));
   }

   @Override
   public Component getTableCellEditorComponent(
         JTable table, Object value, boolean isSelected, int row, int column)
   {
      RegisterTableModel tableModel = (RegisterTableModel)table.getModel();

      NumberFormat numberFormat = tableModel.getNumberFormat();
      // The field is reconfigured on every edit, because the format can change between edits.
      textField.setNumberFormat(numberFormat.getRadix(), numberFormat.isSigned());

      // Same conversion as the renderer except for the last argument, so the edit text can differ
      // from the displayed text.
      value = Globals.gProject.getArch().convertRegisterValueToString(
            (BigInteger)value,
            numberFormat,
            (numberFormat.getRadix() != 10),
            false);

      // On commit, the model parses this text back using its current number format.
      return super.getTableCellEditorComponent(
            table, value, isSelected, row, column);
   }

   // Members. The editor component.
   private NumericalTextField textField;
}
