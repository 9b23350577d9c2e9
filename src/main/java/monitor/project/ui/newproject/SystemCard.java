/*
 * Lets the user pick the hardware system for a new project. The choice is either a sample system
 * from the global samples store, filtered by the project's architecture, or a custom system given
 * by a description-file path and an optional SOF path. The combo's item handler fills, clears and
 * locks the two path fields. Each document listener on a field pushes the field's text into the
 * project (system info or SOF filename) and then calls validateCard, which posts or clears wizard
 * messages, sets cardIsValid and refreshes the wizard. initCard must run once newProjectWizard is
 * set: it fills the combo and registers for architecture changes, which refill it. The browse
 * buttons share one file chooser and write the chosen path into a field, which sets off that
 * field's listener.
 */
package monitor.project.ui.newproject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.host.HostMachineInfo;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.changelisteners.ArchitectureChangeListener;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;

///////////////////////////////////////////

public class SystemCard extends NewProjectWizardCard implements ArchitectureChangeListener {

	/**
	 * One chooser serves both browse handlers. Each handler resets the filters, title and selected
	 * file before showing it, so nothing from the previous use carries over.
	 */
	private final JFileChooser fileChooser;
	
	/**
	 * Filters are built once in the constructor and set on the shared chooser by the matching
	 * browse handler.
	 */
	private final FileExtensionFilter sysDescriptionExtensionFilter;
	private final FileExtensionFilter sofExtensionFilter;
	private final FileExtensionFilter jdiExtensionFilter;

	/**
	 * Placeholder at combo index 0. validateCard treats it as no selection and raises an error;
	 * the item handler disables and empties the details panel for it.
	 */
	private static final String STR_SELECT_SYSTEM = "Select a system...";
	/**
	 * Entry at combo index 1. Choosing it empties both path fields and makes them editable so the
	 * user can enter paths.
	 */
	private static final String STR_CUSTOM_SYSTEM = "<Custom System>";
	
	private static final String STR_SELECT_SYSTEM_DESC = "Select a system from the drop-down menu above.";
    private static final String STR_CUSTOM_SYSTEM_DESC = "Specify a system by selecting a system description "
        + "(SOPCInfo) file, and optional Quartus II programming (SOF) and Quartus II JTAG debugging information (JDI) files.";

    /**
     * Last accepted combo selection. The item handler compares it by reference to ignore repeat
     * events, and restores it when the user declines the change.
     */
    private Object selectedSystem;

    private JButton btnSOFBrowse;
    private JButton btnSysInfoFileBrowse;
    private JButton btnSystemDocumentation;
    private JButton btnSystemDocumentation2;
    /**
     * Holds the two placeholder strings at indices 0 and 1, followed by SampleSystem objects for
     * the current architecture, so items are of mixed types.
     */
    private JComboBox cmbSelectSystem;
    private JComboBox cmbSelectSystem2;
    private JLabel lblSOF;
    private JLabel lblSysInfoFile;
    private JLabel lblSystemTitle;
    private JTextPane pnlSOFDesc;
    private JPanel pnlSelectSystem;
    private JPanel pnlSelectSystem2;
    private JPanel pnlSystemDetails;
    private JScrollPane scrollSOFDesc;
    private JScrollPane scrollSystemDesc;
    private JScrollPane scrollSystemDesc2;
    /**
     * Editable only for a custom system. Every text change, typed or set in code, reaches
     * txtSOFStateChanged through the document listener added in the constructor.
     */
    private JTextField txtSOF;
    /**
     * Every text change reaches txtSysInfoFileStateChanged, which rebuilds the project's system
     * info from this text.
     */
    private JTextField txtSysInfoFile;
    private JTextArea txtSystemDesc;
    private JTextArea txtSystemDesc2;
    
	///////////////////////////////////////////

	public SystemCard() {
		// Must come first: it creates the text fields that the document listeners below attach to.
		// Attaching them earlier would dereference null fields.
		initComponents();
		
		fileChooser = new JFileChooser();
		// With the accept-all filter kept, a file whose extension does not match can still be
		// chosen.
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setApproveButtonText("Select");
		
		sysDescriptionExtensionFilter = new FileExtensionFilter("System description file (*.sopcinfo)", "sopcinfo");
		sofExtensionFilter = new FileExtensionFilter("Quartus II programming file (*.sof)", "sof");
		jdiExtensionFilter = new FileExtensionFilter("Quartus II JTAG debugging information file (*.jdi)", "jdi");
		
		// setText replaces the text as a removal followed by an insertion, so one programmatic
		// change can run the handler twice. The handler rebuilds from the whole current text each
		// time, so repeated runs end in the same state.
		txtSysInfoFile.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) { txtSysInfoFileStateChanged(); }
			@Override
			public void removeUpdate(DocumentEvent e) { txtSysInfoFileStateChanged(); }
			@Override
			public void insertUpdate(DocumentEvent e) { txtSysInfoFileStateChanged(); }
		});

		// Same pattern for the SOF field: any change stores the new text in the project and
		// revalidates.
		txtSOF.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) { txtSOFStateChanged(); }
			@Override
			public void removeUpdate(DocumentEvent e) { txtSOFStateChanged(); }
			@Override
			public void insertUpdate(DocumentEvent e) { txtSOFStateChanged(); }
		});
		
	}
	
	///////////////////////////////////////////

	public void initCard() {
		// Reads the project's architecture through newProjectWizard, so the card must already be
		// attached to a wizard with a project. The action listener is added afterwards, so the
		// initial fill does not reach validateCard through it. The item listener from
		// initComponents is already attached and still reacts to the first items being added.
		populateSystemsList();
		// Action events fire on programmatic selection changes as well as user choices, so
		// validation reruns whenever the selected item changes.
		cmbSelectSystem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				validateCard();
			}
			
		});
		
		// Uses the wizard's shared renderer so String and SampleSystem entries both display in the
		// list.
		cmbSelectSystem.setRenderer(new NewProjectWizard.ComboBoxListRenderer());
		// Add an architecture change listener.
		newProjectWizard.getNewProject().addArchitectureChangeListener(this);
	}
	
	///////////////////////////////////////////

	public void txtSysInfoFileStateChanged() {
		assert newProjectWizard != null; // Should be non-null for events to be generated.
		assert newProjectWizard.getNewProject() != null; // Should be non-null for events to be generated.
		
		// A new SystemInfo is created on every edit of the path, from the current text and the
		// project's architecture. validateCard later treats a null result as an invalid
		// description file and an empty processor list as a separate error.
		newProjectWizard.getNewProject().setSystemInfo(SystemInfo.createNewSystemInfo(txtSysInfoFile.getText(), null, newProjectWizard.getNewProject().getArch()));

		// Must follow the setSystemInfo call, because validateCard reads the system info from the
		// project, not from the text field.
		validateCard();
	}
	
	///////////////////////////////////////////

	public void txtSOFStateChanged() {
		assert newProjectWizard != null;
		assert newProjectWizard.getNewProject() != null;

		// Stored as raw text, so an empty or nonexistent path is kept as typed. validateCard
		// decides whether it is acceptable.
		newProjectWizard.getNewProject().setSOFFilename(txtSOF.getText());
		validateCard();
	}

	///////////////////////////////////////////

	public void txtJDIStateChanged() {
		assert newProjectWizard != null;
		assert newProjectWizard.getNewProject() != null;
		// Nothing is stored in the project here; this handler only reruns validation.
		validateCard();		
	}
	
	///////////////////////////////////////////
	
	public void onArchitectureChange(Project proj) {
	
		// populateSystemsList only appends, so the combo must be emptied first, or the
		// placeholders and samples would appear twice. Emptying fires DESELECTED item events,
		// which the item handler ignores.
		cmbSelectSystem.removeAllItems();
		populateSystemsList();
	}

	///////////////////////////////////////////

	private void populateSystemsList() {
		// These two strings always fill indices 0 and 1, which is why the sample index counter
		// below starts at 2.
		cmbSelectSystem.addItem(STR_SELECT_SYSTEM);
		cmbSelectSystem.addItem(STR_CUSTOM_SYSTEM);
		
        // Tracks the combo index of the next sample added, so setSelectedIndex targets the item
        // just added. For example, if the second matching sample is the default, it sits at index
        // 3.
        int index = 2;
        Architecture checkArch = newProjectWizard.getNewProject().getArch();
        // Default system name from the global defaults, matched against each sample's displayName.
        String defaultSys = Globals.gDefaults.getSystemStr();
		if (newProjectWizard != null && newProjectWizard.getNewProject() != null && checkArch != null) {
		    String archStr = checkArch.toString();
    		List<SamplesStore.SampleSystem> sampleSystems = Globals.gSamplesStore.getSampleSystems();
    		for (SamplesStore.SampleSystem curSampleSystem : sampleSystems) {
    			// Architectures are compared as strings: the sample's parameter against the
    			// architecture's toString(). Non-matching samples are skipped and do not advance
    			// the index.
    			if (curSampleSystem.systemParameters.architecture.equals(archStr)) {
    	            cmbSelectSystem.addItem(curSampleSystem);
                    // Each match calls setSelectedIndex, so if several samples share the default
                    // name, the last one added stays selected. Selecting it fires the item
                    // handler, which fills the path fields from that sample.
                    if (curSampleSystem.displayName.equals(defaultSys)) {
                        cmbSelectSystem.setSelectedIndex(index);
                    }
                    index++;
    			}
            }
		}
	}

	///////////////////////////////////////////

	public void validateCard() {
		// TODO For now this is just a very simple
		// validation. Later this should be updated to
		// do more thorough validation of the SOPCInfo file.
		// For example, see if the SOPCInfo XML data even corresponds
		// to a known system.
		boolean isSelectionValid = true;
		boolean isGenericArmA9System = false;
		
		// The selected item may be a String or a SampleSystem. Only the placeholder string counts
		// as no selection; the custom-system string passes this check.
		Object selSystemObj = cmbSelectSystem.getSelectedItem();
		if (selSystemObj instanceof String && 
			selSystemObj.toString().equals(STR_SELECT_SYSTEM)) {
			// No system has been selected yet.
			newProjectWizard.addMessage("You must select a system to proceed.",
										NewProjectWizard.MessageType.ERROR,
										cmbSelectSystem,
										cardID);
			// Clears any earlier field errors while nothing is selected, so only the combo error
			// remains. The field checks below are skipped in this case and would not clear them.
			newProjectWizard.removeMessage(txtSysInfoFile);
			newProjectWizard.removeMessage(txtSOF);
			isSelectionValid = false;
		} else {
			// Any selection other than the placeholder removes the combo error posted by an
			// earlier run.
			newProjectWizard.removeMessage(cmbSelectSystem);
		}
		
		// Each flag starts true, so a check that is skipped counts as passed. No step below
		// changes the JDI flag.
		boolean isSystemInfoValid = true;
		boolean isSOFValid = true;
		boolean isJDIValid = true;
		
		if (isSelectionValid && !isGenericArmA9System) {
			// Read from the project, where the description-file listener stored it. For a sample
			// system this is the object built when the item handler set the sample's path into the
			// field.
			SystemInfo systemInfo = newProjectWizard.getNewProject().getSystemInfo();
			// A null system info means the path did not yield a usable system. The error is
			// attached to the description-file field.
			if (systemInfo == null) {
				isSystemInfoValid = false;
				newProjectWizard.addMessage("Invalid System Information file specified.",
											NewProjectWizard.MessageType.ERROR,
											txtSysInfoFile,
											cardID);                
			} else {
                // A non-empty processor list is accepted. An empty list is reported as an error on
                // the same field and fails the card.
                ArrayList<ProcessorComponent> systemCPUs = systemInfo.getProcessorComponents();
                if (!systemCPUs.isEmpty()) {
                    // Valid processor component found for the given architecture.
                    newProjectWizard.removeMessage(txtSysInfoFile);
                } else {
                	isSystemInfoValid = false;
                    newProjectWizard.addMessage("The specified System Information file does not contain any processors for the selected architecture.",
                            NewProjectWizard.MessageType.ERROR,
                            txtSysInfoFile,
                            cardID);                
                }
			}
			
			String sofFileName = txtSOF.getText();
			// Read-only fields, as for sample systems, skip this check. An editable field fails
			// when it is filled in but does not name an existing file; the SOF file is optional.
			if (txtSOF.isEditable() && sofFileName != null &&
			    sofFileName.trim().length() != 0 &&
			    !Util.isFile(sofFileName)) {
				newProjectWizard.addMessage("Invalid SOF file specified.",
											NewProjectWizard.MessageType.ERROR,
											txtSOF,
											cardID);
				isSOFValid = false;
			} else {
				// Clears a stale SOF error when the field is read-only, empty, or names an
				// existing file.
				newProjectWizard.removeMessage(txtSOF);
			}
			
		}
		
		// Finally, set the valid status of the card.
		cardIsValid = isSystemInfoValid && isSOFValid && isJDIValid && isSelectionValid;
		
        
		// Runs after cardIsValid and the messages are updated, so the wizard refreshes from the
		// new state on every validation.
		newProjectWizard.updateUI();
	}
	
	///////////////////////////////////////////

    public JComboBox getCmbSelectSystem() {
        // Gives other code the combo itself; selecting an item on it runs the same item and action
        // handlers as a user choice.
        return cmbSelectSystem;
    }

    ///////////////////////////////////////////

    public String getCustomSysString() {
        // Lets callers recognise the custom-system entry by comparing it with the combo's selected
        // item.
        return STR_CUSTOM_SYSTEM;
    }


    ///////////////////////////////////////////

    public void setTxtSOF(String newTxtSOF) {
        // setText fires the SOF document listener, so the project's SOF filename and the card's
        // validation follow this call.
        this.txtSOF.setText(newTxtSOF);
    }

    ///////////////////////////////////////////

    public void setTxtSysInfoFile(String newTxtSysInfoFile) {
        // setText fires the description-file listener, which rebuilds the project's system info
        // and revalidates.
        this.txtSysInfoFile.setText(newTxtSysInfoFile);
    }    
    
    ///////////////////////////////////////////
    // NetBeans-generated code below.
    ///////////////////////////////////////////
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        pnlSelectSystem2 = new javax.swing.JPanel();
        cmbSelectSystem2 = new javax.swing.JComboBox();
        btnSystemDocumentation2 = new javax.swing.JButton();
        scrollSystemDesc2 = new javax.swing.JScrollPane();
        txtSystemDesc2 = new javax.swing.JTextArea();
        lblSystemTitle = new javax.swing.JLabel();
        pnlSelectSystem = new javax.swing.JPanel();
        cmbSelectSystem = new javax.swing.JComboBox();
        btnSystemDocumentation = new javax.swing.JButton();
        scrollSystemDesc = new javax.swing.JScrollPane();
        txtSystemDesc = new javax.swing.JTextArea();
        pnlSystemDetails = new javax.swing.JPanel();
        lblSysInfoFile = new javax.swing.JLabel();
        btnSysInfoFileBrowse = new javax.swing.JButton();
        lblSOF = new javax.swing.JLabel();
        txtSOF = new javax.swing.JTextField();
        btnSOFBrowse = new javax.swing.JButton();
        txtSysInfoFile = new javax.swing.JTextField();
        scrollSOFDesc = new javax.swing.JScrollPane();
        pnlSOFDesc = new javax.swing.JTextPane();

        pnlSelectSystem2.setBorder(javax.swing.BorderFactory.createTitledBorder("Select a system"));
        cmbSelectSystem2.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbSelectSystem2ItemStateChanged(evt);
            }
        });

        btnSystemDocumentation2.setText("Documentation");
        btnSystemDocumentation2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSystemDocumentation2ActionPerformed(evt);
            }
        });

        txtSystemDesc2.setColumns(20);
        txtSystemDesc2.setEditable(false);
        txtSystemDesc2.setLineWrap(true);
        txtSystemDesc2.setRows(5);
        txtSystemDesc2.setWrapStyleWord(true);
        scrollSystemDesc2.setViewportView(txtSystemDesc2);

        javax.swing.GroupLayout pnlSelectSystem2Layout = new javax.swing.GroupLayout(pnlSelectSystem2);
        pnlSelectSystem2.setLayout(pnlSelectSystem2Layout);
        pnlSelectSystem2Layout.setHorizontalGroup(
            pnlSelectSystem2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSelectSystem2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSelectSystem2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollSystemDesc2, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                    .addGroup(pnlSelectSystem2Layout.createSequentialGroup()
                        .addComponent(cmbSelectSystem2, 0, 456, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSystemDocumentation2)))
                .addContainerGap())
        );
        pnlSelectSystem2Layout.setVerticalGroup(
            pnlSelectSystem2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectSystem2Layout.createSequentialGroup()
                .addGroup(pnlSelectSystem2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbSelectSystem2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSystemDocumentation2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollSystemDesc2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Labels are non-opaque by default in Swing, so setOpaque(true) further down is what makes
        // the white background visible.
        lblSystemTitle.setBackground(new java.awt.Color(255, 255, 255));
        // Style 1 is Font.BOLD; the title is drawn bold at size 18.
        lblSystemTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblSystemTitle.setText(" Specify a system");
        lblSystemTitle.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        lblSystemTitle.setOpaque(true);

        pnlSelectSystem.setBorder(javax.swing.BorderFactory.createTitledBorder("Select a system"));
        // Item listeners receive both DESELECTED and SELECTED events for one change. The handler
        // filters for SELECTED.
        cmbSelectSystem.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbSelectSystemItemStateChanged(evt);
            }
        });

        btnSystemDocumentation.setText("Documentation");
        btnSystemDocumentation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSystemDocumentationActionPerformed(evt);
            }
        });

        // The description area is read-only and wraps at word boundaries. Columns and rows only
        // set its preferred size inside the scroll pane.
        txtSystemDesc.setColumns(20);
        txtSystemDesc.setEditable(false);
        txtSystemDesc.setLineWrap(true);
        txtSystemDesc.setRows(5);
        txtSystemDesc.setWrapStyleWord(true);
        scrollSystemDesc.setViewportView(txtSystemDesc);

        javax.swing.GroupLayout pnlSelectSystemLayout = new javax.swing.GroupLayout(pnlSelectSystem);
        pnlSelectSystem.setLayout(pnlSelectSystemLayout);
        // The combo stretches with the width (minimum 0, preferred 456), the documentation button
        // keeps its natural size, and the description spans the full row.
        pnlSelectSystemLayout.setHorizontalGroup(
            pnlSelectSystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSelectSystemLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSelectSystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollSystemDesc, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                    .addGroup(pnlSelectSystemLayout.createSequentialGroup()
                        .addComponent(cmbSelectSystem, 0, 456, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSystemDocumentation)))
                .addContainerGap())
        );
        pnlSelectSystemLayout.setVerticalGroup(
            pnlSelectSystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectSystemLayout.createSequentialGroup()
                .addGroup(pnlSelectSystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbSelectSystem, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSystemDocumentation))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollSystemDesc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlSystemDetails.setBorder(javax.swing.BorderFactory.createTitledBorder("System details"));
        lblSysInfoFile.setText("System description file (SOPCInfo):");

        btnSysInfoFileBrowse.setText("Browse...");
        btnSysInfoFileBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSysInfoFileBrowseActionPerformed(evt);
            }
        });

        lblSOF.setText("FPGA programming (SOF) file:");

        btnSOFBrowse.setText("Browse...");
        btnSOFBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSOFBrowseActionPerformed(evt);
            }
        });

        scrollSOFDesc.setViewportBorder(BorderFactory.createEtchedBorder());

        // The SOF help pane is styled to read as static panel text: not editable, not focusable,
        // non-opaque, with the look-and-feel panel background.
        pnlSOFDesc.setEditable(false);
        pnlSOFDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        pnlSOFDesc.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlSOFDesc.setText("The SOF file represents the FPGA programming file for the hardware system. If it is specified here, then the Monitor Program can be used to download this programming file onto the board. Otherwise, the system will need to be downloaded using some other method (for example, by using Quartus II).");
        pnlSOFDesc.setFocusable(false);
        pnlSOFDesc.setOpaque(false);
        scrollSOFDesc.setViewportView(pnlSOFDesc);

        javax.swing.GroupLayout pnlSystemDetailsLayout = new javax.swing.GroupLayout(pnlSystemDetails);
        pnlSystemDetails.setLayout(pnlSystemDetailsLayout);
        // Each path field stretches from a preferred 482 pixels, with its browse button fixed to
        // the right. The labels stack above them at natural width.
        pnlSystemDetailsLayout.setHorizontalGroup(
            pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(txtSysInfoFile, javax.swing.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSysInfoFileBrowse))
                    .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(txtSOF, javax.swing.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSOFBrowse))
                    .addComponent(scrollSOFDesc, javax.swing.GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                    .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                        .addGroup(pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblSysInfoFile)
                            .addComponent(lblSOF))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Stacks label, field row, label, field row and help pane, with a stretchable bottom gap
        // of at least 109.
        pnlSystemDetailsLayout.setVerticalGroup(
            pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                .addComponent(lblSysInfoFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSysInfoFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSysInfoFileBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblSOF)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSOF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSOFBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollSOFDesc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(109, Short.MAX_VALUE))
        );

        // The title label spans the card at a fixed height of 33. The selection panel keeps its
        // preferred height, and the details panel takes the remaining vertical space.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlSelectSystem, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlSystemDetails, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblSystemTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSelectSystem, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSystemDetails, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // </editor-fold>
    }//GEN-END:initComponents

    private void cmbSelectSystemItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_cmbSelectSystemItemStateChanged
        // Reads the selection from the combo; after a SELECTED event this is the newly selected
        // item.
        Object newSystemSelection = cmbSelectSystem.getSelectedItem();
        if (newSystemSelection != null && evt.getStateChange() == ItemEvent.SELECTED &&
            newSystemSelection != selectedSystem) {
            // Make sure that the user wants to really change the system, since it will
            // wipe out any other settings that pertained to the selected program. If no
            // sample program is selected, don't bother asking.
            if (newProjectWizard != null && newProjectWizard.getNewProject().isSampleProgram()) {
                // Asks only when the project holds a sample program. The modal dialog blocks until
                // the user answers.
                int response = JOptionPane.showConfirmDialog(this,
                        "You currently have a sample program selected.\nChanging the system will clear all of your currently-selected program settings, including\nany source files and program options. Proceed?",
                        "New Project Wizard", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Only an explicit No reverts. Closing the dialog returns CLOSED_OPTION, so the
                // change goes ahead as if Yes had been chosen.
                if (response == JOptionPane.NO_OPTION) {
                    // Putting back the previous item keeps the combo consistent with
                    // selectedSystem and the project.
                    cmbSelectSystem.setSelectedItem(selectedSystem);
                    return;
                }
            
            }
            // Recorded before the fields are changed, so everything below works from the accepted
            // selection.
            selectedSystem = newSystemSelection;
            // Details are enabled by default; only the placeholder branch disables them again.
            NewProjectWizard.setContainerEnabledStatus(pnlSystemDetails, true);
            if (selectedSystem instanceof String) {
                String selSystemStr = (String)selectedSystem;
                if (selSystemStr.equals(STR_SELECT_SYSTEM)) {
                    // For the placeholder, both fields are cleared and locked. setText("") runs
                    // the document listeners, so the project's system info is rebuilt from an
                    // empty path and the SOF filename becomes empty.
                    NewProjectWizard.setContainerEnabledStatus(pnlSystemDetails, false);
                    txtSysInfoFile.setText("");
                    txtSysInfoFile.setEditable(false);
                    txtSOF.setText("");
                    txtSOF.setEditable(false);
                    btnSystemDocumentation.setEnabled(false);
        			txtSystemDesc.setText(STR_SELECT_SYSTEM_DESC);
                } else if (selSystemStr.equals(STR_CUSTOM_SYSTEM)) {
                    // Clearing the fields drops any paths left over from a previously chosen
                    // sample before the user types or browses new ones.
                    txtSysInfoFile.setText("");
                    txtSysInfoFile.setEditable(true);
                    btnSysInfoFileBrowse.setEnabled(true);
                    txtSOF.setText("");
                    txtSOF.setEditable(true);
                    btnSOFBrowse.setEnabled(true);
                    btnSystemDocumentation.setEnabled(false);
                    txtSystemDesc.setText(STR_CUSTOM_SYSTEM_DESC);
                }
                // Both string entries clear the project's sample system.
                newProjectWizard.getNewProject().setSampleSystem(null);
            } else if (selectedSystem instanceof SamplesStore.SampleSystem) {
                SamplesStore.SampleSystem selSampleSys = (SamplesStore.SampleSystem)selectedSystem;
                // The sample's paths go into the fields, and setText runs the document listeners
                // so the project follows these files. The fields are then made read-only, which
                // also makes validateCard skip the SOF existence check.
                txtSysInfoFile.setText(selSampleSys.sysFileName);
                txtSysInfoFile.setEditable(false);
                btnSysInfoFileBrowse.setEnabled(false);
                txtSOF.setText(selSampleSys.sofFileName);
                txtSOF.setEditable(false);
                btnSOFBrowse.setEnabled(false);
                txtSystemDesc.setText(selSampleSys.description);
                // The documentation button is enabled only when the sample names a documentation
                // file that exists.
                if (selSampleSys.docFileName != null && Util.isFile(selSampleSys.docFileName)) {
                    btnSystemDocumentation.setEnabled(true);
                } else {
                    btnSystemDocumentation.setEnabled(false);
                }
                // The combo's current item here is the same object as selectedSystem.
                newProjectWizard.getNewProject().setSampleSystem((SamplesStore.SampleSystem)cmbSelectSystem.getSelectedItem());
            }
            // The listeners have already validated as each field changed; this final call reflects
            // the combined state after the whole update.
            validateCard();
        }
    }//GEN-LAST:event_cmbSelectSystemItemStateChanged

    private void btnSystemDocumentationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSystemDocumentationActionPerformed
        // The button is enabled only in the sample-system branch, so a SampleSystem is selected
        // whenever it can be pressed.
        SamplesStore.SampleSystem sampleSys = (SamplesStore.SampleSystem)cmbSelectSystem.getSelectedItem();
        String docFileName = sampleSys.docFileName;
        try {
            // An IOException while opening the document is shown in a dialog together with the
            // file name.
            HostMachineInfo.openPDFDocument(docFileName);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error loading file '"+docFileName+"': "+e, "New Project Wizard", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnSystemDocumentationActionPerformed

    private void cmbSelectSystem2ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cmbSelectSystem2ItemStateChanged
    }//GEN-LAST:event_cmbSelectSystem2ItemStateChanged

    private void btnSystemDocumentation2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSystemDocumentation2ActionPerformed
    }//GEN-LAST:event_btnSystemDocumentation2ActionPerformed

    private void btnSOFBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSOFBrowseActionPerformed
        // resetChoosableFileFilters leaves only the accept-all filter, because it is enabled in
        // the constructor. The SOF filter is then added and made current.
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(sofExtensionFilter);
        fileChooser.setDialogTitle("Select Quartus II programming (SOF) file");
        fileChooser.setMultiSelectionEnabled(false);

        // Start in the directory of the current SOF file, else of the system description file.
        String selFileName = null;
        // && binds tighter than ||. The first clause assigns the SOF text and tests it; only if
        // that fails does the second assign the description-file text. selFileName therefore holds
        // whichever path named an existing file.
        if ((selFileName = txtSOF.getText()) != null && Util.isFile(selFileName) ||
            (selFileName = txtSysInfoFile.getText()) != null && Util.isFile(selFileName)) {
            // The start directory is the file's parent directory; for example,
            // "/boards/sys/top.sof" gives "/boards/sys".
            fileChooser.setCurrentDirectory(new File(selFileName).getAbsoluteFile().getParentFile());
        } else {
            // Neither path names an existing file, so browsing starts in the project directory.
            fileChooser.setCurrentDirectory(new File(newProjectWizard.getNewProject().getProjectDirectoryString()));
        }
        // Clears the file name left selected from the previous use of the shared chooser.
        fileChooser.setSelectedFile(new File(""));
        
        // Modal: blocks until the user approves, cancels, or the dialog fails.
        int result = fileChooser.showOpenDialog(this);
        
        switch (result) {
            case JFileChooser.CANCEL_OPTION:
                break;
            case JFileChooser.APPROVE_OPTION: {
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null) {
                        // getCanonicalPath resolves relative segments and can throw IOException,
                        // which the catch below reports. The result is then passed through
                        // Util.processFileChooserFilename with the chooser.
                        String temp = Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser);
                        // setText fires the SOF document listener, which stores the path in the
                        // project and revalidates.
                        txtSOF.setText(temp);
                        
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error retrieving file path. ("+e+")", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                    // Returning here skips the caret move below.
                    return;
                }
                // Placing the caret at the end keeps the file-name end of a long path in view.
                txtSOF.setCaretPosition(txtSOF.getText().length());
                break;
            }
            case JFileChooser.ERROR_OPTION:
                // An error result is ignored, like a cancel.
                break;
        }
    }//GEN-LAST:event_btnSOFBrowseActionPerformed

    private void btnSysInfoFileBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSysInfoFileBrowseActionPerformed
        // Same filter setup as the SOF handler, with the description-file filter made current.
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(sysDescriptionExtensionFilter);
        fileChooser.setDialogTitle("Select system description (SOPCInfo) file");
        fileChooser.setMultiSelectionEnabled(false);

        String currentSelSystemInfoFile = txtSysInfoFile.getText();
            if (currentSelSystemInfoFile != null && Util.isFile(currentSelSystemInfoFile)) {
                // Starts in the folder of the current description file, taken as the file's
                // parent directory. Otherwise the dialog starts in the project directory.
                fileChooser.setCurrentDirectory(new File(currentSelSystemInfoFile).getAbsoluteFile().getParentFile());
            } else {
                fileChooser.setCurrentDirectory(new File(newProjectWizard.getNewProject().getProjectDirectoryString()));
        }
        // Clears the file name left selected from the previous use of the shared chooser.
        fileChooser.setSelectedFile(new File(""));
        
        int result = fileChooser.showOpenDialog(this);
        
        switch (result) {
            case JFileChooser.CANCEL_OPTION:
                break;
            case JFileChooser.APPROVE_OPTION: {
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null) {
                        // Canonicalisation can throw, which the catch below reports in a dialog
                        // before returning.
                        String temp = Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser);
                        // setText fires the description-file listener, which rebuilds the
                        // project's system info and revalidates the card.
                        txtSysInfoFile.setText(temp);
                        
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error retrieving file path. ("+e+")", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Placing the caret at the end keeps the file-name end of a long path in view.
                txtSysInfoFile.setCaretPosition(txtSysInfoFile.getText().length());
                break;
            }
            case JFileChooser.ERROR_OPTION:
                break;
        }
    }//GEN-LAST:event_btnSysInfoFileBrowseActionPerformed

}
