package monitor.project.ui.linkerinfo;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Util;
import monitor.misc.NumberFormat;
import monitor.project.LinkerSection;
import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * The linker section dialog.
 * The dialog that controls the creation of a new section or the editing of a
 * currently existing section.
 */
public class LinkerSectionDialog extends javax.swing.JDialog {

	public enum Action {OK, CANCEL}
	private LinkerSection linkerSection;
	protected String title;
	protected String exprStr;
	static final public Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();	
	protected Action action;
	private String newName;
	private SystemComponentInterfaceConnection newConnection;
	private BigInteger newBaseAddress;
	private BigInteger newEndAddress;
	private boolean newNameValid;
	private boolean newBaseAddressValid;
	private boolean newEndAddressValid;
	Color black = new Color(0,0,0);
	Color red = new Color(255, 0, 0);
		
	/**
	 * Constructor.
	 * 
	 * @param parent the parent window
	 * @param modal whether the dialog is modal or not
	 * @param title the title text for the dialog
	 */	
	public LinkerSectionDialog(java.awt.Frame parent, boolean modal, String title) {
		super(parent, modal);
		
		initComponents();
		
		this.title = title;
		setTitle(title);
		
		// All flags start false, so Ok stays disabled until initializeDialog validates real
		// values.
		newNameValid = false;
		newBaseAddressValid = false;
		newEndAddressValid = false;
		
		validateDialog();
	}
    
	/**
	 * Sets the title of the dialog.
	 * 
	 * @param newTitle the new title text
	 */	
	public void setTile(String newTitle) {
		// The new text is prefixed to the title given at construction.
		setTitle(newTitle + title);
	}

	/**
	 * Initializes the dialog using a given list of memory connections.
	 * Populates the dialog with information corresponding to the linker
	 * section currently being edited. If the section has no name yet the
	 * fields are left at their default values.
	 *
	 * @param linkerSection the linker section currently being edited
	 * @param memoryConnections all the memory connections
	 */		
	public void initializeDialog(LinkerSection linkerSection, 
			ArrayList <SystemComponentInterfaceConnection> memoryConnections) {
		
		// Must be assigned before the name check below, which reads isRequiredSection().
		this.linkerSection = linkerSection;

		// populate the memory device combo box
		cmbMemDevice.removeAllItems();
		// On an empty combo box, addItem selects the first connection and fires the item listener.
		// That sets newConnection and fills both address fields with that connection's full range.
		for (SystemComponentInterfaceConnection connection : memoryConnections) {
			cmbMemDevice.addItem(connection);
		}
		
		// based on connection populate dialog
		if (linkerSection.getMemoryConnection() != null) {	
			// Selecting the section's own connection fires the listener again and resets both
			// address fields to that connection's full range. A named section's own addresses are
			// written afterwards, so they take precedence.
			cmbMemDevice.setSelectedItem(linkerSection.getMemoryConnection());
		}	

		// This block must stay after the combo box setup, or the connection listener would
		// overwrite the section's addresses. An unnamed section keeps the connection's full range
		// set by the listener.
		if (linkerSection.getName() != null &&
				linkerSection.getName().length() > 0) {
			// fill in non default values
			txtSectionName.setText(linkerSection.getName());			
			txtBaseAddress.setText(Util.convertToString(linkerSection.getBaseAddress(), 
					4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));			
			txtEndAddress.setText(Util.convertToString(linkerSection.getEndAddress(), 
					4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));		
		} else {
			// set default values
			txtSectionName.setText("");			 
		}
		
		// for required sections disable name field
		txtSectionName.setEnabled(	!linkerSection.isRequiredSection() );
		
		// for sections with fixed base address disable memory device and base address fields
		cmbMemDevice.setEnabled( !linkerSection.hasFixedBaseAddress() );
		txtBaseAddress.setEnabled( !linkerSection.hasFixedBaseAddress() );
		
		// validate all inputs
		txtSectionNameKeyReleased(null);
		txtBaseAddressKeyReleased(null);
		txtEndAddressKeyReleased(null);
	}
	
	/**
	 * Sets the linker section being edited.
	 * 
	 * @param linkerSection the linker section being edited
	 */		
	public void setLinkerSection(LinkerSection linkerSection) {
		this.linkerSection = linkerSection;
	}
		
	/**
	 * Updates the list of available memory devices using the specified list of
	 * memory connections.
	 *
	 * @param memoryConnections the list of memory connections
	 */		
	public void setMemoryConnections (ArrayList <SystemComponentInterfaceConnection> memoryConnections) {
		// Like initializeDialog, refilling the list selects the first connection and resets both
		// address fields to its range.
		cmbMemDevice.removeAllItems();
		for (SystemComponentInterfaceConnection connection : memoryConnections) {
			cmbMemDevice.addItem(connection);
		}		
	}
		
	/**
	 * Examines the contents of the fields for validity.
	 * Enables or disables the ok button based on validity. If the dialog
	 * does not validate then the ok button is disabled
	 */
	public final void validateDialog() {
		// Ok is enabled only when all three flags are true. Each invalid field is shown in red.
		boolean enabledBtnOk = true;
		
		if (newNameValid) {
			txtSectionName.setForeground(black);						
		} else {
			txtSectionName.setForeground(red);
			enabledBtnOk = false;			
		}

		if (newBaseAddressValid) {
			txtBaseAddress.setForeground(black);						
		} else {
			txtBaseAddress.setForeground(red);
			enabledBtnOk = false;			
		}

		if (newEndAddressValid) {
			txtEndAddress.setForeground(black);						
		} else {
			txtEndAddress.setForeground(red);
			enabledBtnOk = false;			
		}
		
		btnOk.setEnabled(enabledBtnOk);		
	}
	
	/**
	 * Checks the validity of the address inputs.
	 * If invalid the field is colored red. If the address is valid the value
	 * is stored.
	 */
	private void check_addresses() {

		// reset flags
		newBaseAddressValid = true;
		newEndAddressValid = true;
		
		// get base address and convert
		String newBaseAddressStr = txtBaseAddress.getText();
		// Only a lowercase "0x" prefix is removed. Anything longer than 8 digits keeps its last 8,
		// e.g. "0x123456789" becomes "23456789".
		if (newBaseAddressStr.startsWith("0x")) {
			newBaseAddressStr = newBaseAddressStr.replaceFirst("0x","");
		}
		if (newBaseAddressStr.length() > 8) {
			newBaseAddressStr = newBaseAddressStr.substring(newBaseAddressStr.length()-8);
		}
		// If conversion fails, the flag is cleared but newBaseAddress keeps its last parsed value,
		// and the range checks below use that value.
		try {
			newBaseAddress = Util.convertFromString(
					newBaseAddressStr, 4,
					NumberFormat.UNSIGNED_HEXADECIMAL);
		} catch(Exception e) {
			newBaseAddressValid = false;
		}
		
		// get end address and convert
		String newEndAddressStr = txtEndAddress.getText();
		if (newEndAddressStr.startsWith("0x")) {
			newEndAddressStr = newEndAddressStr.replaceFirst("0x","");
		}
		if (newEndAddressStr.length() > 8) {
			newEndAddressStr = newEndAddressStr.substring(newEndAddressStr.length()-8);
		}
		try {
			newEndAddress = Util.convertFromString(
					newEndAddressStr, 4,
					NumberFormat.UNSIGNED_HEXADECIMAL);
		} catch(Exception e) {
			newEndAddressValid = false;
		}

		// check values against chosen connection
		if (newBaseAddress.compareTo(BigInteger.valueOf(newConnection.getBaseAddress())) == -1) {
			newBaseAddressValid = false;
		} else if (newBaseAddress.compareTo(newEndAddress) == 1) {
			newBaseAddressValid = false;
		} 
		// The connection's last address is base + span - 1, summed as a long before conversion.
		// For example, base 0x1000 with span 0x800 gives 0x17FF.
		if (newEndAddress.compareTo(BigInteger.valueOf(newConnection.getBaseAddress() + newConnection.getAddressSpan() - 1)) == 1) {
			newEndAddressValid = false;
		} else if (newBaseAddress.compareTo(newEndAddress) == 1) {
			newEndAddressValid = false;
		} 
		
		// Re-colours the fields and updates the Ok button after every address check.
		validateDialog();
	}

	/**
	 * Sets the visibility of the dialog.
	 * 
	 * @param visible if true sets the dialog to be visible
	 */	
	@Override
    public void setVisible(boolean visible) {
    	// Every showing starts as CANCEL, so closing the window or pressing Cancel reports CANCEL.
    	// Only the Ok handler sets OK.
    	if (visible) {
    		action = Action.CANCEL;
    	}
    	super.setVisible(visible);
    }
	
	/**
	 * Returns which action was performed.
	 * 
	 * @return the action
	 */
	public Action getAction() {
		return action;
	}
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    private void initComponents() {//GEN-BEGIN:initComponents
        lblSectionName = new javax.swing.JLabel();
        txtSectionName = new javax.swing.JTextField();
        lblMemDevice = new javax.swing.JLabel();
        cmbMemDevice = new javax.swing.JComboBox<Object>();
        lblBaseAddress = new javax.swing.JLabel();
        txtBaseAddress = new javax.swing.JTextField();
        lblEndAddress = new javax.swing.JLabel();
        txtEndAddress = new javax.swing.JTextField();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window disposes the dialog without touching the section, leaving action at
        // CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        lblSectionName.setText("Section Name:");

        txtSectionName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtSectionNameKeyReleased(evt);
            }
        });

        lblMemDevice.setText("Memory Device:");

        cmbMemDevice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbMemDeviceItemStateChanged(evt);
            }
        });

        lblBaseAddress.setText("Base Address:");

        txtBaseAddress.setText("0x00000000");
        txtBaseAddress.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtBaseAddressFocusLost(evt);
            }
        });
        txtBaseAddress.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtBaseAddressKeyReleased(evt);
            }
        });

        lblEndAddress.setText("End Address:");

        txtEndAddress.setText("0x00000000");
        txtEndAddress.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtEndAddressFocusLost(evt);
            }
        });
        txtEndAddress.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtEndAddressKeyReleased(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblBaseAddress)
                            .add(lblEndAddress))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, lblSectionName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                .add(lblMemDevice)
                                .add(0, 0, Short.MAX_VALUE)))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)))
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(layout.createSequentialGroup()
                        .add(btnOk, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 132, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE))
                    .add(txtEndAddress)
                    .add(txtBaseAddress)
                    .add(txtSectionName)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, cmbMemDevice, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblSectionName)
                    .add(txtSectionName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblMemDevice)
                    .add(cmbMemDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblBaseAddress)
                    .add(txtBaseAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtEndAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblEndAddress))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }//GEN-END:initComponents

	private void btnOkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnOkActionPerformed
	{//GEN-HEADEREND:event_btnOkActionPerformed
		// The edited section changes only here. Cancel and window close leave it as it was. Ok is
		// enabled only when name, base and end all validated.
		action = Action.OK;
		
		linkerSection.setName(newName);
		linkerSection.setMemoryConnection(newConnection);
		linkerSection.setBaseAddress(newBaseAddress);
		linkerSection.setEndAddress(newEndAddress);
				
		dispose();
	}//GEN-LAST:event_btnOkActionPerformed

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
	{//GEN-HEADEREND:event_btnCancelActionPerformed
		dispose();
	}//GEN-LAST:event_btnCancelActionPerformed

	private void txtEndAddressFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_txtEndAddressFocusLost
	{//GEN-HEADEREND:event_txtEndAddressFocusLost
		// Rewrites the field from the last successfully parsed value, so unparsable text reverts
		// to it on focus loss. The field is then re-validated.
		txtEndAddress.setText(Util.convertToString(newEndAddress, 
				4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
		// validate end address
		txtEndAddressKeyReleased(null);
	}//GEN-LAST:event_txtEndAddressFocusLost

	private void txtBaseAddressFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_txtBaseAddressFocusLost
	{//GEN-HEADEREND:event_txtBaseAddressFocusLost
		txtBaseAddress.setText(Util.convertToString(newBaseAddress, 
				4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
		// validate base address
		txtBaseAddressKeyReleased(null);
	}//GEN-LAST:event_txtBaseAddressFocusLost

	private void cmbMemDeviceItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_cmbMemDeviceItemStateChanged
	{//GEN-HEADEREND:event_cmbMemDeviceItemStateChanged
		// The selection is null while the combo box is emptied by removeAllItems. The handler may
		// run for both deselection and selection, but each run reads the current selection, so the
		// result is the same.
		if (cmbMemDevice.getSelectedItem() == null) {
			// nothing selected, nothing to update
			return;
		}
		newConnection = (SystemComponentInterfaceConnection) cmbMemDevice.getSelectedItem();
		// no need to check addresses, just always set to max address range of connector
		newBaseAddress = BigInteger.valueOf(newConnection.getBaseAddress());
		newEndAddress = BigInteger.valueOf(newConnection.getBaseAddress() + newConnection.getAddressSpan() - 1);
		// set the base and end addresses fields to new values
		txtBaseAddress.setText(Util.convertToString(newBaseAddress, 
				4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
		txtEndAddress.setText(Util.convertToString(newEndAddress, 
				4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));		
		// validate addresses
		txtBaseAddressKeyReleased(null);
		txtEndAddressKeyReleased(null);
	}//GEN-LAST:event_cmbMemDeviceItemStateChanged

	private void txtSectionNameKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_txtSectionNameKeyReleased
	{//GEN-HEADEREND:event_txtSectionNameKeyReleased
		// A name must be non-empty, must not be just ".", and may be ".vectors" only for a
		// required section. After one optional leading dot it may contain only letters, digits and
		// underscore. For example, ".text_1" is accepted but ".a.b" and "my-sec" are not.
		newName = txtSectionName.getText();
		if (newName == null) {
			newNameValid = false;
		} else if (newName.length() < 1) {
			newNameValid = false;
		} else if (newName.length() == 1 && newName.startsWith(".")) {
			newNameValid = false;
		} else if (newName.length() == 8 && newName.startsWith(".vectors") && !linkerSection.isRequiredSection()) {
			newNameValid = false;
		} else { // name is ok so far, check for illegal characters
			Pattern p = Pattern.compile("[^a-z0-9_]", Pattern.CASE_INSENSITIVE);
			Matcher m;
	        // Only a single leading dot is skipped, so in "..x" the second dot is rejected.
	        if (newName.startsWith(".")) {
	        	m = p.matcher(newName.substring(1));
	        } else {
	        	m = p.matcher(newName);
	        }
	
	        if (m.find())
	        		newNameValid = false;
	        else 
	        	newNameValid = true;
		}
        // validate even if name invalid
        validateDialog();
	}//GEN-LAST:event_txtSectionNameKeyReleased

	private void txtBaseAddressKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_txtBaseAddressKeyReleased
	{//GEN-HEADEREND:event_txtBaseAddressKeyReleased
		check_addresses();		
	}//GEN-LAST:event_txtBaseAddressKeyReleased

	private void txtEndAddressKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_txtEndAddressKeyReleased
	{//GEN-HEADEREND:event_txtEndAddressKeyReleased
		check_addresses();
	}//GEN-LAST:event_txtEndAddressKeyReleased
    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JComboBox cmbMemDevice;
    javax.swing.JLabel lblBaseAddress;
    javax.swing.JLabel lblEndAddress;
    javax.swing.JLabel lblMemDevice;
    javax.swing.JLabel lblSectionName;
    javax.swing.JTextField txtBaseAddress;
    javax.swing.JTextField txtEndAddress;
    javax.swing.JTextField txtSectionName;
    // End of variables declaration//GEN-END:variables   
}
