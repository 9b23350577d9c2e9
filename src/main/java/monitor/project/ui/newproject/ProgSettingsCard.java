/*
 * Lets the user choose the source files and build options for the program of a project being
 * created, and keeps that project's program object in step with the widgets. Project callbacks for
 * architecture, program type and sample program reset the list and option fields and show or hide
 * them per type. List-model, document and item listeners copy each edit into the program and then
 * call validateCard, which sets cardIsValid and posts or clears error messages, most of them keyed
 * by the widget concerned. initCard must run before these listeners can fire, since it creates the
 * list model and registers them; the constructor only builds the widgets and the shared file
 * chooser. Sample program files sit at the top of the list as SampleSourceFile entries that the
 * user cannot move or remove, and the copy methods place them, the sample's additional files and
 * an optional system header in the project directory.
 */
package monitor.project.ui.newproject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.armA9.program.ArmA9BinaryProgram;
import monitor.host.NiosIIShell;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.changelisteners.ArchitectureChangeListener;
import monitor.project.changelisteners.ProgramTypeChangeListener;
import monitor.project.changelisteners.SampleProgramChangeListener;
import monitor.project.program.AsmProgram;
import monitor.project.program.BSPProgram;
import monitor.project.program.BinaryProgram;
import monitor.project.program.CProgram;
import monitor.project.program.NoProgram;
import monitor.project.program.Program;
import monitor.project.program.ProgramType;
import monitor.project.program.ProgramWithOptions;
import monitor.project.program.ProgramWithSourceFiles;

/**
 * Implements the three project change listener interfaces so that initCard can register this card
 * with the project under construction; each callback reads its state back from
 * newProjectWizard.getNewProject() rather than from the passed project, except
 * onSampleProgramChange, which uses its argument.
 */
public class ProgSettingsCard extends NewProjectWizardCard
        implements ArchitectureChangeListener, ProgramTypeChangeListener, SampleProgramChangeListener {
    /**
     * Used for file selection of source files, assembly files, bsp tcl scripts etc.
     */
    private final JFileChooser fileChooser;
    /**
     * tclExtensionFilter is created in initCard and used by the Tcl browse dialog;
     * elfSrecExtensionFilter is the key under which validateCard posts and clears the thumb-code
     * message. The source-file dialog takes its filter from the program type instead of from these
     * fields.
     */
    private FileExtensionFilter assemblyExtensionFilter, bspExtensionFilter, elfSrecExtensionFilter,
            tclExtensionFilter, cExtensionFilter;
    /**
     * Keeps track of names of the source files the user wants to add.
     */
    private DefaultListModel sourceFilesListModel;

    /**
     * The {@link ProgSettingsCard} private message constants.
     */
    private static final String STR_FIRST_SOURCE_MSG
            = "First source file is used to determine the name of the binary program file.";
    /**
     * <p>Flags unsupported by the compiler which we don't want to allow</p>
     */
    private static final String[] disallowedCompilerFlags = new String[]{"-mthumb"};
    /* Message when displaying sample programs in source files list */
    private static final String STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG
            = "Source files highlighted in blue are sample program files, which will be created in the project directory.";

    // Variables declaration - do not modify //GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnBSPTclBrowse;
    private JButton btnDown;
    private JButton btnRemove;
    private JButton btnUp;
    private JCheckBox chkEmulateUnimpInst;
    private JCheckBox chkUseSmallCLib;
    private JCheckBox includeSystemInfoCheckBox;
    private JLabel lblBSPTcl;
    private JLabel lblCompilerFlags;
    private JLabel lblLinkerFlags;
    private JLabel lblProgramDetailsTitle;
    private JLabel lblSourceFilesTitleMsg;
    private JLabel lblStartSymbol;
    private JList lstSourceFiles;
    private JPanel pnlProgramOptions;
    private JPanel pnlSourceFiles;
    private JScrollPane scrollSourceFiles;
    private JTextField txtBSPTcl;
    private JTextField txtCompilerFlags;
    private JTextField txtLinkerFlags;
    private JTextField txtStartSymbol;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form ProgSettingsCard
     */
    public ProgSettingsCard() {
        // Initialize all Swing components
        initComponents();
        
        // Initialize unique members
        fileChooser = new JFileChooser();
        // One chooser serves both the source-file Add dialog and the Tcl Browse dialog, so each
        // handler resets its filters, title, multi-selection and current directory before showing
        // it.
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setApproveButtonText("Select");
    }

    /**
     * Registers this card with the project and builds the list model. It must run before any list
     * or text event, because the state-change handlers and validateCard dereference
     * sourceFilesListModel, which is null until it is assigned here.
     */
    @Override
    public void initCard() {
        newProjectWizard.getNewProject().addArchitectureChangeListener(this);
        newProjectWizard.getNewProject().addProgramTypeChangeListener(this);
        newProjectWizard.getNewProject().addSampleProgramChangeListener(this);

        // Only the Tcl filter is built here; btnAddActionPerformed asks the selected program type
        // for its source filter each time it opens.
        tclExtensionFilter = new FileExtensionFilter("Tcl script files (*.tcl)", "tcl");

        // A new model is created on each call and handed to the list; the custom renderer draws
        // SampleSourceFile entries in blue so they stand apart from files the user added.
        sourceFilesListModel = new DefaultListModel();
        lstSourceFiles.setModel(sourceFilesListModel);
        lstSourceFiles.setCellRenderer(new SourceFilesListRenderer());
        // Add listener to source files list model
        sourceFilesListModel.addListDataListener(new ListDataListener() {
            // Every add, remove or change reaches the same handler, including the bulk clear in
            // resetProgramOptions and each single remove and insert during an up or down move, so
            // the program's source list is rebuilt and the card revalidated many times during one
            // move.
            @Override
            public void contentsChanged(ListDataEvent e) {
                sourceFileListStateChanged();
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                sourceFileListStateChanged();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                sourceFileListStateChanged();
            }

        });

        // Add listener to start symbol field
        txtStartSymbol.getDocument().addDocumentListener(new DocumentListener() {
            // All three document callbacks route to one handler, so any insert, removal or
            // attribute change copies the full start symbol text into the program and revalidates.
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtStartSymbolStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtStartSymbolStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtStartSymbolStateChanged();
            }

        });

        // Add listener to compiler flags field
        txtCompilerFlags.getDocument().addDocumentListener(new DocumentListener() {
            // Each edit stores the whole flag text in the program and reruns validateCard, which
            // is where the disallowed-flag check turns this field red.
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtCompilerFlagsStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtCompilerFlagsStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtCompilerFlagsStateChanged();
            }

        });

        // Add listener to linker flags field
        txtLinkerFlags.getDocument().addDocumentListener(new DocumentListener() {
            // Same pattern as the compiler flags: each edit stores the whole text as the program's
            // linker flags and revalidates.
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtLinkerFlagsStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtLinkerFlagsStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtLinkerFlagsStateChanged();
            }

        });

        // Add listener to BSP Tcl script field
        txtBSPTcl.getDocument().addDocumentListener(new DocumentListener() {
            // Each edit resolves the Tcl path again as absolute or project-relative in
            // txtBSPTclStateChanged, so the stored file name follows the text as the user types.
            @Override
            public void changedUpdate(DocumentEvent e) {
                txtBSPTclStateChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                txtBSPTclStateChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                txtBSPTclStateChanged();
            }

        });

        // Hide the program options panel by default
        pnlProgramOptions.setVisible(false);
    }

    // This method is called to validate the project being created.
    public void sourceFileListStateChanged() {
        // Rebuilds the program's source-file array from the whole list on each list event, using
        // toString so SampleSourceFile entries contribute their project-directory path rather than
        // their sample location. Program types without source files are left untouched, but the
        // card is still revalidated.
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithSourceFiles) {
            ProgramWithSourceFiles program = (ProgramWithSourceFiles) programType;
            /* Copy contents from sourceFilesListModel to list
             * so that it can be accessed in a persistent manner.
             */
            int numSourceFiles = sourceFilesListModel.getSize();
            // A new array is built on every call, so later list edits never change an array
            // already handed to the program; only the next call of this handler replaces it.
            String[] sourceFiles = new String[numSourceFiles];

            for (int i = 0; i < numSourceFiles; i++) {
                sourceFiles[i] = sourceFilesListModel.get(i).toString();
            }

            program.setSourceFiles(sourceFiles);
        }

        // Runs for every program type, so list changes refresh the source-file message even when
        // the program keeps no file list.
        validateCard();
    }

    // This method is called to validate the project being created.
    public void txtStartSymbolStateChanged() {
        // The text is stored as typed, valid or not; validateCard only reports a bad symbol and
        // does not undo the stored value.
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            program.setStartSymbol(txtStartSymbol.getText());
        }

        validateCard();
    }

    // This method is called to validate the project being created.
    public void txtCompilerFlagsStateChanged() {
        // Flags are stored verbatim, including any disallowed one; rejection happens only through
        // cardIsValid and the error message in validateCard.
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            program.setCompilerFlags(txtCompilerFlags.getText());
        }

        validateCard();
    }

    // This method is called to validate the project being created.
    public void txtLinkerFlagsStateChanged() {
        // Linker flags have no check of their own in validateCard; the text is stored verbatim on
        // each edit.
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            program.setLinkerFlags(txtLinkerFlags.getText());
        }

        validateCard();
    }

    // This method is called to validate the project being created.
    public void txtBSPTclStateChanged() {
        // Util.isFile picks the form: text it accepts is stored as typed, and any other text, an
        // empty field included, is stored with the project directory and a slash in front. For
        // example "bsp.tcl" in project directory "/work/proj" is stored as "/work/proj/bsp.tcl",
        // and an empty field as "/work/proj/".
        Project proj = newProjectWizard.getNewProject();
        ProgramType programType = proj.getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            String tclText = txtBSPTcl.getText();

            if (Util.isFile(tclText)) { // User has given an absolute path
                program.setBspTclFileName(txtBSPTcl.getText());
            } else { // Assume user has given a relative path
                program.setBspTclFileName(proj.getProjectDirectoryString() + "/" + txtBSPTcl.getText());
            }
        }

        validateCard();
    }

    /**
     * Recomputes cardIsValid from scratch: it starts true, each failed check clears it and posts
     * an error, and each passing check removes that key's message so a fixed error disappears. The
     * checks run in order: non-empty source list, start symbol syntax, Tcl file existence,
     * disallowed compiler flags, thumb code in selected object files; updateUI is called once at
     * the end.
     */
    @Override
    public void validateCard() {
        cardIsValid = true;

        // With no project yet the program is taken as null; the source-list check then takes its
        // else branch and clears its message, and the option checks are skipped.
        Program selectedProgramType = newProjectWizard.getNewProject() == null ? null
                : newProjectWizard.getNewProject().getProgram();

        // An empty list is an error only for program types that keep source files; for every other
        // type the list message is removed.
        if (selectedProgramType != null
                && selectedProgramType instanceof ProgramWithSourceFiles && sourceFilesListModel.isEmpty()) {

            newProjectWizard.addMessage("You must specify at least one source file for your program.",
                    NewProjectWizard.MessageType.ERROR, lstSourceFiles, this.cardID);

            cardIsValid = false;
        } else {
            newProjectWizard.removeMessage(lstSourceFiles);
        }

        if (selectedProgramType != null
                && selectedProgramType instanceof ProgramWithOptions) {
            ProgramWithOptions curProgramWithOptions = (ProgramWithOptions) selectedProgramType;
            // The symbol is checked only when the type uses a start symbol, so a hidden
            // start-symbol field does not block the card.
            if (curProgramWithOptions.usesStartSymbol()) {
                // Verify that the specified start symbol is considered to be a valid label
                if (txtStartSymbol.getText().matches("^[a-zA-Z_][a-zA-Z0-9_]*$") == false) {

                    // The pattern wants a letter or underscore first, then only letters, digits or
                    // underscores: "_start" and "main2" pass, while "2main", "my-start" and an
                    // empty field fail.
                    newProjectWizard.addMessage("Invalid start symbol. "
                            + "Must begin with an underscore or a letter and can only contain underscores "
                            + "and alphanumeric characters.", NewProjectWizard.MessageType.ERROR, txtStartSymbol,
                            this.cardID);
                    cardIsValid = false;
                } else {
                    newProjectWizard.removeMessage(txtStartSymbol);
                }
            }
            // A null, empty or blank Tcl field is accepted without any message, in line with the
            // field being labelled optional.
            if (curProgramWithOptions.usesBSPTclFile()) {
                // Check that the specified file is a valid absolute or relative path
                String tclFileName = txtBSPTcl.getText();

                if (tclFileName != null && tclFileName.trim().length() > 0) {
                    // Text that Util.isFile accepts as it stands is taken as an absolute path;
                    // otherwise the same text is tried again relative to the project directory.
                    if (Util.isFile(tclFileName)) {
                        newProjectWizard.removeMessage(txtBSPTcl);
                    } else {
                        Project proj = newProjectWizard.getNewProject();

                        // When the relative form names a file, validation also writes that
                        // resolved path into the program, the same value txtBSPTclStateChanged
                        // stores on each edit.
                        if (Util.isFile(proj.getProjectDirectoryString() + "/" + tclFileName)) {
                            ProgramType programType = proj.getProgram();

                            if (programType != null && programType instanceof ProgramWithOptions) {
                                ((ProgramWithOptions) programType).setBspTclFileName(proj.getProjectDirectoryString()
                                        + "/" + tclFileName);
                            }

                            newProjectWizard.removeMessage(txtBSPTcl);
                        } else {
                            // Reached only when neither the text itself nor the project-relative
                            // form is a file; the error is keyed by the Tcl field so a later valid
                            // entry clears it.
                            newProjectWizard.addMessage("The specified BSP settings Tcl script file is not a valid "
                                    + "file. Make sure that the specified file exists. You can also choose "
                                    + "not to specify a Tcl file.", NewProjectWizard.MessageType.ERROR, txtBSPTcl,
                                    this.cardID);
                            cardIsValid = false;
                        }
                    }
                }
            }
        }

        // i is declared outside the loop so that after a break it still indexes the matched flag
        // used in the error text below.
        boolean disallowedFlagDetected = false;
        int i;
        // Both the text and each flag are padded with spaces before the contains test, so a flag
        // only matches as a whole word: "-mthumb-interwork" does not match "-mthumb".
        for (i = 0; i < disallowedCompilerFlags.length; i++) {
            // Matches a flag bounded by spaces or by either end of the text. For example,
            // "-mthumb", "-O1 -mthumb" and "-O1 -mthumb -g" all match.
            if ((" " + txtCompilerFlags.getText() + " ").contains(" " + disallowedCompilerFlags[i] + " ")) {
                disallowedFlagDetected = true;
                break;
            }
        }

        if (disallowedFlagDetected) {
            cardIsValid = false;
            // Red text marks the field itself; the else branch sets it back to black once the flag
            // is gone.
            txtCompilerFlags.setForeground(Color.RED);
            newProjectWizard.addMessage("You have entered unsupported flag: " + disallowedCompilerFlags[i],
                    NewProjectWizard.MessageType.ERROR, txtCompilerFlags,
                    this.cardID);
        } else {
            txtCompilerFlags.setForeground(Color.BLACK);
            newProjectWizard.removeMessage(txtCompilerFlags);
        }

        /*
         *   If binary program, check for thumb code in binary file.
         */
        if (newProjectWizard.getNewProject().getProgram() instanceof ArmA9BinaryProgram) {
            // For the binary program type checked above, its source files are scanned, and only
            // names ending in ".axf" or ".elf" are inspected; other names are skipped.
            ProgramWithSourceFiles program = (ProgramWithSourceFiles) newProjectWizard.getNewProject().getProgram();
            String[] srcfiles = program.getSourceFiles();
            boolean thumbDetected = false;
            for (int j = 0; srcfiles != null && j < srcfiles.length; j++) {
                if (srcfiles[j].endsWith(".axf") || srcfiles[j].endsWith(".elf")) {
                    // The array asks the readelf tool for the file's symbol table (-s) and grep
                    // for the FUNC lines; executeCommand turns it into the ProcessBuilder started
                    // below.
                    String[] readelfCommandArray = {"arm-altera-eabi-readelf", "-s", srcfiles[j], "|", "grep", "FUNC"};
                    ProcessBuilder readelfProcBuilder = NiosIIShell.executeCommand(readelfCommandArray);
                    try {
                        // The process is started for each matching file on every validateCard
                        // call, so any edit in any field reruns the scan while this program type
                        // is selected.
                        Process readelfProc = readelfProcBuilder.start();
                        BufferedReader in = new BufferedReader(new InputStreamReader(readelfProc.getInputStream()));
                        // The finally closes the reader and destroys the process even when reading
                        // fails; the outer catch only logs I/O errors, so a failed scan leaves
                        // cardIsValid as the earlier checks set it.
                        try {
                        // The group is the first non-blank token after the first colon: for a line
                        // like "   12: 00000101  20 FUNC GLOBAL DEFAULT 1 main" it is "00000101".
                        Pattern ptrn = Pattern.compile(":\\s*(\\S+)");
                        String line;
                        while ((line = in.readLine()) != null) {
                            Matcher matcher = ptrn.matcher(line);
                            // Lines without a colon give no match and are skipped.
                            if (matcher.find()) {
                                String symbolValue = matcher.group(1);
                                // The value is read as hexadecimal and tested on its lowest bit:
                                // 0x101 % 2 == 1 is reported, 0x100 is not.
                                if (Long.parseLong(symbolValue, 16) % 2 == 1) { //Bottom bit is set, it's thumb
                                    cardIsValid = false;
                                    thumbDetected = true;
                                    newProjectWizard.addMessage("Selected file contains thumb code. Thumb mode is not supported by the Monitor Program.",
                                            NewProjectWizard.MessageType.ERROR, elfSrecExtensionFilter, this.cardID);
                                }
                            }
                        }
                        } finally {
                            in.close();
                            readelfProc.destroy();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(ProgSettingsCard.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // The thumb message is cleared only when no inspected file showed an odd function
            // address, so it stays until the offending file leaves the list.
            if (!thumbDetected) {
                newProjectWizard.removeMessage(elfSrecExtensionFilter);
            }
        }
        // Called once, after every check has updated cardIsValid and the message set.
        newProjectWizard.updateUI();
    }

    /**
     * Called when the architecture of the project changes.
     *
     * @param proj The project
     */
    @Override
    public void onArchitectureChange(Project proj) {
        // Start-symbol editing is turned off for the one architecture type tested here and on for
        // every other; the field stays visible either way, since visibility is set by
        // onProgramTypeChange.
        if (newProjectWizard.getNewProject().getArch() instanceof ArmA9) {
            txtStartSymbol.setEditable(false);
        } else {
            txtStartSymbol.setEditable(true);
        }
    }

    /**
     * Called when the program type of the project changes.
     *
     * @param proj The project
     */
    @Override
    public void onProgramTypeChange(Project proj) {
        // Shows the options panel only for program types with options, then shows or hides each
        // label and field pair from that type's uses flags, so the panel holds only what the type
        // needs.
        ProgramType selectedProgramType = newProjectWizard.getNewProject().getProgram();

        // If selected program has program options, enable the program options panel
        if (selectedProgramType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) selectedProgramType;

            pnlProgramOptions.setVisible(true);

            // Enable / disable widgets
            lblStartSymbol.setVisible(program.usesStartSymbol());
            txtStartSymbol.setVisible(program.usesStartSymbol());
            lblCompilerFlags.setVisible(program.usesCompilerFlags());
            txtCompilerFlags.setVisible(program.usesCompilerFlags());
            lblLinkerFlags.setVisible(program.usesLinkerFlags());
            txtLinkerFlags.setVisible(program.usesLinkerFlags());
            // The small C library box and the emulation box both follow
            // usesEmulateUnimplInstructions; neither has a flag of its own here.
            chkUseSmallCLib.setVisible(program.usesEmulateUnimplInstructions());
            chkEmulateUnimpInst.setVisible(program.usesEmulateUnimplInstructions());
            // The system info box also needs getIsNewProject to be true;
            // copySystemSpecificHeaderFileIfSelected checks this visibility before it copies
            // anything.
            includeSystemInfoCheckBox.setVisible(program.usesIncludeSystemInfoFile() && newProjectWizard.getIsNewProject());
            lblBSPTcl.setVisible(program.usesBSPTclFile());
            txtBSPTcl.setVisible(program.usesBSPTclFile());
            btnBSPTclBrowse.setVisible(program.usesBSPTclFile());

            // Resetting clears the source list and loads the new type's defaults; only
            // option-bearing types reset here, so for other types the list keeps its entries.
            resetProgramOptions();
        } else {
            // Else, show nothing
            pnlProgramOptions.setVisible(false);
        }
        // Assembly, C and BSP types share the same hint above the list; binary types get a
        // one-file hint, and a type matching none of these keeps whatever text was shown before.
        if (!(selectedProgramType instanceof NoProgram)) {
            if (selectedProgramType instanceof AsmProgram) {
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType instanceof CProgram) {
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType instanceof BSPProgram) {
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType instanceof BinaryProgram) {
                // The program's toString supplies the type name in the hint; the one-file limit is
                // enforced in btnAddActionPerformed, which clears the list before adding a binary
                // file.
                lblSourceFilesTitleMsg.setText("Add the " + newProjectWizard.getNewProject().getProgram().toString()
                        + " file to the list. Maximum one file.");
            }
        }

        // Revalidates for the new type even when the else branch skipped the reset.
        validateCard();
    }

    // Called when selecting sample program changes (selecting none is also a change)
    @Override
    public void onSampleProgramChange(Project proj) {
        // Starts by resetting to defaults and dropping the sample message, so deselecting a sample
        // leaves a list with no sample entries and default options.
        resetProgramOptions();
        newProjectWizard.removeMessage(STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG);

        if (!proj.isSampleProgram()) {
            return;
        }

        // The message text also serves as its own key, which is what the removeMessage call above
        // uses to find it.
        newProjectWizard.addMessage(STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG, NewProjectWizard.MessageType.INFO,
                STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG, this.cardID);

        // The sample's program must be a ProgramWithSourceFiles or this cast throws
        // ClassCastException; its files are added to a list that was just cleared, so they take
        // the top positions.
        String[] sourceFiles = ((ProgramWithSourceFiles) proj.getSampleProgram().program).getSourceFiles();

        for (int i = 0; i < sourceFiles.length; i++) {
            // Each entry keeps the sample path for copying and shows the path it will have in the
            // project directory.
            sourceFilesListModel.addElement(new SampleSourceFile(sourceFiles[i], proj.getProjectDirectoryString()));
        }

        // Sample options override the defaults just loaded by resetProgramOptions; setting the
        // text fields fires their document listeners, which write each value into the project's
        // program.
        if (proj.getSampleProgram().program instanceof ProgramWithOptions) {
            ProgramWithOptions programWO = (ProgramWithOptions) proj.getSampleProgram().program;

            txtStartSymbol.setText(programWO.getStartSymbol());
            txtCompilerFlags.setText(programWO.getCompilerFlags());
            txtLinkerFlags.setText(programWO.getLinkerFlags());
            chkUseSmallCLib.setSelected(programWO.getUseSmallCLibrary());
            chkEmulateUnimpInst.setSelected(programWO.getEmulateUnimplInstructions());
            // The system info box is ticked when the sample asks for the file or when the sample
            // checkbox on the program type card is ticked.
            includeSystemInfoCheckBox.setSelected(programWO.getIncludeSystemInfoFile() || isSampleProgramBoxChecked());
            txtBSPTcl.setText(programWO.getBspTclFileName());
        }

        validateCard();
    }

    /**
     * Clears the source file list and resets the program options to the defaults of the
     * selected program type.
     */
    private void resetProgramOptions() {
        // Clearing removes every entry, sample ones included, and fires intervalRemoved, so the
        // program's source list is emptied too when its type keeps one.
        sourceFilesListModel.removeAllElements();
        // Defaults come from the selected program type; each text setter fires its document
        // listener, so every default is copied into the program as it is set.
        if (newProjectWizard.getNewProject().getProgram() != null
                && newProjectWizard.getNewProject().getProgram() instanceof ProgramWithOptions) {
            // Load default program configuration parameters
            ProgramWithOptions curProgramWithOptions = (ProgramWithOptions) newProjectWizard.getNewProject().getProgram();
            txtStartSymbol.setText(curProgramWithOptions.getDefaultStartSymbol());
            txtCompilerFlags.setText(curProgramWithOptions.getDefaultCompilerFlags());
            txtLinkerFlags.setText(curProgramWithOptions.getDefaultLinkerFlags());
            chkUseSmallCLib.setSelected(curProgramWithOptions.getDefaultSmallCLibrary());
            chkEmulateUnimpInst.setSelected(curProgramWithOptions.getDefaultEmulateUnimplInstructions());
            includeSystemInfoCheckBox.setSelected(curProgramWithOptions.getIncludeSystemInfoFile() || isSampleProgramBoxChecked());
            txtBSPTcl.setText(curProgramWithOptions.getDefaultBSPTclFile());
        } else {
            txtStartSymbol.setText(""); // No default start symbol
            txtCompilerFlags.setText(""); // No default compiler flags
            txtLinkerFlags.setText(""); // No default linker flags
            chkUseSmallCLib.setSelected(false); // No small C library
            this.includeSystemInfoCheckBox.setText(""); //No system specific file
            chkEmulateUnimpInst.setSelected(false); // No instruction emulation
            includeSystemInfoCheckBox.setSelected(false); //do not include system specific file;
            txtBSPTcl.setText("");  // No Tcl script file
        }
        // One last revalidation after all fields are set, since the listener-driven validations
        // above each saw the fields only partly updated.
        validateCard();
    }

    /**
     * Compares the file's canonical path with each list entry by equals; SampleSourceFile entries
     * never equal a String, so only user-added entries can match. When the canonical path cannot
     * be resolved, a warning is shown and true is returned so the caller skips the file.
     */
    private boolean fileAlreadyExistsInSourceFileList(File file) {
        final String fileName;

        try {
            fileName = file.getCanonicalPath();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \""
                    + file.getAbsolutePath() + "\". Cannot add file. (" + e + ")", "New Project Wizard",
                    JOptionPane.WARNING_MESSAGE);
            return true;
        }

        // Check if the file already exists
        for (int srcFileIndex = 0; srcFileIndex < sourceFilesListModel.getSize(); srcFileIndex++) {
            if (fileName.equals(sourceFilesListModel.getElementAt(srcFileIndex))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared by the Up and Down buttons; it moves all selected entries one step as a block and
     * does nothing if any of them is a sample file or if the block already touches its limit.
     */
    private void btnUpDownActionPerformed(ActionEvent evt) {
        // Move the selected source file entry up or down by one
        int moveAmount;
        int[] selIndices = lstSourceFiles.getSelectedIndices();

        if (selIndices.length == 0) {
            return;
        }

        // Make sure that the user does not try to move a sample source file
        for (int selIndex = 0; selIndex < selIndices.length; selIndex++) {
            if (sourceFilesListModel.getElementAt(selIndices[selIndex]) instanceof SampleSourceFile) {
                // Show an error message
                JOptionPane.showMessageDialog(this,
                        "Sample source files are fixed in position!", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Find out the number of sample files
        int numSampleFiles;

        // Empty-bodied loop that counts the leading SampleSourceFile entries; with sample files at
        // 0 and 1, numSampleFiles is 2 and index 2 is the highest position a user file can reach.
        for (numSampleFiles = 0;
                numSampleFiles < sourceFilesListModel.getSize()
                && sourceFilesListModel.getElementAt(numSampleFiles) instanceof SampleSourceFile;
                numSampleFiles++) {
        }

        // The limits use the first and last selected indices, which getSelectedIndices returns in
        // ascending order: Up stops when the topmost selection sits just below the sample files,
        // Down when the bottommost is the last row.
        if (evt.getSource() == btnUp) {
            // Can not move if at the first non-sample file position
            if (selIndices[0] == numSampleFiles) {
                return;
            }

            moveAmount = -1;
        } else if (evt.getSource() == btnDown) {
            // Can not move if at last position
            if (selIndices[selIndices.length - 1] == sourceFilesListModel.getSize() - 1) {
                return;
            }

            moveAmount = 1;
        } else {
            // Any event source other than the two buttons reaches this branch and throws.
            throw new IllegalStateException("Invalid source for selectSourceBtnUpDownActionPerformed.");
        }

        // Save the selected elem in an array
        Object[] selObjs = new Object[selIndices.length];

        // Elements are saved before removal because the indices shift as entries are deleted.
        for (int selIndex = 0; selIndex < selIndices.length; selIndex++) {
            selObjs[selIndex] = sourceFilesListModel.getElementAt(selIndices[selIndex]);
        }

        // Delete elems from the end of the array
        for (int selIndex = selIndices.length - 1; selIndex >= 0; selIndex--) {
            // Removing from the highest index down keeps the lower indices valid, and each index
            // is shifted by moveAmount in the same pass. Example: A,B,C,D with B and C selected
            // and Down: C then B are removed, the indices become 2 and 3, and the inserts below
            // give A,D,B,C.
            sourceFilesListModel.removeElementAt(selIndices[selIndex]);
            selIndices[selIndex] += moveAmount;
        }

        // Add the selected elems to their new position
        for (int selIndex = 0; selIndex < selIndices.length; selIndex++) {
            // Inserting in ascending order puts each element at its final index, since every
            // element before it is already in place.
            sourceFilesListModel.add(selIndices[selIndex], selObjs[selIndex]);
        }

        // Update the selection indexes
        lstSourceFiles.setSelectedIndices(selIndices);
    }

    /*
     *    Copies the sample program files and any additional sample files
     * into the project directory.
     */
    public void copySampleProgramFilesToProjectDir() {
        // Copy the source files over to the project dir
        for (int i = 0; i < sourceFilesListModel.getSize(); i++) {
            // Each SampleSourceFile is copied from its sample location to its project-directory
            // name; plain String entries are user files and stay where they are. A copy failure
            // shows a warning and the loop goes on with the next file.
            Object sourceFile = sourceFilesListModel.getElementAt(i);
            if (sourceFile instanceof SampleSourceFile) {
                SampleSourceFile sampleSourceFile = (SampleSourceFile) sourceFile;
                String copyFrom = sampleSourceFile.realFileName;
                String copyTo = sampleSourceFile.newFileName;

                try {
                    Util.copyFile(copyFrom, copyTo);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, "Error: cannot create the file '"
                            + copyTo + "' in the project directory! Ignoring.",
                            "New Project Wizard", JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        // Check if we were using sample programs. If so, copy any additional files
        Object selProgramObj = newProjectWizard.getNewProject().getSampleProgram();

        // Additional files belong to the selected sample program rather than to the list, so they
        // are copied even though they never appear as source files.
        if (selProgramObj != null) {
            String[] additionalFiles = ((SamplesStore.SampleProgram) selProgramObj).additionalFiles;

            if (additionalFiles != null) {
                for (int i = 0; i < additionalFiles.length; i++) {
                    String copyFrom = additionalFiles[i];
                    // The target is the project directory plus the last '/' segment of the source
                    // path, slash included: "/samples/x/data.txt" goes to the project directory
                    // plus "/data.txt".
                    String copyTo = newProjectWizard.getNewProject().getProjectDirectoryString()
                            + copyFrom.substring(copyFrom.lastIndexOf('/'));

                    // Collapses runs of the platform separator: with project directory
                    // "/work/proj/" the joined "/work/proj//data.txt" becomes
                    // "/work/proj/data.txt". On Windows only backslash runs are collapsed, and the
                    // joined '/' stays.
                    if (File.separatorChar == '\\') {
                        copyTo = copyTo.replaceAll("\\\\+", "\\\\"); // Replace \\ with just one \
                    } else {
                        copyTo = copyTo.replaceAll(File.separator + "+", File.separator);
                    }

                    try {
                        Util.copyFile(copyFrom, copyTo);
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this, "Error: cannot create the file '"
                                + copyTo + "' in the project directory! Ignoring.",
                                "New Project Wizard", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Copies the system specific header file over to the user's project directory if the
     * option is selected.
     */
    public void copySystemSpecificHeaderFileIfSelected() {

        //Check if include system info header is visible and needs to be copied over
        if (this.includeSystemInfoCheckBox.isSelected()
                && this.includeSystemInfoCheckBox.isVisible()) {

            // Copies only when the box is both ticked and visible, since onProgramTypeChange hides
            // it for types and modes that do not use the file. A null project, program or
            // architecture, or a null header path from the samples store, means nothing is copied.
            Project newProject = newProjectWizard.getNewProject();
            if (newProject != null) {
                //Get selected program type
                monitor.project.program.Program prog = newProject.getProgram();
                //Get selected architecture
                Architecture arch = newProject.getArch();
                //Get selected sample system
                SamplesStore.SampleSystem sampleSystem = newProject.getSampleSystem();

                //Get the path to the system specific header file based on prog, arch, and sampleSystem
                if (prog != null && arch != null) {
                    // The sample system is passed to the samples store as the project holds it,
                    // which may be null.
                    String copyFrom = Globals.gSamplesStore.getSystemSpecificHeaderFile(
                            arch, prog, sampleSystem);
                    // The header goes to the same place as the additional files: its last '/'
                    // segment is appended to the project directory and repeated separators are
                    // collapsed.
                    if (copyFrom != null) {
                        //Get header file name
                        String copyTo = newProject.getProjectDirectoryString()
                                + copyFrom.substring(copyFrom.lastIndexOf('/'));

                        //Fix path names
                        if (File.separatorChar == '\\') {
                            copyTo = copyTo.replaceAll("\\\\+", "\\\\"); // Replace \\ with just one \
                        } else {
                            copyTo = copyTo.replaceAll(File.separator + "+", File.separator);
                        }

                        //Copy file
                        try {
                            Util.copyFile(copyFrom, copyTo);
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(this, "Error: cannot create the file '"
                                    + copyTo + "' in the project directory! Ignoring.",
                                    "New Project Wizard", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a source file with the given extension
     *
     * @param extension The extension to search for in the filename
     *
     * @return The index of the filename with the given extension, or -1 if there is none
     */
    private int findExtensionInSourceFileList(String extension) {
        // Compares the text from the last dot onward, dot included, with "." + extension,
        // case-sensitively: "prog.ELF" does not match "elf", and a name with no dot is skipped.
        // Only the first matching index is returned.
        for (int i = 0; i < sourceFilesListModel.getSize(); i++) {
            String fileName = sourceFilesListModel.getElementAt(i).toString();
            int lastDotIndex = fileName.lastIndexOf('.');

            if (lastDotIndex >= 0) { // Filename has a .
                String curExtension = fileName.substring(lastDotIndex);

                if (curExtension.equals("." + extension)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Checks whether the sample program checkbox is checked in ProgTypeCard.
     *
     * @return Whether the checkbox is ticked
     */
    private boolean isSampleProgramBoxChecked() {
        // Reads the sample checkbox from the wizard card at index 2, which must be a ProgTypeCard
        // or the cast fails.
        return ((ProgTypeCard) newProjectWizard.cards[2]).getChkSampleProgram().isSelected();
    }

    /**
     * Reuses the default label and changes only its foreground: sample entries are blue, or yellow
     * when selected, and user entries black, or white when selected. The label text comes from
     * toString, so sample entries show their project-directory path.
     */
    protected static class SourceFilesListRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

            if (value instanceof SampleSourceFile) {
                label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
            } else {
                label.setForeground(isSelected ? Color.WHITE : Color.BLACK);
            }

            return label;
        }
    }

    /**
     * An entry in the list of source files which comes from a sample program.
     */
    private static class SampleSourceFile {
        /**
         * realFileName is the sample's source path, read by the copy step; newFileName is the path
         * the file will have in the project, shown in the list and passed on as the program's
         * source file.
         */
        private String realFileName, newFileName;

        public SampleSourceFile(String realFileName, String projectDir) {
            this.realFileName = realFileName;

            // The last '/' segment keeps its slash so it can be appended straight to the
            // directory; realFileName must contain a '/', since lastIndexOf returns -1 otherwise
            // and substring(-1) throws StringIndexOutOfBoundsException.
            String fileName = realFileName.substring(realFileName.lastIndexOf('/'));
            newFileName = projectDir + fileName;

            // Repeated separators from the join are collapsed, so project directory "/work/proj/"
            // and "/main.s" give "/work/proj/main.s".
            if (File.separatorChar == '\\') {
                newFileName = newFileName.replaceAll("\\\\+", "\\\\"); // Replace \\ with just one \
            } else {
                newFileName = newFileName.replaceAll(File.separator + "+", File.separator);
            }
        }

        @Override
        public String toString() {
            return newFileName;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT
     * modify this code. The content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblProgramDetailsTitle = new JLabel();
        pnlSourceFiles = new JPanel();
        lblSourceFilesTitleMsg = new JLabel();
        scrollSourceFiles = new JScrollPane();
        lstSourceFiles = new JList<>();
        btnAdd = new JButton();
        btnRemove = new JButton();
        btnDown = new JButton();
        btnUp = new JButton();
        pnlProgramOptions = new JPanel();
        lblStartSymbol = new JLabel();
        txtStartSymbol = new JTextField();
        txtCompilerFlags = new JTextField();
        lblCompilerFlags = new JLabel();
        lblLinkerFlags = new JLabel();
        txtLinkerFlags = new JTextField();
        chkUseSmallCLib = new JCheckBox();
        chkEmulateUnimpInst = new JCheckBox();
        lblBSPTcl = new JLabel();
        txtBSPTcl = new JTextField();
        btnBSPTclBrowse = new JButton();
        includeSystemInfoCheckBox = new JCheckBox();

        lblProgramDetailsTitle.setBackground(new Color(255, 255, 255));
        lblProgramDetailsTitle.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        lblProgramDetailsTitle.setText(" Specify program details");
        lblProgramDetailsTitle.setBorder(BorderFactory.createEtchedBorder());
        lblProgramDetailsTitle.setOpaque(true);

        pnlSourceFiles.setBorder(BorderFactory.createTitledBorder("Source files"));
        lblSourceFilesTitleMsg.setText("First source file is used to determine the name of the binary program file.");

        scrollSourceFiles.setViewportView(lstSourceFiles);

        // Up and Down each have a thin handler of their own, and both forward to
        // btnUpDownActionPerformed, which tells them apart by the event source.
        btnAdd.setText("Add...");
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText("Remove");
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        btnDown.setText("Down");
        btnDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });

        btnUp.setText("Up");
        btnUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });

        // The list and its hint fill the left column; the buttons form a right column with Add and
        // Remove at the top and Up and Down pushed to the bottom by a stretchable gap.
        GroupLayout pnlSourceFilesLayout = new GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblSourceFilesTitleMsg)
                    .addComponent(scrollSourceFiles))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(btnUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnDown, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE))
                    .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addComponent(lblSourceFilesTitleMsg)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                        .addComponent(btnAdd)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRemove)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnUp)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDown))
                    .addComponent(scrollSourceFiles, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))
                .addContainerGap())
        );

        pnlProgramOptions.setBorder(BorderFactory.createTitledBorder("Program options"));
        lblStartSymbol.setText("Start symbol:");

        lblCompilerFlags.setText("Additional compiler flags:");
        lblCompilerFlags.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

        lblLinkerFlags.setText("Additional linker flags:");

        chkUseSmallCLib.setText("Use small C library");
        chkUseSmallCLib.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkUseSmallCLibItemStateChanged(evt);
            }
        });

        // The emulation box starts ticked here; resetProgramOptions later overwrites it with the
        // program type's default.
        chkEmulateUnimpInst.setSelected(true);
        chkEmulateUnimpInst.setText("Emulate unimplemented instructions");
        chkEmulateUnimpInst.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkEmulateUnimpInstItemStateChanged(evt);
            }
        });

        lblBSPTcl.setText("BSP settings Tcl script (optional):");

        btnBSPTclBrowse.setText("Browse...");
        btnBSPTclBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBSPTclBrowseActionPerformed(evt);
            }
        });

        includeSystemInfoCheckBox.setText("Include system info directives file");

        // The options panel stacks start symbol, compiler flags, linker flags, the three
        // checkboxes, then the Tcl label and the field with its Browse button; GroupLayout leaves
        // hidden widgets out of the sizing, so the panel shrinks when onProgramTypeChange hides
        // rows.
        GroupLayout pnlProgramOptionsLayout = new GroupLayout(pnlProgramOptions);
        pnlProgramOptions.setLayout(pnlProgramOptionsLayout);
        pnlProgramOptionsLayout.setHorizontalGroup(
            pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(lblStartSymbol)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtStartSymbol, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(lblBSPTcl)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(txtBSPTcl, GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnBSPTclBrowse))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblLinkerFlags)
                            .addComponent(lblCompilerFlags)
                            .addComponent(chkUseSmallCLib))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(includeSystemInfoCheckBox, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(chkEmulateUnimpInst))
                            .addComponent(txtCompilerFlags, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
                            .addComponent(txtLinkerFlags, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE))))
                .addContainerGap())
        );
        pnlProgramOptionsLayout.setVerticalGroup(
            pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStartSymbol)
                    .addComponent(txtStartSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCompilerFlags)
                    .addComponent(txtCompilerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLinkerFlags)
                    .addComponent(txtLinkerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(chkUseSmallCLib)
                    .addComponent(chkEmulateUnimpInst)
                    .addComponent(includeSystemInfoCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblBSPTcl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtBSPTcl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBSPTclBrowse))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The title bar spans the top of the card; the source panel takes any spare height, while
        // the options panel stays at its preferred size.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblProgramDetailsTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlProgramOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblProgramDetailsTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlProgramOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the chooser with the program type's source filter and multi-selection, starting in the
     * folder of the last listed file or else in the project directory, and adds each chosen file
     * that Util.isFile accepts and that is not already listed.
     */
    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        // Prompt the user to select source files
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(newProjectWizard.getNewProject().getProgram().getSourceFileExtensionFilter());
        fileChooser.setDialogTitle("Select source files");
        fileChooser.setMultiSelectionEnabled(true);
        // An empty File clears the previous selection, so an earlier pick is not preselected.
        fileChooser.setSelectedFile(new File("")); // Unselect any file

        // Start in the directory of the last file in the list, if any
        String selDir = newProjectWizard.getNewProject().getProjectDirectoryString();

        if (!sourceFilesListModel.isEmpty()) {
            String selFile = sourceFilesListModel.get(sourceFilesListModel.getSize() - 1).toString();
            // The folder is the text before the last '/' of the last entry: for
            // "/work/proj/main.s" the dialog opens in "/work/proj".
            selDir = selFile.substring(0, selFile.lastIndexOf('/'));

        }

        fileChooser.setCurrentDirectory(new File(selDir));

        switch (fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                File[] filesToAdd = fileChooser.getSelectedFiles();

                // When getSelectedFiles yields nothing, the single selected file is used instead.
                if (filesToAdd == null || filesToAdd.length < 1) {
                    filesToAdd = new File[1];
                    filesToAdd[0] = fileChooser.getSelectedFile();
                }

                for (int i = 0; i < filesToAdd.length; i++) {
                    // Make sure that the file does not already exist in the list of files
                    final String fileNameStr;

                    try {
                        fileNameStr = Util.processFileChooserFilename(filesToAdd[i].getCanonicalPath(), fileChooser);

                        // Files that Util.isFile rejects, or that are already listed, are skipped
                        // without a message.
                        if (Util.isFile(fileNameStr)
                                && !fileAlreadyExistsInSourceFileList(new File(fileNameStr))) {
                            // Binary program types accept only a single file whose extension is in
                            // getSourceCodeFormat; every other type appends each accepted file.
                            if (newProjectWizard.getNewProject().getProgram() instanceof BinaryProgram) {
                                int lastDotIndex = fileNameStr.lastIndexOf('.');

                                String[] SourceCodeFormat = ((BinaryProgram) newProjectWizard.getNewProject().getProgram()).getSourceCodeFormat();
                                // Lowercasing lets "PROG.ELF" match an "elf" entry; the bounds
                                // test below rejects a name with no dot (index -1) and a name
                                // ending in a dot, such as "prog.", where the dot sits at length -
                                // 1.
                                String extension = fileNameStr.substring(lastDotIndex + 1);
                                extension = extension.toLowerCase();

                                // Enforce that the extension is in the SourceCodeFormat
                                if (lastDotIndex < 0 || lastDotIndex > fileNameStr.length() - 2
                                        || !Arrays.asList(SourceCodeFormat).contains(extension)) {
                                    /*
                                     *    Properly formats extension names.
                                     *    Ex: [bin, axf, elf] => ".bin, .axf or .elf"
                                     */
                                    String SourceCodeFormatText = Arrays.asList(SourceCodeFormat).toString()
                                            .replaceAll("(^\\[|\\]$)", "") // Remove beginning brackets and ending brackets
                                            .replaceAll(", ", ", .")       // Adds period after each separator
                                            .replaceAll("^", ".");         // Adds period at beginning
                                    // Only the last comma is replaced, so two formats [axf, elf]
                                    // read ".axf or .elf", and a single format such as [bin] stays
                                    // ".bin".
                                    if (SourceCodeFormat.length > 1) { // Replaces the last comma with " or"
                                        SourceCodeFormatText = SourceCodeFormatText.substring(0, SourceCodeFormatText.lastIndexOf(',')) + " or"
                                                + SourceCodeFormatText.substring(SourceCodeFormatText.lastIndexOf(',') + 1);
                                    }

                                    JOptionPane.showMessageDialog(this,
                                            "Error: the specified file \"" + fileNameStr + "\" does not "
                                            + "have a " + SourceCodeFormatText + " file extension!",
                                            "New Project Wizard", JOptionPane.WARNING_MESSAGE);
                                } else {

                                    // Check if there are multiple binary file types
                                    int response = JOptionPane.YES_OPTION;

                                    // Each format already in the list brings up its own confirm
                                    // dialog, and only the answer to the last one counts; when no
                                    // binary is listed, the response stays YES and the file is
                                    // added.
                                    for (String otherExtension : SourceCodeFormat) {
                                        if (findExtensionInSourceFileList(otherExtension) > -1) {
                                            response = JOptionPane.showConfirmDialog(this, "Replace existing "
                                                    + otherExtension.toUpperCase() + " file with the specified "
                                                    + extension.toUpperCase() + " file?",
                                                    "New Project Wizard", JOptionPane.YES_NO_OPTION);
                                        }
                                    }

                                    if (response == JOptionPane.YES_OPTION) {
                                        // Clearing before adding keeps at most one binary file in
                                        // the list; both steps fire the list listener, so the
                                        // program's source list follows.
                                        sourceFilesListModel.removeAllElements();
                                        sourceFilesListModel.addElement(fileNameStr);
                                    }
                                }
                            } else {
                                sourceFilesListModel.addElement(fileNameStr);
                            }
                        }
                    } catch (IOException e) {
                        // A canonical-path failure skips just that file; the rest of the selection
                        // is still processed.
                        JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \""
                                + filesToAdd[i].getAbsolutePath() + "\". Skipping.", "New Project Wizard",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
                break;
            default:
        }

        // Revalidates whether the dialog was approved or cancelled.
        validateCard();

    }//GEN-LAST:event_btnAddActionPerformed

    /**
     * If any selected entry is a sample file, nothing is removed at all; otherwise entries are
     * removed from the highest selected index down so the lower indices stay valid.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // Do not allow the user to remove sample source files
        int[] selIndices = lstSourceFiles.getSelectedIndices();

        for (int i = 0; i < selIndices.length; i++) {
            if (sourceFilesListModel.getElementAt(selIndices[i]) instanceof SampleSourceFile) {
                JOptionPane.showMessageDialog(this, "Sample source files cannot be removed!",
                        "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Delete all selected elements starting with the bottom
        for (int i = selIndices.length - 1; i >= 0; i--) {
            sourceFilesListModel.removeElementAt(selIndices[i]);
        }

        validateCard();
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDownActionPerformed
        btnUpDownActionPerformed(evt);
    }//GEN-LAST:event_btnDownActionPerformed

    private void btnUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpActionPerformed
        btnUpDownActionPerformed(evt);
    }//GEN-LAST:event_btnUpActionPerformed

    /**
     * Single-selection dialog with the Tcl filter, opening in the folder of the current Tcl text
     * when Util.isFile accepts it and in the project directory otherwise.
     */
    private void btnBSPTclBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnBSPTclBrowseActionPerformed
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(tclExtensionFilter);
        fileChooser.setDialogTitle("Select Tcl script file");
        fileChooser.setMultiSelectionEnabled(false);

        // Start in the directory of the current Tcl file if it's valid
        String selFileName;

        if ((selFileName = txtBSPTcl.getText()) != null && Util.isFile(selFileName)) {
            // The folder is the text before the last '/' of the current Tcl path.
            fileChooser.setCurrentDirectory(new File(selFileName.substring(0, selFileName.lastIndexOf('/'))));
        } else {
            fileChooser.setCurrentDirectory(new File(newProjectWizard.getNewProject().getProjectDirectoryString()));
        }

        fileChooser.setSelectedFile(new File(""));

        switch (fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION: {
                try {
                    File selectedFile;

                    if ((selectedFile = fileChooser.getSelectedFile()) != null) {
                        // Setting the text fires the Tcl document listener, which stores the path
                        // in the program before validateCard runs below.
                        txtBSPTcl.setText(Util.processFileChooserFilename(
                                selectedFile.getCanonicalPath(), fileChooser));
                    }
                } // Show an error message if the file path cannot be retrieved
                catch (Exception e) {
                    // Any exception here, not only an I/O one, shows an error and returns without
                    // revalidating.
                    JOptionPane.showMessageDialog(this, "Error retrieving file path. ("
                            + e + ")", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Scroll to the right-most position of the Tcl file name in the text box
                txtBSPTcl.setCaretPosition(txtBSPTcl.getText().length());
            }
            break;
            default:
        }

        validateCard();
    }//GEN-LAST:event_btnBSPTclBrowseActionPerformed

    /**
     * Copies the checkbox state into the program on every item event, ticking or unticking, then
     * revalidates; for types without options it only revalidates.
     */
    private void chkEmulateUnimpInstItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkEmulateUnimpInstItemStateChanged
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            program.setEmulateUnimplInstructions(chkEmulateUnimpInst.isSelected());
        }

        validateCard();
    }//GEN-LAST:event_chkEmulateUnimpInstItemStateChanged

    /**
     * Same pattern for the small C library box: the program's flag follows each change of the box,
     * then the card is revalidated.
     */
    private void chkUseSmallCLibItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkUseSmallCLibItemStateChanged
        ProgramType programType = newProjectWizard.getNewProject().getProgram();

        if (programType instanceof ProgramWithOptions) {
            ProgramWithOptions program = (ProgramWithOptions) programType;

            program.setUseSmallCLibrary(chkUseSmallCLib.isSelected());
        }

        validateCard();
    }//GEN-LAST:event_chkUseSmallCLibItemStateChanged

    /**
     * Returns the live model rather than a copy; changes made through it fire the same listeners
     * as the user's own edits.
     */
    public DefaultListModel getSourceFilesListModel() {
        return sourceFilesListModel;
    }

    public JCheckBox getChkEmulateUnimpInst() {
        return chkEmulateUnimpInst;
    }

    public JCheckBox getChkUseSmallCLib() {
        return chkUseSmallCLib;
    }

    public JCheckBox getInlcudeSystemInfoFileCheckBox() {
        return includeSystemInfoCheckBox;
    }

    /**
     * Each of these setters changes the field text and so fires its document listener once
     * initCard has run, storing the value in the program and revalidating as if the user had typed
     * it.
     */
    public void setTxtBSPTcl(String newTxtBSPTcl) {
        txtBSPTcl.setText(newTxtBSPTcl);
    }

    public void setTxtCompilerFlags(String newTxtCompilerFlags) {
        txtCompilerFlags.setText(newTxtCompilerFlags);
    }

    public void setTxtLinkerFlags(String newTxtLinkerFlags) {
        txtLinkerFlags.setText(newTxtLinkerFlags);
    }

    public void setTxtStartSymbol(String newTxtStartSymbol) {
        txtStartSymbol.setText(newTxtStartSymbol);
    }
}
