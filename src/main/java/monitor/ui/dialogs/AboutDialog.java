/*
 * Builds a small About dialog that shows the program's name, taken from the current user
 * interface's string table. OK or the window's close box disposes of it.
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.ui.UserInterface;

/**
 * Dialog naming the program, opened from Help > About. OK closes it.
 */
@SuppressWarnings("serial")
public class AboutDialog extends JDialog {
	
	public AboutDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		// The name is read once, when the dialog is built, and is used for both the title and the
		// label.
		String programName = Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME);
		setTitle("About " + programName);
		
		JLabel lblName = new JLabel(programName, SwingConstants.CENTER);
		lblName.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
		
		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pnlButtons.add(btnOK);
		
		getContentPane().add(lblName, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		// With OK as the root pane's default button, Enter closes the dialog.
		getRootPane().setDefaultButton(btnOK);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		// pack sizes the dialog to the label, with its 20 by 40 pixel empty border, and the
		// buttons. It has to come before setLocationRelativeTo, which centres the dialog using
		// that final size.
		pack();
		setLocationRelativeTo(parent);
	}
}
