package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.Globals;
import monitor.host.CachedCableStrings;

/**
 * Shown when the project's programming cable is not among the detected ones. The cables are
 * detected afresh; OK makes the selected one the project's cable (none if no cable was found),
 * Cancel leaves the project unchanged. The constructor shows the dialog, so with modal set it
 * returns once the user has chosen.
 */
@SuppressWarnings("serial")
public class CableNotFoundDlg extends JDialog {
	private JComboBox<String> cmbCable;
	
	public CableNotFoundDlg(Frame parent, boolean modal) {
		super(parent, "Hardware cable not found", modal);
		
		CachedCableStrings cableStrings = Globals.gHost.getCableStrings();
		cableStrings.clearCache();
		cmbCable = new JComboBox<String>(cableStrings.getCableStrings());
		
		JPanel pnlMain = new JPanel(new GridLayout(0, 1, 0, 6));
		pnlMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		String cableName = Globals.gProject.getCableName();
		pnlMain.add(new JLabel(cableName != null ? "The hardware cable " + cableName
				+ " of this project was not detected." : "This project has no hardware cable."));
		pnlMain.add(new JLabel(cmbCable.getItemCount() > 0 ? "Select a detected cable:"
				: "No hardware cable was detected."));
		pnlMain.add(cmbCable);
		
		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object cable = cmbCable.getSelectedItem();
				Globals.gProject.setCableName(cable != null ? cable.toString() : null);
				dispose();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(btnOK);
		pnlButtons.add(btnCancel);
		
		getContentPane().add(pnlMain, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
