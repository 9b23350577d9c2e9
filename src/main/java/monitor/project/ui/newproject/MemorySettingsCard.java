package monitor.project.ui.newproject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.changelisteners.ProcessorChangeListener;
import monitor.project.changelisteners.SampleProgramChangeListener;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithOptions;
import monitor.project.ui.linkerinfo.LinkerSectionChangeListener;
import monitor.project.ui.linkerinfo.LinkerSectionsView;

/**
 * Card to select memory options for the program being set up. The memory
 * settings for a program include the linker sections used for linking the
 * program.
 */
public class MemorySettingsCard extends NewProjectWizardCard
        implements ProcessorChangeListener, SampleProgramChangeListener,
        LinkerSectionChangeListener {

    // Options
    /**
     * Standard "Basic" memory linker section layout
     */
    public static final String LINKER_SECTIONS_MODE_BASIC = "Basic";
    /**
     * "Exceptions" memory linker section layout
     */
    public static final String LINKER_SECTIONS_MODE_IRQ = "Exceptions";
    /**
     * Custom memory linker section layout
     */
    public static final String LINKER_SECTIONS_MODE_CUSTOM = "Custom";
    private JComboBox cmbLinkerSectionsMode;
    private JLabel lblLinkerSectionsMode;
    private JLabel lblSystemParametersTitle3;
    private LinkerSectionsView linkerSectionsView;
    private JPanel pnlMemoryOptions;
    private JTextPane pnlMemoryOptionsDesc;
    private JScrollPane scrollMemoryOptionsDesc;

    /**
     * Constructor.
     */
    public MemorySettingsCard() {
        super();
        initComponents();

        // Only the "Basic" and "Exceptions" presets are offered for selection.

        cmbLinkerSectionsMode.addItem(LINKER_SECTIONS_MODE_BASIC);
        // Adding the first item to the empty combo selects it and fires the item listener while
        // newProjectWizard is still null. "Custom" is never an item; custom layouts arrive only
        // through a sample program.
        cmbLinkerSectionsMode.addItem(LINKER_SECTIONS_MODE_IRQ);
    }

    /**
     * Initializes the card.
     */
    @Override
    public void initCard() {
        // The linkerSectionsView must be updated when the processor changes 
        // or when another sample project is selected
        newProjectWizard.getNewProject().addProcessorChangeListener(this);
        // Registration happens here rather than in the constructor because newProjectWizard is
        // only set by NewProjectWizardCard.initCard(wizard, id) just before this runs.
        newProjectWizard.getNewProject().addSampleProgramChangeListener(this);

        // LinkerSectionsView is a component to manage the linker sections data 
        // modified on this wizard card
        linkerSectionsView.setAssociatedProject(newProjectWizard.getNewProject());

        // Register to be notified about changes on the linker sections done
        // by the linkerSectionsView object, so the card can be re-validated.
        linkerSectionsView.addLinkerSectionChangeListener(this);
    }

    /**
     * Verifies if this card is correctly filled.
     */
    @Override
    public void validateCard() {
        // Starts valid, so each early return below leaves the card valid.
        cardIsValid = true;

        // Without a project there is nothing to check.
        if (newProjectWizard.getNewProject() == null) {
            return;
        }

        Program progType = newProjectWizard.getNewProject().getProgram();

        // A null program is not rejected. It falls through with an empty section list and passes.
        if (progType != null) {
            if (progType.areMemorySettingsRequired() == false) {
                newProjectWizard.removeMessage(linkerSectionsView);
                newProjectWizard.updateUI();
                return;
            }
        }

        // Both flags are ANDed over every section, so a single bad section turns its flag false
        // for the whole card.
        boolean namesAreValid = true;
        boolean addressRangesAreValid = true;

        // start with an empty list, so nothing is validated unless the program
        // provides linker sections
        List<LinkerSection> linkerSections = new ArrayList<>();

        // only a ProgramWithOptions carries linker sections
        if (progType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) progType;
            // This iterates the program's own section list as the view edits it.
            linkerSections = program.linkerSections;
        }

        // perform validation on each individual linker section
        for (LinkerSection linkerSection : linkerSections) {
            namesAreValid &= linkerSection.hasValidName();
            addressRangesAreValid &= linkerSection.hasValidAddressRange();
        }

        // handle GUI components for the validation messages
        if ((namesAreValid & addressRangesAreValid) == false) {
            // Both sentences are appended when both checks fail, so the user sees every problem in
            // one message.
            cardIsValid = false;
            String msg = "";

            if (!namesAreValid) {
                msg += "Different sections cannot have the same name. ";
            }

            if (!addressRangesAreValid) {
                msg += "Section's address ranges cannot overlap.";
            }

            newProjectWizard.addMessage(msg, NewProjectWizard.MessageType.ERROR, linkerSectionsView, cardID);
        } else {
            // The message is keyed by linkerSectionsView, so removing it under the same key clears
            // an earlier error once the sections are fixed.
            newProjectWizard.removeMessage(linkerSectionsView);
        }

        newProjectWizard.updateUI();
    }

    //
    //
    // Linker Section management
    //
    //

    /**
     * This method is called when the processor architecture of the new project
     * is changed.
     *
     * @param proj The project whose processor changed
     */
    @Override
    public void onProcessorChange(Project proj) {
        // if processor changed, we must reevaluate if the memory settings are
        // valid, or if we must display some red warning
        validateCard();
    }

    /**
     * Method invoked when the linker sections have changed.
     */
    @Override
    public void onLinkerSectionChange() {
        // if memory settings changed, we must validate this card, as it could 
        // contain issues such as the names of two linker sections being the 
        // same or their address ranges overlapping.
        validateCard();
    }

    /**
     * This method is called when the sample program is changed
     *
     * @param proj The project for which the sample program has changed
     */
    @Override
    public void onSampleProgramChange(Project proj) {
        // reset all memory settings
        resetMemorySettings();

        // A project that is not a sample keeps whatever the card already shows.
        if (proj.isSampleProgram() == false) {
            return;
        }

        proj.getSampleSystem();

        SamplesStore.SampleProgram sampleProg = proj.getSampleProgram();
        SamplesStore.SampleProgramSystemParameters sampleSysParams = sampleProg.systemParameters;

        // we must set the corresponding memory section mode
        String linkerSectionPreset = sampleProg.linker_section_preset;
        // "Custom" is not a combo item, so a custom preset copies the sample's sections into the
        // program instead of selecting an entry.
        if (linkerSectionPreset.equals(LINKER_SECTIONS_MODE_CUSTOM)) {
            ProgramWithOptions program;

            Program progType = newProjectWizard.getNewProject().getProgram();
            if (progType != null) {
                if (progType.areMemorySettingsRequired() == true) {
                    if (progType instanceof ProgramWithOptions) {
                        program = (ProgramWithOptions) progType;
                        // This assumes a custom-preset sample's program is a ProgramWithOptions;
                        // any other type throws ClassCastException. Each section is copied, so
                        // edits in the view do not reach the stored sample.
                        program.linkerSections = new ArrayList<LinkerSection>();
                        for (LinkerSection linkerSection : ((ProgramWithOptions) sampleProg.program).linkerSections) {
                            program.linkerSections.add(linkerSection.getCopyOf());
                        }
                        linkerSectionsView.updateView(program);
                    }
                }
            }
        } else {
            // Selecting fires the item listener, which switches the view to the preset. The combo
            // is not editable, so a name that is not an item leaves the selection unchanged, and
            // reselecting the current item fires nothing, so the preset is applied directly then.
            if (linkerSectionPreset.equals(cmbLinkerSectionsMode.getSelectedItem())) {
                linkerSectionsView.setLinkerSectionsMode(linkerSectionPreset);
                linkerSectionsView.onProgramTypeChange(newProjectWizard.getNewProject());
            } else {
                cmbLinkerSectionsMode.setSelectedItem(linkerSectionPreset);
            }
        }
    }

    private void resetMemorySettings() {

    }

    /**
     * Creates every Swing field, so it must run before the constructor adds combo items.
     */
    private void initComponents() {

        lblSystemParametersTitle3 = new javax.swing.JLabel();
        pnlMemoryOptions = new javax.swing.JPanel();
        scrollMemoryOptionsDesc = new javax.swing.JScrollPane();
        pnlMemoryOptionsDesc = new javax.swing.JTextPane();

        lblLinkerSectionsMode = new javax.swing.JLabel();
        cmbLinkerSectionsMode = new javax.swing.JComboBox();

        linkerSectionsView = new monitor.project.ui.linkerinfo.LinkerSectionsView();

        lblSystemParametersTitle3.setBackground(new java.awt.Color(255, 255, 255));
        lblSystemParametersTitle3.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblSystemParametersTitle3.setText(" Specify program memory settings");
        lblSystemParametersTitle3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        lblSystemParametersTitle3.setOpaque(true);

        pnlMemoryOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Memory options"));

        scrollMemoryOptionsDesc.setViewportBorder(javax.swing.BorderFactory.createEtchedBorder());

        pnlMemoryOptionsDesc.setEditable(false);
        pnlMemoryOptionsDesc.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        pnlMemoryOptionsDesc.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlMemoryOptionsDesc.setText("Here you can specify section names and their start and end addresses. These sections will be used by the linker to place code and data at the specified addresses. To ensure correct use of the section names by the linker, the names must match those identified by the assembler directives, such as .text.");
        pnlMemoryOptionsDesc.setFocusable(false);
        pnlMemoryOptionsDesc.setOpaque(false);
        scrollMemoryOptionsDesc.setViewportView(pnlMemoryOptionsDesc);

        lblLinkerSectionsMode.setText("Linker Section Presets:");

        cmbLinkerSectionsMode.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbLinkerSectionsModeItemStateChanged(evt);
            }
        });

        // The description, the preset row and the sections view are stacked. The view gets a fixed
        // height of 282.
        javax.swing.GroupLayout pnlMemoryOptionsLayout = new javax.swing.GroupLayout(pnlMemoryOptions);
        pnlMemoryOptions.setLayout(pnlMemoryOptionsLayout);
        pnlMemoryOptionsLayout.setHorizontalGroup(
                pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(linkerSectionsView, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                        .addComponent(scrollMemoryOptionsDesc, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlMemoryOptionsLayout.createSequentialGroup()
                                .addComponent(lblLinkerSectionsMode)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cmbLinkerSectionsMode, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        pnlMemoryOptionsLayout.setVerticalGroup(
                pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                        .addComponent(scrollMemoryOptionsDesc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(cmbLinkerSectionsMode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblLinkerSectionsMode))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(linkerSectionsView, javax.swing.GroupLayout.PREFERRED_SIZE, 282, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(lblSystemParametersTitle3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(pnlMemoryOptions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addComponent(lblSystemParametersTitle3, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(pnlMemoryOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * A selection change also fires DESELECTED for the old item; acting only on SELECTED does the
     * work once.
     */
    private void cmbLinkerSectionsModeItemStateChanged(java.awt.event.ItemEvent evt) {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {

            // by calling setLinkerSectionsMode we update the view to the
            // corresponding linker mode
            linkerSectionsView.setLinkerSectionsMode(
                    (String) cmbLinkerSectionsMode.getSelectedItem());

            // This guard is needed because the constructor's first addItem triggers this handler
            // before initCard sets the wizard.
            if (newProjectWizard != null) {
                if (newProjectWizard.getNewProject() != null) {
                    linkerSectionsView.onProgramTypeChange(
                            newProjectWizard.getNewProject());
                }
            }
        }
    }

    /**
     * Returns the view with the linker sections
     *
     * @return The view displaying the linker sections
     */
    public LinkerSectionsView getLinkerSectionsView() {
        return linkerSectionsView;
    }

    /**
     * Returns the combo box for the memory mode.
     *
     * @return The combo box for the memory mode
     */
    public JComboBox getCmbLinkerSectionsMode() {
        return cmbLinkerSectionsMode;
    }

}
