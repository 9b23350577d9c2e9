/*
 * Builds or edits a Project through six tab cards in a Swing dialog, seeding the controls from
 * Globals.gDefaults for a new project or from Globals.gProject when editing. Each card gets this
 * dialog and its index, and reports its own validity. After every navigation step, updateUI
 * recomputes the buttons, which tabs are enabled, whether the Memory Settings tab is present, and
 * the message list for the current card. Next, Back and tab clicks all set currentCardIndex,
 * validate that card and call updateUI. Finish creates the project directory, installs newProject
 * as Globals.gProject, notifies the UI, copies program files and records OK; otherwise showDialog
 * returns CANCEL.
 */
package monitor.project.ui.newproject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import monitor.Defaults;
import monitor.Globals;
import monitor.architecture.armA9.ArmA9;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.project.program.NoProgram;
import monitor.project.program.ProgramWithOptions;
import monitor.project.program.ProgramWithSourceFiles;
import monitor.systeminfo.SystemInfo;

/**
 * A wizard to guide user to create a new project / modify an existing project
 */
public final class NewProjectWizard extends javax.swing.JDialog {

    /** Defines the possible user actions when the wizard Dialog closes. */
    public enum DlgAction {
        OK, CANCEL
    }

    /** The project under creation. */
    private final Project newProject;

    /**
     * Returns the project the cards fill in; after a successful Finish the same object is also
     * Globals.gProject.
     */
    public Project getNewProject() {
        return newProject;
    }

    /** Whether this is a newly created project */
    private final boolean isNewProject;    

    /** The wizard cards. */
    public final NewProjectWizardCard[] cards;

    /** The number of  wizard cards used in the wizard */
    public static final int NUMBER_OF_CARDS = 6;

    /**
     * These indexes follow the order initComponents adds the tabs and the constructor fills cards,
     * so a tab index equals a card index; index 4 is the tab titled "Connection Settings".
     */
    public static final int CARD_NAME_AND_DIRECTORY_INDEX = 0;
    public static final int CARD_SYSTEM_INDEX = 1;
    public static final int CARD_PROGRAM_TYPE_INDEX = 2;
    public static final int CARD_PROGRAM_DETAILS_INDEX = 3;
    public static final int CARD_SYSTEM_PARAMETERS_INDEX = 4;
    public static final int CARD_MEMORY_SETTINGS_INDEX = 5;

    /** The index of the current wizard card. */
    private int currentCardIndex = 0;

    /** The dialog action taken by the user. */
    private DlgAction dlgActionTaken;
    
    /** Error/Info messages to be shown by the wizard */
    private List<MessageItem> messages;

    /**
     * Holds only the messages whose sourceCard is the current card; updateUI clears and refills it
     * from messages.
     */
    DefaultListModel messagesListModel; 

    /**
     * The tab name for memory-settings tab. 
     * The name is stored (instead of hard-coded constant) - so that the tab can be removed (in case it is not necessary)
     * and added later (if required to be displayed at a later stage)
     */
    String memorySettingsTabTitle = "";
    
    /** Constructor
     * @param parent the dialog's parent frame.
     * @param modal whether the dialog is modal.
     * @param newProjectFlag Whether this is a new project
     */
    public NewProjectWizard(final java.awt.Frame parent, final boolean modal, boolean newProjectFlag) {

        // initComponents must run first, because the centering below uses the packed bounds and
        // every later step uses the created components.
        super(parent, modal);
        initComponents();

        // Center dialog in parent
        Rectangle parentRect = parent.getBounds();
        Rectangle thisRect = this.getBounds();
        // Centers the dialog horizontally on the parent: a parent 1000 wide at x 100 and a dialog
        // 600 wide give (1000 - 600) / 2 + 100 = 300.
        thisRect.x = ((parentRect.width - thisRect.width) / 2) + parentRect.x;
        thisRect.y = ((parentRect.height - thisRect.height) / 2) + parentRect.y;
        this.setBounds(thisRect);

        // The packed size becomes the minimum size that the resize listener enforces.
        this.setMinimumSize(thisRect.getSize());

        // Width may grow but is clamped up to the minimum; height is always reset to the minimum
        // height, so the dialog can only change width.
        addComponentListener(new ComponentAdapter() { // Ensure that Dialog size does not go below minimum size

            public void componentResized(ComponentEvent e) {

                Dimension newSize = e.getComponent().getSize();
                Dimension minSize = e.getComponent().getMinimumSize();

                if (newSize.width < minSize.width) {
                    newSize.width = minSize.width;
                }

                newSize.height = minSize.height;
                e.getComponent().setSize(newSize);
            }

        });

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Created before loadSettingsOnInit, which writes the reset flag and linker sections
        // straight into it.
        newProject = new Project();

        // A Vector is used for the message list, which addMessage, removeMessage and updateUI
        // iterate.
        messages = new Vector<MessageItem>();

        messagesListModel = new DefaultListModel();
        lstMessages.setModel(messagesListModel);

        final MessagesListRenderer messagesListRenderer = new MessagesListRenderer();
        lstMessages.setCellRenderer(messagesListRenderer);
        
        // Array order matches the tab order, so cards[i] is the component on tab i while all six
        // tabs are present.
        cards = new NewProjectWizardCard[NUMBER_OF_CARDS];
        cards[0] = cardNameDir;
        cards[1] = cardSystem;
        cards[2] = cardProgType;
        cards[3] = cardProgSettings;
        cards[4] = cardSystemSettings;
        cards[5] = cardMemSettings;

        // The title is kept so updateUI can re-add the Memory Settings tab with the same title
        // after it has removed it.
        memorySettingsTabTitle = cardTabs.getTitleAt(5);
        isNewProject = newProjectFlag;
        
        // initialize all cards, last one first
        for (int i = cards.length - 1; i >= 0; i--) {
            // Each card receives this dialog and its own index; the loop runs from index 5 down to
            // 0.
            cards[i].initCard(this, i);
        }

        // Editing copies the open project into the controls; a new project starts from the global
        // defaults.
        if (!isNewProject) {
            loadSettingsOnInit();
        } else {
            loadDefaultSettings();
        }

        currentCardIndex = 0;
        // Only the first card is validated here; updateUI then reads every card's validity to set
        // the buttons and tabs.
        cards[currentCardIndex].validateCard(this);
        cardTabs.setSelectedIndex(currentCardIndex);

        updateUI();
    }

    /**
     * Loads default settings as defined in global Defaults object
     */
    private void loadDefaultSettings() {

        // The project directory and name are copied as given; for the choices below, an empty
        // default string leaves the combo box as the card set it.
        final Defaults gDef = Globals.gDefaults;        
        
        cardNameDir.setTxtProjectDir(gDef.getDirectoryPath());
        cardNameDir.setTxtProjectName(gDef.getProjectName());
        
        JComboBox tmpCmbBox;
        Object curItem;
        
        String archStr = gDef.getArchitectureStr();
        if (!archStr.isEmpty()) {
            tmpCmbBox = cardNameDir.getCmbArchitecture();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                // Items are matched by toString against the stored string; if no item matches, the
                // selection is unchanged.
                if ((curItem.toString()).equals(archStr)) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        
        // This method is only called for a new project, so this call enables the name, directory
        // and architecture fields.
        cardNameDir.setFieldsEnabled(isNewProject);

        // System Settings Card
        tmpCmbBox = cardSystem.getCmbSelectSystem();
        String systemStr = gDef.getSystemStr();
        if (!systemStr.isEmpty()) {
            // sample systems start at index 2
            for (int i = 2; i < tmpCmbBox.getItemCount(); i++) {
                SamplesStore.SampleSystem curItem2 = (SamplesStore.SampleSystem) tmpCmbBox.getItemAt(i);
                // A sample system is picked only if both its architecture equals the default
                // architecture string and its display name equals the default system name.
                if ((curItem2.systemParameters.architecture.equals(archStr)) &&
                        (curItem2.displayName.equals(systemStr))) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        // Prog Type Card
        tmpCmbBox = cardProgType.getCmbProgramType();
        String progType = gDef.getProgramTypeString();
        if (!progType.isEmpty()) {
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if (curItem.toString().equals(progType)) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }

            // The sample-program checkbox is touched only when a default program type was given;
            // otherwise it keeps the state the card gave it.
            cardProgType.getChkSampleProgram().setEnabled((isNewProject) && !progType.isEmpty());
        }
    } // loadDefaultSettings
    
    /**
     * Loads the wizard settings with the settings in currently open project/UI settings
     * To be called at the start of execution - when the wizard opens.
     */
    private void loadSettingsOnInit() {

        // Replaces the "New Project Wizard" title set in initComponents, because this path edits
        // an existing project.
        setTitle("Project Settings Wizard");

        JComboBox tmpCmbBox;
        Object curItem;
        
        // Values are copied from the open project into the controls, not into newProject; only the
        // reset flag and linker sections are written to newProject directly.
        Project tmpProject = Globals.gProject;
        SystemInfo systemInformation = tmpProject.getSystemInfo();
        
        // Name And Dir Card
        if (tmpProject.getProjectDirectoryString() != null) {
            cardNameDir.setTxtProjectDir(tmpProject.getProjectDirectoryString());
        }
        if (tmpProject.getProjectName() != null) {
            cardNameDir.setTxtProjectName(tmpProject.getProjectName());
        }
        if (tmpProject.getArch() != null) {
            tmpCmbBox = cardNameDir.getCmbArchitecture();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(tmpProject.getArch().toString())) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        
        // isNewProject is false on this path, so name, directory and architecture are locked while
        // editing.
        cardNameDir.setFieldsEnabled(isNewProject);

        // System Settings
        if (tmpProject.getSampleSystem() != null) {
            tmpCmbBox = cardSystem.getCmbSelectSystem();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(tmpProject.getSampleSystem().toString())) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            // custom system - select it and load its SOF and system info files
            tmpCmbBox = cardSystem.getCmbSelectSystem();

            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(cardSystem.getCustomSysString())) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }

            // The SOF and system-info file names are shown only for a custom system.
            cardSystem.setTxtSOF(tmpProject.getSOFFileName());
            cardSystem.setTxtSysInfoFile(systemInformation.getSystemFileName());
        }
        // tmpCmbBox is the system combo box in both branches, so the system choice is locked while
        // editing.
        tmpCmbBox.setEnabled(isNewProject);

        // Prog Type Card
        if (tmpProject.getProgram() != null) {
            tmpCmbBox = cardProgType.getCmbProgramType();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(tmpProject.getProgram().toString())) {
                    tmpCmbBox.setSelectedIndex(i);
                    break;
                }
            }

        // Prog Settings Card
            if (!(tmpProject.getProgram() instanceof NoProgram)) {
                // Every program that is not a NoProgram has source files; only a ProgramWithOptions
                // (not an ELF/SREC program) has options.
                String[] tempSource = ((ProgramWithSourceFiles) tmpProject.getProgram()).getSourceFiles();
                for (String tempSource1 : tempSource) {
                    cardProgSettings.getSourceFilesListModel().addElement(tempSource1);
                }

                if (tmpProject.getProgram() instanceof ProgramWithOptions) {
                    // Program options: BSP tcl file, flags and start symbol
                    ProgramWithOptions tmpProg = (ProgramWithOptions) tmpProject.getProgram();

                    // Sets each checkbox to the opposite of the stored value and then clicks it,
                    // so it ends at the stored value and its action listeners run as for a user
                    // click: stored true becomes false, then the click makes it true.
                    cardProgSettings.getChkEmulateUnimpInst().setSelected(!tmpProg.getEmulateUnimplInstructions());
                    cardProgSettings.getChkEmulateUnimpInst().doClick();
                    cardProgSettings.getChkUseSmallCLib().setSelected(!tmpProg.getUseSmallCLibrary());
                    cardProgSettings.getChkUseSmallCLib().doClick();
                    cardProgSettings.setTxtBSPTcl(tmpProg.getBspTclFileName());
                    cardProgSettings.setTxtCompilerFlags(tmpProg.getCompilerFlags());
                    cardProgSettings.setTxtLinkerFlags(tmpProg.getLinkerFlags());
                    cardProgSettings.setTxtStartSymbol(tmpProg.getStartSymbol());
                }
            }
        }
        // The sample-program option is available only when creating a project.
        cardProgType.getChkSampleProgram().setEnabled(isNewProject);

        // System Settings Card
        if (tmpProject.getCPU() != null) {            
            // The processor is matched by toString; no match leaves the card's default.
            tmpCmbBox = cardSystemSettings.getcmbProcessor();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(tmpProject.getCPU().toString())) {
                    tmpCmbBox.setSelectedIndex(i);                    
                    break;
                }
            }
        }
        
        if (tmpProject.getCableName() != null) {
            cardSystemSettings.setSelectedCable(tmpProject.getCableName());
        }
        
        // Only ArmA9 projects show the checkbox, whose state is the inverse of the reset flag; the
        // flag itself is copied to newProject for every architecture.
        if (tmpProject.getArch() instanceof ArmA9) {
            cardSystemSettings.getDontResetProcessor().setState(!tmpProject.getResetProcessorDuringLoad());
        }
        newProject.setResetProcessorDuringLoad(tmpProject.getResetProcessorDuringLoad());
        
        if (tmpProject.getTerminalConnection() != null) {
            tmpCmbBox = cardSystemSettings.getcmbTerminal();
            for (int i = 0; i < tmpCmbBox.getItemCount(); i++) {                
                curItem = tmpCmbBox.getItemAt(i);
                if ((curItem.toString()).equals(tmpProject.getTerminalConnection().toString())) {
                    tmpCmbBox.setSelectedIndex(i);                    
                    break;
                }
            }
        } else { // null - set to none
            // A project without a terminal connection selects the first entry, which the code
            // treats as none.
            cardSystemSettings.getcmbTerminal().setSelectedIndex(0);            
        }
        
        String mode;
        // The linker mode is derived from the first linker section: an empty list or a first
        // section named .vectors or .reset gives "Exceptions", and any other name, for example
        // .text, gives "Basic".
        if (tmpProject.getProgram() instanceof ProgramWithOptions) {
           ArrayList<LinkerSection> tmpSections = ((ProgramWithOptions)tmpProject.getProgram()).linkerSections;
           if (tmpSections.isEmpty()) {
               mode = "Exceptions";
           } else if (tmpSections.get(0).getName().equals(".vectors") || tmpSections.get(0).getName().equals(".reset")) {
               mode = "Exceptions";
           } else {                
               mode = "Basic";
           }
           
           for (int i = 0; i < cardMemSettings.getCmbLinkerSectionsMode().getItemCount(); i++) {               
               curItem = cardMemSettings.getCmbLinkerSectionsMode().getItemAt(i);
               if (curItem.toString().equals(mode)) {
                   cardMemSettings.getCmbLinkerSectionsMode().setSelectedIndex(i);                    
                   break;
               }
           }
           ((ProgramWithOptions)newProject.getProgram()).linkerSections = tmpSections;
           cardMemSettings.getLinkerSectionsView().updateView(((ProgramWithOptions)tmpProject.getProgram()));
        }
    } // loadSettingsOnInit
    
    /**
     * Moves to the given card and returns the previous index. An index at or past the tab count is
     * ignored, so index 5 is rejected while the Memory Settings tab is hidden; the same index does
     * nothing.
     */
    public int setCardIndex(int index) {
        final int old_index = currentCardIndex;
        if (index < cardTabs.getTabCount()) {
            if (index != old_index) {
                currentCardIndex = index;
                cardTabs.setSelectedIndex(currentCardIndex);
                cards[currentCardIndex].validateCard(this);
                updateUI();
            }
        }
        return old_index;
    }

    /**
     * Displays the dialog and returns the action performed by the user.
     * @return the user's action.
     */
    public DlgAction showDialog() {
        // Preset to CANCEL so that Cancel, the window close button or a failed Finish all report
        // CANCEL. For a modal dialog, setVisible blocks until the dialog is disposed.
        dlgActionTaken = DlgAction.CANCEL;
        setVisible(true);
        return dlgActionTaken;
    }

    /**
     * Updates the dialog GUI elements according to the validity of each card. Disables / enables the navigation buttons and tabs.
     */
    protected void updateUI() {
        // Finish needs all six cards valid, including the memory card even while its tab is
        // hidden.
        boolean allCardsValid = true;
        for (int i = 0; i < NUMBER_OF_CARDS; i++) {
            allCardsValid &= cards[i].isCardValid();
        }
        btnFinish.setEnabled(allCardsValid);

        btnBack.setEnabled(currentCardIndex != 0);

        // Next requires a following card and a valid current card. On the connection card (index
        // 4) it is also disabled unless memory settings are needed, because then no card follows.
        btnNext.setEnabled((currentCardIndex + 1) < NUMBER_OF_CARDS
                && cards[currentCardIndex].isCardValid()
                && (memorySettingsRequired() || currentCardIndex != CARD_SYSTEM_PARAMETERS_INDEX));

        // Keeps the tab count at 6 when memory settings are needed and at 5 otherwise; removing
        // tab 5 can change the selection and fire cardTabsStateChanged.
        if (memorySettingsRequired()) {
            if (cardTabs.getTabCount() < NUMBER_OF_CARDS) {
                cardTabs.addTab(memorySettingsTabTitle, cards[CARD_MEMORY_SETTINGS_INDEX]);
            }
        }else{
            if (cardTabs.getTabCount() >= NUMBER_OF_CARDS) {
                cardTabs.removeTabAt(CARD_MEMORY_SETTINGS_INDEX);
            }
        }

        // nextTabsReady is true only if every card after the current one is valid.
        boolean nextTabsReady = true;
        final boolean nextReady = btnNext.isEnabled();
        final int tabCount =  cardTabs.getTabCount();
        for (int i = currentCardIndex+1; i < tabCount ; i++) {
            nextTabsReady &= cards[i].isCardValid();
        }
        for (int i = currentCardIndex+1; i < tabCount ; i++) {
            // The tab right after the current one follows the Next button; farther tabs also need
            // all later cards valid. For example, on card 1, tab 2 matches Next, and tab 3 opens
            // only if cards 2 through 5 are all valid.
            if (i == currentCardIndex+1 ) { //immediate next card tab must be clickable
                cardTabs.setEnabledAt(i , nextReady);
            }
            else
                cardTabs.setEnabledAt(i ,nextTabsReady && nextReady);
        }
        
        // The list is rebuilt on each call, so messages added or removed since the last call
        // appear only after updateUI runs.
        messagesListModel.removeAllElements();
        for (MessageItem msgItem : messages) {
            if (msgItem.sourceCard == currentCardIndex) {
                messagesListModel.addElement(msgItem);
            }
        }

    } // updateUI

    protected enum MessageType {
        INFO, ERROR
    }

    /** Adds a message to the messages list; if the source object already has a message, that message is replaced.
     * @param message the error message.
     * @param messageType whether the message is an error or an info.
     * @param sourceObject the source Object causing the issue (same object can cause just one error at a time).
     * @param sourceCard the index of the card the message belongs to
     */
    protected void addMessage(final String message, final MessageType messageType, final Object sourceObject, int sourceCard) {
        // Sources are compared by identity, so each source object has at most one message; a
        // replaced message keeps its original sourceCard.
        for (MessageItem msgItem : messages) {
            if (msgItem.sourceObject == sourceObject) {
                msgItem.message = message;
                msgItem.messageType = messageType;
                return;
            }
        }

        messages.add(new MessageItem(message, messageType, sourceObject, sourceCard));
    }

    /**
     * Removes a message from the messages list, if such a message exists.
     * @param sourceObject the source Object for which the message was added.
     */
    protected void removeMessage(final Object sourceObject) {
        // Removes the first match and returns at once, which avoids iterating further after the
        // list was changed.
        for (MessageItem msgItem : messages) {
            if (msgItem.sourceObject == sourceObject) {
                messages.remove(msgItem);
                return;
            }
        }
    }

    /** Returns true if the Memory Settings card should be displayed */
    private boolean memorySettingsRequired() {
        // A project with no program yet never needs memory settings.
        return newProject.getProgram() != null && newProject.getProgram().areMemorySettingsRequired();
    }

    /**
     * Message text and type can be replaced by addMessage; the source object and owning card index
     * stay fixed.
     */
    private static class MessageItem {

        public String message;
        public MessageType messageType;
        public final Object sourceObject;
        public final int sourceCard;

        public MessageItem(String message, MessageType messageType, Object sourceObject, int sourceCard) {
            this.message = message;
            this.messageType = messageType;
            this.sourceObject = sourceObject;
            this.sourceCard = sourceCard;
        }

        @Override
        public String toString() {
            // DefaultListCellRenderer shows this string as the row text.
            return message;
        }


    }

    /**
     * Renders (colors) the Error/Info messages list according to the message type.
     */
    private static class MessagesListRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean hasFocus) {
            // The superclass sets text, background and default colors; only the foreground is then
            // replaced by message type.
            final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

            if (value instanceof MessageItem) {
                final MessageItem msgItem = (MessageItem) value;

                // Errors draw red and info draws blue; selected rows use pink and yellow instead.
                switch (msgItem.messageType) {
                    case ERROR:
                        label.setForeground(isSelected ? Color.PINK : Color.RED);
                        break;
                    case INFO:
                        label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
                        break;
                }
            }

            return label;
        } // getListCellRendererComponent

    } // MessagesListRenderer

    /**
     * A cell renderer drawing the first combo-box item in italics.
     */
    protected static class ComboBoxListRenderer extends DefaultListCellRenderer {

        /**
         * Draws the first GUI component (combo-box item) in italics. Delegates all other items rendering to super.
         * Returns the item rendered component object.
         * @param list the list object being rendered.
         * @param value the list item Object.
         * @param index the list item index.
         * @param isSelected whether the item is selected.
         * @param hasFocus whether the item has focus.
         * @return the component to render.
         */
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean hasFocus) {

            // Swing passes index -1 when painting a combo box's closed display, so only the first
            // entry in the open list is italic, not the displayed selection.
            if (index != 0) {
                return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            }

            final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

            final Font prevfont = label.getFont();
            // Only the style changes; family and size come from the existing font.
            label.setFont(prevfont.deriveFont(Font.ITALIC));

            return label;
        }

    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds every component and the layout; all card fields are created here before the
        // constructor places them in cards.
        btnCancel = new javax.swing.JButton();
        btnFinish = new javax.swing.JButton();
        btnNext = new javax.swing.JButton();
        btnBack = new javax.swing.JButton();
        pnlMain = new javax.swing.JPanel();
        cardTabs = new javax.swing.JTabbedPane();
        cardNameDir = new monitor.project.ui.newproject.NameDirCard();
        cardSystem = new monitor.project.ui.newproject.SystemCard();
        cardProgType = new monitor.project.ui.newproject.ProgTypeCard();
        cardProgSettings = new monitor.project.ui.newproject.ProgSettingsCard();
        cardSystemSettings = new SystemSettingsCard();
        cardMemSettings = new monitor.project.ui.newproject.MemorySettingsCard();
        sepMain = new javax.swing.JSeparator();
        scrollErrors = new javax.swing.JScrollPane();
        lstMessages = new javax.swing.JList();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("New Project Wizard");

        btnCancel.setMnemonic('C');
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnFinish.setMnemonic('F');
        btnFinish.setText("Finish");
        // Finish and Back start disabled; the constructor's updateUI call sets their real state.
        btnFinish.setEnabled(false);
        btnFinish.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFinishActionPerformed(evt);
            }
        });

        btnNext.setMnemonic('N');
        btnNext.setText("Next >");
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        btnBack.setMnemonic('B');
        btnBack.setText("< Back");
        btnBack.setEnabled(false);
        btnBack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBackActionPerformed(evt);
            }
        });

        // The CardLayout panel holds only the tabbed pane, so the tabs act as the wizard's pages.
        pnlMain.setLayout(new java.awt.CardLayout());

        cardTabs.setToolTipText("");
        cardTabs.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                cardTabsStateChanged(evt);
            }
        });
        // This tab order must match the CARD_*_INDEX constants and the cards array.
        cardTabs.addTab("File Settings", cardNameDir);
        cardTabs.addTab("System Settings", cardSystem);
        cardTabs.addTab("Program Type", cardProgType);
        cardTabs.addTab("Program Settings", cardProgSettings);
        cardTabs.addTab("Connection Settings", cardSystemSettings);
        cardTabs.addTab("Memory Settings", cardMemSettings);

        pnlMain.add(cardTabs, "card2");

        lstMessages.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstMessagesMouseClicked(evt);
            }
        });
        lstMessages.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                lstMessagesFocusLost(evt);
            }
        });
        scrollErrors.setViewportView(lstMessages);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlMain, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(sepMain, javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(scrollErrors)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(btnBack)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnNext)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnFinish)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnCancel)))))
                .addContainerGap())
        );

        // Gives the four navigation buttons equal width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnBack, btnCancel, btnFinish, btnNext});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnlMain, javax.swing.GroupLayout.PREFERRED_SIZE, 502, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollErrors, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sepMain, javax.swing.GroupLayout.DEFAULT_SIZE, 9, Short.MAX_VALUE)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnFinish)
                    .addComponent(btnNext)
                    .addComponent(btnBack)
                    .addComponent(btnCancel))
                .addContainerGap())
        );

        // The packed size is what the constructor centers and uses as the minimum size.
        pack();
    } // initComponents

    /**
     * Closes without changing dlgActionTaken, so showDialog returns CANCEL.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {
        // The current card's finalCheck must pass before leaving it forward; Back has no such
        // check.
        if (!cards[currentCardIndex].finalCheck()) {
            return;
        }
        // skip the Program Settings card when the Program Type card is left with no program selected
        if (currentCardIndex == CARD_PROGRAM_TYPE_INDEX && (newProject.getProgram() != null && newProject.getProgram() instanceof NoProgram)) {
            // From the Program Type card with NoProgram this goes from 2 to 4.
            currentCardIndex+=2;
        } else
            currentCardIndex++;
        // Changing the selected tab also fires cardTabsStateChanged, which validates the same card
        // and updates the UI once more.
        cardTabs.setSelectedIndex(currentCardIndex);

        cards[currentCardIndex].validateCard(this);
        updateUI();
    }

    private void btnBackActionPerformed(java.awt.event.ActionEvent evt) {
        // Mirrors the Next skip: from card 4 with NoProgram it returns to card 2.
        if (currentCardIndex == CARD_SYSTEM_PARAMETERS_INDEX && (newProject.getProgram() != null && newProject.getProgram() instanceof NoProgram)){
            currentCardIndex -=2;
        }else
            currentCardIndex--;
        cardTabs.setSelectedIndex(currentCardIndex);
        cards[currentCardIndex].validateCard(this);
        updateUI();
    }

    private void lstMessagesMouseClicked(java.awt.event.MouseEvent evt) {
        // A double-click moves focus to the control that caused the message, when that source is a
        // Component.
        if (evt.getClickCount() == 2) {

            MessageItem msgItem = (MessageItem) lstMessages.getSelectedValue();
            if (msgItem != null && msgItem.sourceObject != null) {
                // go to the GUI component which caused the messages
                if (msgItem.sourceObject instanceof Component){
                    ((Component)msgItem.sourceObject).requestFocus();
                }
            }
        }
    }

    private void btnFinishActionPerformed(java.awt.event.ActionEvent evt) {

        // Only the current card's finalCheck runs here; the other cards are covered by Finish
        // being enabled only when every card is valid.
        if (!cards[currentCardIndex].finalCheck()){return;}    

        String projDirStr = newProject.getProjectDirectoryString();
        // The directory must exist before the project becomes the global one, the UI reloads it
        // and any files are copied into it. If it cannot be created, the dialog stays open and the
        // action stays CANCEL.
        File projDir = new File(projDirStr);
        if (!projDir.exists())
            if (!projDir.mkdirs()){
                JOptionPane.showMessageDialog(this, "Error creating new project directory. Choose another project directory.","New Project Wizard",JOptionPane.ERROR_MESSAGE);
                return;
            }
        // The new project becomes global before the UI reloads and before the sample and header
        // files are copied.
        Globals.gProject = newProject;
        // let the UI load the new project
        Globals.gUIManager.getUserInterface().currentProjectChanged();

        ((ProgSettingsCard)cards[CARD_PROGRAM_DETAILS_INDEX]).copySampleProgramFilesToProjectDir();

        ((ProgSettingsCard)cards[CARD_PROGRAM_DETAILS_INDEX]).copySystemSpecificHeaderFileIfSelected();

        dlgActionTaken = DlgAction.OK;

        // Records OK before disposing, so showDialog returns OK.
        dispose();
    }

    private void lstMessagesFocusLost(java.awt.event.FocusEvent evt) {
        // Clears the selection when focus leaves, so the highlighted colors do not stay on a row.
        lstMessages.clearSelection();
    }

    private void cardTabsStateChanged(javax.swing.event.ChangeEvent evt) {
        // While initComponents adds tabs one by one, the first addTab changes the selection before
        // cards exists; with fewer than five tabs the event is ignored. Five tabs remain valid
        // once the memory tab is removed.
        if (cardTabs.getTabCount()<5)
           return;
        // Tab index equals card index, because the only removable tab is the last one.
        currentCardIndex = cardTabs.getSelectedIndex();

        cards[currentCardIndex].validateCard(this);
        updateUI();
    }

    /**
     * Created in initComponents; the six card fields are also held in cards in tab order.
     */
    private javax.swing.JButton btnBack;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnFinish;
    private javax.swing.JButton btnNext;
    private monitor.project.ui.newproject.MemorySettingsCard cardMemSettings;
    private monitor.project.ui.newproject.NameDirCard cardNameDir;
    private monitor.project.ui.newproject.ProgSettingsCard cardProgSettings;
    private monitor.project.ui.newproject.ProgTypeCard cardProgType;
    private monitor.project.ui.newproject.SystemCard cardSystem;
    private monitor.project.ui.newproject.SystemSettingsCard cardSystemSettings;
    private javax.swing.JTabbedPane cardTabs;
    private javax.swing.JList lstMessages;
    private javax.swing.JPanel pnlMain;
    private javax.swing.JScrollPane scrollErrors;
    private javax.swing.JSeparator sepMain;
    // End of variables declaration
    
    /**
     * Recursively enables or disables a container uiObject.
     *
     * @param uiObjContainer the ui object container to enable/disable.
     * @param enabled whether to enable (true) or to disable (false) the object.
     */
    static void setContainerEnabledStatus(final Container uiObjContainer, final boolean enabled) {
        // Walks depth first, setting each child after its own children; the container passed in is
        // not itself changed.
        for (int compIndex = 0; compIndex < uiObjContainer.getComponentCount(); compIndex++) {
            Component curComponent = uiObjContainer.getComponent(compIndex);
            if (curComponent instanceof Container) {
                setContainerEnabledStatus((Container) curComponent, enabled);
            }
            curComponent.setEnabled(enabled);
        }
    }

    /**
     * Reports the flag given to the constructor, which decides between defaults and the open
     * project and whether name, system and sample fields are editable.
     */
    public boolean getIsNewProject() {
        return isNewProject;
    }
    
}
