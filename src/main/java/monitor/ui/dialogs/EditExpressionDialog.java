package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import monitor.Globals;

/**
 * Dialog for editing an expression's text, with the expression syntax that the running session's
 * evaluator put in the UI string table shown below. After setVisible returns, getAction tells
 * whether OK or Cancel ended it; closing the window counts as Cancel.
 */
@SuppressWarnings("serial")
public class EditExpressionDialog extends JDialog {
	/**
	 * How the dialog was ended.
	 */
	public enum Action { OK, CANCEL }
	
	/**
	 * String table key of the expression syntax description.
	 */
	public static final Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();
	
	private JTextArea txtExpression;
	private JTextArea txtSyntax;
	private Action action;
	
	public EditExpressionDialog(JFrame parent, boolean modal, String title) {
		super(parent, title, modal);
		
		txtExpression = new JTextArea(6, 40);
		JScrollPane scrExpression = new JScrollPane(txtExpression);
		scrExpression.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(8, 8, 0, 8), scrExpression.getBorder()));
		
		txtSyntax = new JTextArea(12, 40);
		txtSyntax.setEditable(false);
		txtSyntax.setOpaque(false);
		JScrollPane scrSyntax = new JScrollPane(txtSyntax);
		scrSyntax.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		
		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(Action.OK);
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(Action.CANCEL);
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(btnOK);
		pnlButtons.add(btnCancel);
		
		JPanel pnlSouth = new JPanel(new BorderLayout());
		pnlSouth.add(scrSyntax, BorderLayout.CENTER);
		pnlSouth.add(pnlButtons, BorderLayout.SOUTH);
		getContentPane().add(scrExpression, BorderLayout.CENTER);
		getContentPane().add(pnlSouth, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}
	
	/**
	 * Shows the dialog with the current syntax description and Cancel as the result until OK is
	 * clicked.
	 */
	@Override
	public void setVisible(boolean visible) {
		if(visible) {
			txtSyntax.setText(Globals.gUIManager.getUserInterface().getString(STR_EXPRESSION_SYNTAX_DESCRIPTION));
			txtSyntax.setCaretPosition(0);
			action = Action.CANCEL;
		}
		super.setVisible(visible);
	}
	
	public Action getAction() {
		return action;
	}
	
	public String getExpressionString() {
		return txtExpression.getText();
	}
	
	public void setExpressionString(String exprStr) {
		txtExpression.setText(exprStr);
	}
	
	private void close(Action closeAction) {
		action = closeAction;
		setVisible(false);
	}
}
