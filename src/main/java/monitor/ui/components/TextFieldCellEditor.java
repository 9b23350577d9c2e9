/*
 * A text-field table editor that also cancels editing when Escape is pressed, listening for keys
 * on the edited text field itself.
 */
package monitor.ui.components;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class TextFieldCellEditor extends DefaultCellEditor implements KeyListener {
	public TextFieldCellEditor(JTextField textField) {
		super(textField);
		textField.addKeyListener(this);
	}
	
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelCellEditing();
		}
	}
	
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
}
