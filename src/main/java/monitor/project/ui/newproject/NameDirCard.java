package monitor.project.ui.newproject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;

/**
 * Card from New Project Wizard used to define the project name and directory
 * where the configuration file and program files will be stored. Also the
 * processor architecture must be defined.
 *
 */
public class NameDirCard extends NewProjectWizardCard {

    private JButton btnProjectDirBrowse;
    private JComboBox cmbArchitecture;
    private JLabel lblArchitecture;
    private JLabel lblNameDirTitle;
    private JLabel lblProjectDir;
    private JLabel lblProjectName;
    private JTextField txtProjectDir;
    private JTextField txtProjectName;

    private JFileChooser dirChooser;

    /**
     * This placeholder string is the combo's first item. A String selection means no architecture
     * has been chosen yet.
     */
    private static final String STR_SELECT_ARCHITECTURE = "Select a processor architecture ...";

    /**
     * Constructor.
     */
    public NameDirCard() {
        super();
        initComponents();

        // The chooser only accepts directories and returns one at a time, which is what
        // btnProjectDirBrowseActionPerformed expects.
        dirChooser = new JFileChooser();
        dirChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        dirChooser.setAcceptAllFileFilterUsed(true);
        dirChooser.setDialogTitle("Select directory");
        dirChooser.setApproveButtonText("Select");
        dirChooser.setMultiSelectionEnabled(false);

        // change listener that verifies validity when anything is typed
        txtProjectDir.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtProjectDirStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtProjectDirStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtProjectDirStateChanged();
            }
        });
        // change listener that verifies validity when anything is typed
        txtProjectName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtProjectNameStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtProjectNameStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtProjectNameStateChanged();
            }
        });
    }

    /**
     * This method is called when the card has to be initialized, after the
     * initComponents method is called.
     */
    @Override
    public void initCard() {
        // because combo box is not a listener, we have manually to listen to 
        // changes such as type to re-validate the window
        cmbArchitecture.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                validateCard();
            }
        }
        );

        // assign a renderer to get some icon for the options
        cmbArchitecture.setRenderer(new NewProjectWizard.ComboBoxListRenderer());

        // Both listeners are attached before the items are added, so the automatic selection of
        // the placeholder runs validateCard. The card therefore starts with an architecture error
        // until a real one is picked.
        cmbArchitecture.addItem(STR_SELECT_ARCHITECTURE);
        cmbArchitecture.addItem(ArmA9.INSTANCE);
        cmbArchitecture.addItem(NiosII.INSTANCE);
    }

    /**
     * Callback to be notified when the project directory text field state
     * changes.
     */
    public void txtProjectDirStateChanged() {
        // The project stores '/' separators, e.g. "C:\work\demo" becomes "C:/work/demo".
        newProjectWizard.getNewProject().setProjectDirectoryString(txtProjectDir.getText().replace(File.separatorChar, '/'));
        validateCard();
    }

    /**
     * Callback to be notified when the project name text field state changes.
     */
    public void txtProjectNameStateChanged() {
        newProjectWizard.getNewProject().setProjectName(txtProjectName.getText());
        validateCard();
    }

    /**
     * Verifies the validity of this card.
     */
    @Override
    public void validateCard() {
        // For example, "/home/u/new_dir/sub" with only "/home/u" existing gives validDirStr
        // "/home/u" and newProjDir "new_dir/sub". Only that new part is name-checked.
        String projectDir = txtProjectDir.getText();
        File projDir = new File(projectDir).getAbsoluteFile();
        File validDir = projDir;
        String validDirStr = null;
        String newProjDir = null;
        boolean isDirNameValid = !projectDir.isEmpty();

        // 1. navigate towards the file tree root until the first valid directory
        while ((validDir != null) && (!validDir.exists())) {
            // 2. 1 level up until arriving to a reached or root directory
            validDir = validDir.getParentFile();
        }

        // If no ancestor exists, as with a missing drive, validDir ends null and the name check
        // is skipped.
        if (validDir != null) {
            // 3. Construct portions of the path for displaying to user
            validDirStr = validDir.getAbsolutePath().replace(File.separatorChar, '/');
            // Slicing by validDirStr's length is correct because the separator replacement swaps
            // one char for one char, so both absolute paths keep equal lengths.
            newProjDir = projDir.getAbsolutePath().substring(validDirStr.length()).replace(File.separatorChar, '/');

            // 4. take off the first / for the new directory
            if (newProjDir.startsWith("/")) {
                newProjDir = newProjDir.substring(1);
            }
        }

        // 5. check if valid names such as alphanumeric and underscores
        if ((newProjDir == null) || (newProjDir.isEmpty())) {
        } else {
            String[] dirNames = newProjDir.split("/");

            for (String dirName : dirNames) {
                if (dirNames.length > 0) {
                    // The '*' lets an empty segment pass, such as the one between "a//b".
                    isDirNameValid = dirName.matches("^[a-zA-Z0-9_]*$");
                }

                // 5.1 if one directory is not valid, then none of them are
                if (!isDirNameValid) {
                    break;
                }
            }
        }
        isDirNameValid = isDirNameValid && ((validDir == null) || validDir.isDirectory());

        // The directory only has to exist to clear the message. A missing directory with valid
        // names gets an INFO message, and the card can still become valid, since cardIsValid uses
        // isDirNameValid.
        boolean isDirValid = Util.isDirectory(projectDir) && isDirNameValid;
        if (isDirValid) {
            newProjectWizard.removeMessage(txtProjectDir);
        } else {
            if (isDirNameValid) {
                // if the directory has a proper name pattern, but simply does 
                // not exist yet, inform the user about the directory to be created

                newProjectWizard.addMessage("Project directory does not exist. The new project directory, \""
                        + newProjDir + "\", will be created in \"" + validDirStr + "\"",
                        NewProjectWizard.MessageType.INFO, txtProjectDir, cardID);
            } else {
                // then it is a combination between not existing plus having 
                // incorrect pattern, so inform
                newProjectWizard.addMessage("Invalid project directory. Directory names must contain only alphanumeric characters and/or underscores.",
                        NewProjectWizard.MessageType.ERROR, txtProjectDir, cardID);
            }
        }

        String projectName = txtProjectName.getText();
        // The length test is needed because the '*' pattern alone would accept an empty name.
        boolean isNameValid = (projectName.length() > 0) && (projectName.matches("^[a-zA-Z0-9_]*$"));
        if (isNameValid) {
            newProjectWizard.removeMessage(txtProjectName);
        } else {
            newProjectWizard.addMessage("Invalid project name. Must contain only alphanumeric characters and/or underscores.",
                    NewProjectWizard.MessageType.ERROR, txtProjectName, cardID);
        }

        // Any non-String selection is an Architecture and counts as valid.
        boolean isArchitectureValid = true;
        Object selArchitecture = cmbArchitecture.getSelectedItem();
        if (selArchitecture instanceof java.lang.String) {
            if (selArchitecture.toString().equals(STR_SELECT_ARCHITECTURE)) {
                isArchitectureValid = false;
                newProjectWizard.addMessage("A processor architexture must be selected for continuing.",
                        NewProjectWizard.MessageType.ERROR, cmbArchitecture, cardID);
            } else {
                newProjectWizard.removeMessage(cmbArchitecture);
            }
        } else {
            newProjectWizard.removeMessage(cmbArchitecture);
        }

        // dynamically save valid state so that when the "next" is pressed, 
        // everything will be ready
        cardIsValid = isNameValid && isDirNameValid && isArchitectureValid;

        if (newProjectWizard != null) {
            newProjectWizard.updateUI();
        }
    }

    /**
     * Verifies validity of the 'Project Name' and 'Project Directory' fields.
     * @return True if the project may be created with these fields, else false
     */
    @Override
    public boolean finalCheck() {

        // Check to see if the configuration file already exists, and if it does,
        // alert the user
        FileExtensionFilter[] filters = Project.getConfigFileExtFilters();

        // Checks "<dir>/<name>.<ext>" for every extension of every config filter and stops at the
        // first file that exists.
        for (int filterIndex = 0; filterIndex < filters.length; filterIndex++) {

            FileExtensionFilter curFilter = filters[filterIndex];

            String[] fileExtensions = curFilter.getFileExtensions();
            for (int extensionIndex = 0; extensionIndex < fileExtensions.length;
                    extensionIndex++) {

                if (Util.isFile(new File(txtProjectDir.getText() + "/" + txtProjectName.getText() + "." + fileExtensions[extensionIndex]))) {
                    // Only new projects are prompted. When editing an existing project, finding
                    // its own config file is expected and passes.
                    if (newProjectWizard.getIsNewProject()) {
                        // Warn the user that a project already exists with this name
                        // and for this directory. The user can choose to overwrite
                        // this project or try to change the name and/or project directory
                        int response = JOptionPane.showConfirmDialog(this,
                                "The selected project already exists. Do you want to overwrite this project?",
                                "New Project Wizard",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        // Yes accepts overwriting. No keeps the user on this card to change the
                        // name or directory.
                        if (response == JOptionPane.YES_OPTION) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    //
    //
    //
    // Java GUI components
    //
    //
    //
    private void initComponents() {

        lblNameDirTitle = new javax.swing.JLabel();
        lblProjectName = new javax.swing.JLabel();
        txtProjectName = new javax.swing.JTextField();
        lblProjectDir = new javax.swing.JLabel();
        txtProjectDir = new javax.swing.JTextField();
        btnProjectDirBrowse = new javax.swing.JButton();
        lblArchitecture = new javax.swing.JLabel();
        cmbArchitecture = new javax.swing.JComboBox<>();

        lblNameDirTitle.setBackground(new java.awt.Color(255, 255, 255));
        lblNameDirTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblNameDirTitle.setText(" Specify a project name and directory");
        lblNameDirTitle.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        lblNameDirTitle.setOpaque(true);

        lblProjectName.setText("Project name:");

        lblProjectDir.setText("Project directory:");

        btnProjectDirBrowse.setText("Browse...");
        btnProjectDirBrowse.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnProjectDirBrowseActionPerformed(evt);
            }
        });

        lblArchitecture.setText("Architecture:");

        cmbArchitecture.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbArchitectureItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(lblNameDirTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 624, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(txtProjectDir)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnProjectDirBrowse))
                        .addComponent(txtProjectName)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblProjectDir)
                                        .addComponent(lblProjectName))
                                .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(lblArchitecture)
                                .addGap(18, 18, 18)
                                .addComponent(cmbArchitecture, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addComponent(lblNameDirTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblProjectDir)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(txtProjectDir, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnProjectDirBrowse))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblProjectName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtProjectName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(26, 26, 26)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblArchitecture)
                                .addComponent(cmbArchitecture, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 312, Short.MAX_VALUE))
        );
    }

    /**
     * The chooser opens at the typed directory if it exists, otherwise at the last persisted one,
     * otherwise at its own default.
     */
    private void btnProjectDirBrowseActionPerformed(java.awt.event.ActionEvent evt) {
        // retrieve the last dir used by the file chooser
        String curDir = txtProjectDir.getText();
        String lastDirUsed = Globals.gPersistentData.get("file-chooser-directory");

        if ((curDir != null) && (Util.isDirectory(curDir))) {
            dirChooser.setCurrentDirectory(new File(curDir));
        } else if (lastDirUsed != null) {
            dirChooser.setCurrentDirectory(new File(lastDirUsed));
        }

        switch (dirChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                try {
                    File selectedDir = dirChooser.getSelectedFile();
                    if (selectedDir != null) {
                        // setText fires the document listener, which stores the path in the
                        // project and revalidates.
                        txtProjectDir.setText(selectedDir.getCanonicalPath());
                        // This is persisted so the next browse, here or elsewhere, starts from
                        // this directory.
                        Globals.gPersistentData.set("file-chooser-directory",
                                selectedDir.getCanonicalPath());
                    }
                } catch (Exception e) {
                    // getCanonicalPath can throw an IOException. The error is reported and the
                    // caret step is skipped.
                    JOptionPane.showMessageDialog(this, "Error retrieving directory path. (" + e + ")",
                            "New Project Wizard",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Moves the caret to the end so the tail of a long path stays visible.
                txtProjectDir.setCaretPosition(txtProjectDir.getText().length());
                break;

            default:
                // Nothing to be done
                break;
        }
    }

    private void cmbArchitectureItemStateChanged(java.awt.event.ItemEvent evt) {
        // The placeholder is not an Architecture, so selecting it leaves the project's previous
        // architecture in place.
        if (cmbArchitecture.getSelectedItem() instanceof Architecture) {
            newProjectWizard.getNewProject().setArch((Architecture) cmbArchitecture.getSelectedItem());
        }

        // validate to remove the combo box error
        // Because combo box is not a listener, we have manually to listen to 
        // changes such as type to re-validate the window.
        // In this case, the combo box state change event is used to validate.
        validateCard();
    }

    /**
     * Sets the text of the field for the project directory.
     *
     * @param newTxtProjectDir The new name for the field
     */
    public void setTxtProjectDir(String newTxtProjectDir) {
        txtProjectDir.setText(newTxtProjectDir);
    }

    /**
     * Sets the text of the field for the project name.
     *
     * @param newTxtProjectName The new name for the field
     */
    public void setTxtProjectName(String newTxtProjectName) {
        txtProjectName.setText(newTxtProjectName);
    }

    /**
     * Returns a reference to the combo box used for the processor architecture
     * selection.
     *
     * @return Reference to the combo box used for the processor architecture
     * selection
     */
    public JComboBox getCmbArchitecture() {
        return cmbArchitecture;
    }

    /**
     * This method changes if the fields are enabled or not. It is useful when
     * the interface is used to configure an already created project.
     *
     * @param isEnabled True if the fields should be enabled, and false if not.
     */
    public void setFieldsEnabled(boolean isEnabled) {
        txtProjectDir.setEnabled(isEnabled);
        txtProjectName.setEnabled(isEnabled);
        cmbArchitecture.setEnabled(isEnabled);
        btnProjectDirBrowse.setEnabled(isEnabled);
    }

}
