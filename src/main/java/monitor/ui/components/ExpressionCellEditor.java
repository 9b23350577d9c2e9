/*
 * Edits an Expression table cell through an "Edit..." button instead of inline text. Editing
 * starts on a double click or on any non-mouse trigger. Pressing the button opens an
 * EditExpressionDialog at the mouse pointer, filled with the current string. OK stores the new
 * string and stops editing; Cancel cancels it. The editor's value is the expression string, not an
 * Expression object.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import monitor.Globals;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.ui.UIManager;
import monitor.ui.dialogs.EditExpressionDialog;

public class ExpressionCellEditor extends AbstractCellEditor implements TableCellEditor {
	// UI
	protected JButton btnEdit;
	/**
	 * Created on the first edit and reused after that.
	 */
	protected EditExpressionDialog editDlg;
	
	// Data
	protected String title;
	protected String exprStr;
	
	public ExpressionCellEditor(String title) {
		this.title = title;
		btnEdit = new JButton();
		btnEdit.setText("Edit...");
		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startEdit();
			}
		});
	}
	
	public Object getCellEditorValue() {
		return exprStr;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int col) {
		// The cell value must be an Expression; only its string form is kept for editing.
		exprStr = ((Expression)value).getExpressionString();
		return btnEdit;
	}
	
	public boolean isCellEditable(EventObject e) {
		if(e instanceof MouseEvent)
			return ((MouseEvent)e).getClickCount() >= 2;
		return true;
	}

	public void startEdit() {
		if(editDlg == null) {
			editDlg = new EditExpressionDialog((JFrame)Globals.gUIManager.getComponentFactory()
					.getComponent(UIManager.COMP_MAIN_WINDOW), true, title);
		}
		MouseInfo.getPointerInfo().getLocation();
		editDlg.setExpressionString(exprStr);
		editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
		// The result is read right after setVisible, which relies on the dialog blocking until it
		// is closed.
		editDlg.setVisible(true);
		
		// Any action other than OK or CANCEL leaves the cell still in editing.
		switch(editDlg.getAction()) {
		case OK:
			exprStr = editDlg.getExpressionString();
			stopCellEditing();
			break;
		case CANCEL:
			cancelCellEditing();
			break;
		}
	}
}
