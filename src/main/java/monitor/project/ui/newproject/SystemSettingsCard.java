/*
 * Wizard card that lets the user choose the host cable, processor, terminal device and ARM reset
 * behaviour for a new project, and writes each choice into the wizard's project as the controls
 * change. The cable list is queried on a daemon thread when the card is built and again on
 * Refresh. That thread posts its UI work to the Swing event thread, and the
 * cableEnumerationInProgress flag stops cable-name writes until the final list is in place. Once
 * initCard registers the card, a system change refills the processor list, and picking a processor
 * refills the terminal list, whose selection sets the project's terminal connection.
 */
package monitor.project.ui.newproject;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.armA9.ArmA9;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.changelisteners.SampleProgramChangeListener;
import monitor.project.changelisteners.SystemChangeListener;
import monitor.systeminfo.NullTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;

/**
 * Acts both as a wizard card and as a listener for system and sample-program changes, but receives
 * change events only after initCard has registered it.
 */
public class SystemSettingsCard extends NewProjectWizardCard implements SystemChangeListener, SampleProgramChangeListener {

    //true while the list of cables is being queried
    private boolean cableEnumerationInProgress;

    //stores the name of the cable the project should be using
    private String selectedCable;

    /**
     * Loads this class and all the relevant data.
     */
    public SystemSettingsCard() {
        // Components must exist before the thread starts, because the thread's posted tasks fill
        // cmbHostConnection and change this card's cursor.
        initComponents();
        startCableEnumerationThread();
    }

    /**
     * Starts monitoring for changes in the project.
     */
    public void initCard() {
        // Needs the wizard's project to be available; before these calls neither onSystemChange
        // nor onSampleProgramChange is invoked for this card.
        newProjectWizard.getNewProject().addSystemChangeListener(this);
        newProjectWizard.getNewProject().addSampleProgramChangeListener(this);
    }

    /**
     * Nothing to validate here.
     */
    public void validateCard() {
        // Every handler ends by calling this, and the card counts as valid whatever is selected,
        // even a null cable or processor.
        cardIsValid = true;
    }

    /**
     * Reloads the list of processors from the system info of the project.
     *
     * @param proj the project whose system changed
     */
    public void onSystemChange(Project proj) {
        SystemInfo sysinfo = proj.getSystemInfo();

        // Without system info the processor list keeps its current entries.
        if (sysinfo == null) {
            return;
        }

        List<ProcessorComponent> processorComponents = sysinfo.getProcessorComponents();
        // Swing's default combo model selects the first item added to an empty list, so refilling
        // fires cmbProcessorItemStateChanged, which loads terminals and sets the CPU for that
        // first processor.
        cmbProcessor.removeAllItems();
        for (ProcessorComponent component : processorComponents) {
            cmbProcessor.addItem(component);
        }

        // Only for ArmA9 is the checkbox enabled, unchecked and matched by setting reset to true;
        // for other architectures the checkbox keeps its state and the project's reset setting is
        // left untouched.
        if (newProjectWizard.getNewProject().getArch() instanceof ArmA9) {
            dontResetProcessor.setEnabled(true);
            dontResetProcessor.setState(false);
            newProjectWizard.getNewProject().setResetProcessorDuringLoad(true);
        }
    }

    /**
     * Called when the selected sampleProgram is changed. Adjusts the system
     * values to fit the program.
     */
    public void onSampleProgramChange(Project proj) {
        // Projects not built from a sample program keep the user's current selections.
        if (!proj.isSampleProgram()) {
            return;
        }
        proj.getSampleSystem();
        SamplesStore.SampleProgram sampleProg = proj.getSampleProgram();
        SamplesStore.SampleProgramSystemParameters sampleSysParams = sampleProg.systemParameters;

        cmbProcessor.setSelectedItem(sampleProg.systemParameters.processorComponent);

        //----- select the processor component
        ProcessorComponent selProcessor = sampleProg.systemParameters.processorComponent;
        // With no processor given by the sample, the first listed processor is used instead.
        if (selProcessor == null) {
            selProcessor = (ProcessorComponent) cmbProcessor.getItemAt(0);
        }

        // This must come before the terminal step, because a changed selection fires the processor
        // listener, which reloads cmbTerminal; if the same processor is already selected no event
        // fires and the terminal list stays as it is.
        cmbProcessor.setSelectedItem(selProcessor);

        //----- select the terminal
        String terminalDeviceStr = sampleSysParams.terminalDeviceName;
        // Here index 0 is chosen, unlike extractAndLoadTerminalDevices, which prefers index 1 when
        // two or more terminals exist.
        if (terminalDeviceStr == null) {
            //no terminal selected, select the first item
            if (cmbTerminal.getItemCount() > 0) {
                cmbTerminal.setSelectedIndex(0);
            }
        } else {
            //----- select the specified terminal
            //if no such terminal exists, select the first terminal
            SystemComponentInterfaceConnection selTerminal = (SystemComponentInterfaceConnection) searchComboBoxForString(cmbTerminal, terminalDeviceStr);
            // An unknown terminal name falls back to the first entry in the list.
            if (selTerminal == null) {
                selTerminal = (SystemComponentInterfaceConnection) cmbTerminal.getItemAt(0);
            }
            cmbTerminal.setSelectedItem(selTerminal);

        }
    }

    /**
     * Searches the combo box for a matching string. Returns the matching object
     * if found or null if not found.
     */
    private Object searchComboBoxForString(JComboBox comboBox, String searchString) {

        // Linear scan in list order, so with duplicate strings the first matching item is
        // returned.
        for (int comboBoxIndex = 0; comboBoxIndex < comboBox.getItemCount(); comboBoxIndex++) {
            Object item = comboBox.getItemAt(comboBoxIndex);
            String itemStr = item.toString();

            // Items whose toString returns null are skipped rather than compared.
            if (itemStr == null) {
                continue;
            }

            if (itemStr.equals(searchString)) {
                return item;
            }

        }
        return null;
    }

    /**
     * Extracts and loads the list of terminal devices to the proper combo box.
     *
     * @param processor the processor to extract the list of terminals from.
     * @return true on success
     */
    private boolean extractAndLoadTerminalDevices(ProcessorComponent processor) {
        // The system info is used only as a guard; the terminal connections themselves come from
        // the processor.
        SystemInfo sysinfo = newProjectWizard.getNewProject().getSystemInfo();

        // Returns false and leaves the terminal list unchanged when either value is missing.
        if (processor == null || sysinfo == null) {
            return false;
        }

        ArrayList<SystemComponentInterfaceConnection> terminalConnections = processor.getTerminalConnections();
        // Clearing and refilling the list fires terminal item events, so the project's terminal
        // connection follows each change.
        cmbTerminal.removeAllItems();
        for (SystemComponentInterfaceConnection connection : terminalConnections) {
            cmbTerminal.addItem(connection);
        }

        // Default choice: with three connections the second one (index 1) is selected, with one
        // connection index 0, and with none nothing is selected.
        if (cmbTerminal.getItemCount() > 1) {
            cmbTerminal.setSelectedIndex(1);
        } else if (cmbTerminal.getItemCount() > 0) {
            cmbTerminal.setSelectedIndex(0);
        }

        // Also returns true when the processor has no terminal connections.
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    /// Starts the cable enumeration in its own thread
    //////////////////////////////////////////////////////////////////////////
    private void startCableEnumerationThread() {
        // The flag is set on the calling thread before the worker starts, so Refresh clicks and
        // cable-name writes are blocked from this moment on.
        cableEnumerationInProgress = true;
        Thread thread = new Thread(new CableEnumerationThread(SystemSettingsCard.this));
        // A daemon thread does not keep the JVM running if the application exits while the query
        // is still in progress.
        thread.setDaemon(
            true);
        thread.start();
    }

    /**
     * Runs off the event thread and posts three UI tasks through invokeLater, which Swing runs in
     * the order they were posted; comp is the card whose cursor is changed.
     */
    private class CableEnumerationThread implements Runnable {

        private Component comp;

        public void run() {

            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // Item events fired here arrive while the flag is still true, so the
                        // placeholder text is never stored as the project's cable name.
                        cmbHostConnection.removeAllItems();
                        cmbHostConnection.addItem("Querying...");
                        cmbHostConnection.setEnabled(false);
                    }
                });

            // The cursor is read on the worker thread and saved so the last posted task can put it
            // back.
            final Cursor currentCursor = this.comp.getCursor();

            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    }
                });

            // The blocking query runs on the worker thread so the UI stays responsive; the result
            // is final so the posted task below can capture it.
            final String cableStrings[] = Globals.gHost.getCableStrings().getCableStrings();

            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // Replaces the placeholder entry with the queried cable names.
                        cmbHostConnection.removeAllItems();

                        for (int i = 0; i < cableStrings.length; i++) {
                            cmbHostConnection.addItem(cableStrings[i]);

                        }

                        cmbHostConnection.setEnabled(true);
                        comp.setCursor(currentCursor);

                        //----- select the USB-Blaster cable as default
                        //	or select the arm SOCEDS string if the project architecture is ARM
                        for (int i = 0; i < cableStrings.length; i++) {
                            // The first cable whose name begins with USB-Blaster becomes the
                            // default.
                            if (cableStrings[i].startsWith("USB-Blaster")) {
                                cmbHostConnection.setSelectedItem(cableStrings[i]);
                                break;
                            }
                        }

                        // For ArmA9 projects this runs after the USB-Blaster step, so a cable
                        // whose name contains SoC overrides it; with both kinds present, an ARM
                        // project ends up on the SoC cable.
                        if (newProjectWizard.getNewProject().getArch() instanceof ArmA9) {
                            for (int i = 0; i < cableStrings.length; i++) {
                                if (cableStrings[i].contains("SoC")) {
                                    cmbHostConnection.setSelectedItem(cableStrings[i]);
                                    break;
                                }
                            }
                        }

                        // The flag is cleared only once the list and default are final; the
                        // explicit call with a null event then writes the current selection to the
                        // project a single time.
                        cableEnumerationInProgress = false;
                        cmbHostConnectionItemStateChanged(null);
                    }
                });
        }

        ////// constructor
        public CableEnumerationThread(Component comp) {
            // The card component whose cursor shows the wait state during the query.
            this.comp = comp;

        }
    }
    //////////////////////////////////////////////////////////////////////////
    ////// Swing variables
    //////////////////////////////////////////////////////////////////////////
    private JButton btnCableRefresh;
    /**
     * Filled by the enumeration thread's posted tasks; its selection becomes the project's cable
     * name.
     */
    private JComboBox cmbHostConnection;
    /**
     * Holds ProcessorComponent items from the project's system info; the handlers cast selections
     * back to that type.
     */
    private JComboBox cmbProcessor;
    /**
     * Holds SystemComponentInterfaceConnection items for the selected processor.
     */
    private JComboBox cmbTerminal;
    /**
     * An AWT Checkbox, read with getState and set with setState rather than the Swing selection
     * methods.
     */
    private Checkbox dontResetProcessor;
    private JLabel lblHostConnection;
    private JLabel lblProcessor;
    private JLabel lblSystemParamsTitle;
    private JLabel lblTerminal;
    private JPanel pnlSystemParams;

    private void initComponents() {

        lblSystemParamsTitle = new JLabel();
        pnlSystemParams = new JPanel();
        lblHostConnection = new JLabel();
        cmbHostConnection = new JComboBox<>();
        cmbProcessor = new JComboBox<>();
        lblProcessor = new JLabel();
        btnCableRefresh = new JButton();
        lblTerminal = new JLabel();
        cmbTerminal = new JComboBox<>();
        dontResetProcessor = new Checkbox();

        lblSystemParamsTitle.setBackground(new Color(255, 255, 255));
        lblSystemParamsTitle.setFont(new Font("Tahoma", 1, 18));
        lblSystemParamsTitle.setText(" Specify system parameters");
        lblSystemParamsTitle.setBorder(BorderFactory.createEtchedBorder());
        lblSystemParamsTitle.setOpaque(true);

        pnlSystemParams.setBorder(BorderFactory.createTitledBorder("System parameters"));

        lblHostConnection.setText("Host connection:");

        // Each listener only forwards the event to the matching handler method below.
        cmbHostConnection.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    cmbHostConnectionItemStateChanged(evt);
                }
            });

        cmbProcessor.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    cmbProcessorItemStateChanged(evt);
                }
            });

        lblProcessor.setText("Processor:");

        btnCableRefresh.setText("Refresh");
        btnCableRefresh.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnCableRefreshActionPerformed(evt);
                }
            });

        lblTerminal.setText("Terminal device:");

        cmbTerminal.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    cmbTerminalItemStateChanged(evt);
                }
            });

        // Stays disabled until onSystemChange finds an ArmA9 project.
        dontResetProcessor.setEnabled(false);
        dontResetProcessor.setFont(new Font("Tahoma", 0, 11));
        dontResetProcessor.setLabel("Don't reset the processor when loading a program (ARM only)");
        dontResetProcessor.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    dontResetProcessorItemStateChanged(evt);
                }
            });

        // Two columns inside the panel: the labels on the left and the controls on the right, with
        // Refresh sharing the host connection row.
        GroupLayout pnlSystemParamsLayout = new GroupLayout(pnlSystemParams);
        pnlSystemParams.setLayout(pnlSystemParamsLayout);
        pnlSystemParamsLayout.setHorizontalGroup(
            pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblProcessor)
                    .addComponent(lblHostConnection)
                    .addComponent(lblTerminal))
                .addGap(2, 2, 2)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                        .addComponent(dontResetProcessor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(94, 94, 94))
                    .addComponent(cmbTerminal, 0, 484, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlSystemParamsLayout.createSequentialGroup()
                        .addComponent(cmbHostConnection, 0, 407, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCableRefresh))
                    .addComponent(cmbProcessor, GroupLayout.Alignment.TRAILING, 0, 484, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSystemParamsLayout.setVerticalGroup(
            pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblHostConnection)
                    .addComponent(btnCableRefresh)
                    .addComponent(cmbHostConnection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProcessor)
                    .addComponent(cmbProcessor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dontResetProcessor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbTerminal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblTerminal))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The 33-pixel-high title sits above the parameter panel, which has a 10-pixel gap on each
        // side.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemParamsTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(pnlSystemParams, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(10, 10, 10))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblSystemParamsTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSystemParams, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(311, Short.MAX_VALUE))
        );

    }//end function

    private void cmbHostConnectionItemStateChanged(ItemEvent evt) {
        // Selection changes made while cables are being queried are ignored; an empty selection
        // clears the project's cable name.
        if (!cableEnumerationInProgress) {
            if (cmbHostConnection.getSelectedItem() != null) {
                newProjectWizard.getNewProject().setCableName(cmbHostConnection.getSelectedItem().toString());
            } else {
                newProjectWizard.getNewProject().setCableName(null);
            }
        }
        validateCard();
    }

    private void cmbProcessorItemStateChanged(ItemEvent evt) {
        // setCPU is called even when the selection is null, for example right after
        // removeAllItems, so the project's CPU is cleared as well.
        ProcessorComponent selProcessor = (ProcessorComponent) cmbProcessor.getSelectedItem();
        if (selProcessor != null) {
            // Reloading terminals fires the terminal listener, so the project's terminal
            // connection is updated before its CPU.
            extractAndLoadTerminalDevices(selProcessor);
        }
        newProjectWizard.getNewProject().setCPU(selProcessor);
        validateCard();
    }

    private void btnCableRefreshActionPerformed(ActionEvent evt) {
        // Ignores clicks while a query is running, so only one enumeration thread is active at a
        // time.
        if (cableEnumerationInProgress) {
            return;
        }
        //clear the cables cache and repopulate
        Globals.gHost.getCableStrings().clearCache();
        // The cache is cleared before the thread starts, so the query the thread runs comes after
        // the clear.
        startCableEnumerationThread();
    }

    private void cmbTerminalItemStateChanged(ItemEvent evt) {
        SystemComponentInterfaceConnection terminalConnection = (SystemComponentInterfaceConnection) cmbTerminal.getSelectedItem();

        // No selection, or a connection whose slave component is a NullTerminalComponent, both
        // mean the project gets no terminal connection.
        if (terminalConnection == null || terminalConnection.getSlaveInterface().getComponent() instanceof NullTerminalComponent) {
            newProjectWizard.getNewProject().setTerminalConnection(null);
        } else {
            newProjectWizard.getNewProject().setTerminalConnection((SystemComponentInterfaceConnection) cmbTerminal.getSelectedItem());
        }

        validateCard();
    }

    private void dontResetProcessorItemStateChanged(ItemEvent evt) {
        // The checkbox states the negative, so a checked box sets reset during load to false.
        boolean dontReset = dontResetProcessor.getState();

        newProjectWizard.getNewProject().setResetProcessorDuringLoad(!dontReset);
        validateCard();
    }

    /**
     * Exposes the processor list so code outside this card can read or set its selection.
     */
    public JComboBox getcmbProcessor() {
        return cmbProcessor;
    }

    public JComboBox getcmbTerminal() {
        return cmbTerminal;
    }

    public void setSelectedCable(String newSelectedCable) {
        this.selectedCable = newSelectedCable;
    }

    public Checkbox getDontResetProcessor() {
        return dontResetProcessor;
    }

    /**
     * Lets callers check whether a cable query is still running before they rely on the cable
     * list.
     */
    public boolean getCableEnumerationInProgress() {
        return cableEnumerationInProgress;
    }
}//end class
