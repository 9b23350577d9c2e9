package monitor.ui;

import static monitor.ui.EventNames.*;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.host.DownloadSystem;
import monitor.host.HostMachineInfo;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.BSPProgram;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithOptions;
import monitor.project.program.ProgramWithSourceFiles;
import monitor.project.ui.DownloadSystemDlg;
import monitor.project.ui.newproject.NewProjectWizard;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;
import monitor.ui.components.FileChooser;
import monitor.ui.dialogs.AboutDialog;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.GDBMessageView;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.FilePane;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.view.files.FilesView;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.BreakpointWindow;
import monitor.ui.windows.DisassemblyWindow;
import monitor.ui.windows.EditorWindow;
import monitor.ui.windows.FilesWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MemoryWindow;
import monitor.ui.windows.MessageWindow;
import monitor.ui.windows.RegisterWindow;
import monitor.ui.windows.TerminalWindow;
import monitor.ui.windows.TraceWindow;
import monitor.ui.windows.VariableWindow;
import monitor.ui.windows.WatchWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * {@link UserInterface} is the base class which is responsible for handling
 * events such as button clicks or menu item selections, creating the various
 * dockable windows, and maintaining the state of the various user interface
 * elements in the main window. It also displays information about the current
 * debugging session in the title bar. The {@link UserInterface} instance is
 * maintained by the {@link UIManager} (called via Globals.gUIManager).<br>
 * <br>
 * Each {@link UserInterface} instance utilizes the {@link Action} instances
 * within the current {@link UIManager} to setup menu items and button
 * actions.
 */
public abstract class UserInterface implements SessionListener, StatusListener, DebugEventListener
{
	// Programmer's note: When adding a project configuration setting, make sure
	// to put it in the separate event handler and then add its event ID to the
	// big handler
	
	
//-------------------------------------------------------------------------
// Variable(s)
//-------------------------------------------------------------------------
	/**
	 * A reference to the UI manager.
	 */
	protected UIManager uiManager;
	
	/**
	 * The main frame.
	 */
	protected JFrame mainFrame;
	
	/**
	 * The common file chooser for configuration files.
	 */
	protected FileChooser configFileChooser;
	
	/**
	 * Whether or not the user interface is in the process of compiling or
	 * loading a configuration.
	 */
	protected boolean isCompilingLoading;
	
	/**
	 * Flag used to specify whether a session is being started. This is needed
	 * because the start session event happens after the initial bring-up, so
	 * there's a short window of time between the connection to GDB and the
	 * execution of the first debugging operation.
	 */
	protected boolean isStartingSession;
	
	/**
	 * Whether or not a single step is currently in progress.
	 */
	protected boolean isSingleStep;
	
	/**
	 * Whether or not a continue is currently in progress.
	 */
	protected boolean isContinue;
	
	/**
	 * A map of UI strings, keyed by the STR_* id objects, so that the text
	 * shown by the program (e.g. the title "Intel FPGA Monitor Program") can
	 * be changed in one place.
	 */
	private Map<Object, String> stringMap;
	
	/**
	 * The various properties as specified via the command-line, and with
	 * methods such as {@link #setProperty(String, Object)},
	 * {@link #getProperty(String)}, etc.
	 */
	private Map<String, Object> properties;
	
//-------------------------------------------------------------------------
// Constructor(s)
//-------------------------------------------------------------------------
	/**
	 * Creates the user interface and registers it as session listener.
	 */
	public UserInterface()
	{
		properties = new HashMap<String, Object>();
		stringMap = new HashMap<Object, String>();
		
		// Set default property values
		isCompilingLoading = false;
		// Both defaults must exist before preInit. registerComponents, registerDockableWindows and
		// initDockingLayout cast PROPERTY_SHOW_DEBUG_WINDOW to Boolean, and unboxing a missing
		// value throws NullPointerException. 99.9 stays in place unless a -qII_version= argument
		// is given.
		setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);
		setProperty(PROPERTY_SPECIFIED_QUARTUS_II_VERSION, 99.9);
		
		// Set swing settings:
		javax.swing.UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
		
		// Register self as session listener
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		// Use the GDB-specific windows if the Nios II debugger is GDB-based
		if (NDebugger.class.getSuperclass().getName().equals(NGDBDebuggerOld.class.getName())) {
			// Decided once, by comparing the name of NDebugger's superclass with NGDBDebuggerOld.
			// registerComponents, registerDockableWindows, initDockingLayout, onSessionPreStart
			// and onSessionEnd all branch on this flag. They must agree, because the trace and gdb
			// components exist only when it is true.
			isGDBDebugger = true;
		}
	}
	
//-------------------------------------------------------------------------
// Public method(s) - setup
//-------------------------------------------------------------------------
	/**
	 * This method is called to signal that the program is about to exit.
	 */
	public void cleanup()
	{
	}
	
	/**
	 * This method is called by the UI manager before the main frame is
	 * created. It caches the UIManager reference and processes the
	 * command-line arguments.
	 * 
	 * @param	args	The command-line arguments that were sent to the
	 * 					program.
	 * 
	 * @return	Whether the initialization succeeds.
	 */
	public boolean preInit(String[] args, UIManager uiManager)
	{
		this.uiManager = uiManager;
		
		// Process command-line arguments designated for the interface:
		for (int i = 0; i < args.length; i++) {
			// -debug is matched case-insensitively, while -qII_version= is case-sensitive.
			if (args[i].equalsIgnoreCase("-debug")) {
				setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
			}
			else if (args[i].startsWith("-qII_version=")) {
				// The prefix always contains '=' at index 12, so the value is everything after it.
				// For example, -qII_version=16.1 stores 16.1. A value that is not a double throws
				// NumberFormatException out of preInit. A later duplicate argument overwrites an
				// earlier one.
				int equalSignLocation = args[i].indexOf('=');
				
				if (equalSignLocation != -1) {
					setProperty(PROPERTY_SPECIFIED_QUARTUS_II_VERSION, Double.parseDouble(args[i].substring(equalSignLocation+1)));
				}
			}
		}
		
		// Order and short-circuiting matter. The title strings are built from the base name at the
		// moment they are set. registerLoggerInterfaces looks up components that
		// registerComponents creates. A false result skips every later step.
		return (initStringTable() && registerComponents() && registerLoggerInterfaces());
	}
	
	/**
	 * This method is called by the UI manager just after the main frame is
	 * created.
	 * 
	 * @param	mainFrame	The application's main frame.
	 * 
	 * @return	Whether the initialization succeeds.
	 */
	public boolean init(JFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		// updateMainTitle needs STR_PROGRAM_BASE_NAME from initStringTable, because StringBuilder
		// throws NullPointerException on a null string.
		updateMainTitle();
		
		mainFrame.addWindowListener(new WindowAdapter() {
			// cleanup() runs after handleExitEvent returns, including when the user cancelled the
			// exit.
			public void windowClosing(WindowEvent e) {
				handleExitEvent(EVENT_EXIT, null);
				cleanup();
			}
		});
		
		// Short-circuits, so a false result skips the later steps. The dockables come from
		// components created during preInit.
		return (registerDockableWindows() &&
				registerEventHandlers() &&
				initEventActions());
	}
	
	/**
	 * This method is called by the UI to build the application's docking
	 * layout.
	 * 
	 * @param dockingPort			Component to be used for docking.
	 * 
	 * @return	Always true.
	 */
	public boolean initDockingLayout(DockingPort dockingPort)
	{
		// First, dock editor, disassembly, memory & watches - ordering
		// here is important:
		Dockable editor = uiManager.getDockable("editor");
		// editor and disassembly both go to the port's CENTER. Every later window is docked
		// relative to disassembly or a window docked after it, so disassembly must come before
		// them.
		DockingManager.dock(editor, dockingPort, "CENTER");
		
		Dockable disassembly = uiManager.getDockable("disassembly");
		DockingManager.dock(disassembly, dockingPort, "CENTER");
		
		Dockable breakpoint = uiManager.getDockable("breakpoints");
		disassembly.dock(breakpoint, "CENTER");
		
		Dockable memory = uiManager.getDockable("memory");
		disassembly.dock(memory, "CENTER");
		
		Dockable watch = uiManager.getDockable("watches");
		disassembly.dock(watch, "CENTER");
		
		// trace is registered only for the GDB-based debugger, so it can be docked only then.
		if (isGDBDebugger) {
			Dockable trace = uiManager.getDockable("trace");
			disassembly.dock(trace, "CENTER");
		}
		
		// Dock the message viewer/variables dockables at the south region:
		Dockable terminal = uiManager.getDockable("terminal");
		disassembly.dock(terminal, "SOUTH");
		DockingManager.setSplitProportion(terminal, 0.7f);
		
		Dockable generalMsgs = uiManager.getDockable("info_and_errors");
		terminal.dock(generalMsgs, "EAST");
		DockingManager.setSplitProportion(generalMsgs, 0.5f);
		
		// After info_and_errors splits the terminal's region, the 0.7 set above is replaced with
		// 0.5.
		DockingManager.setSplitProportion(terminal, 0.5f);
		
		if (isGDBDebugger) {
			Dockable gdbMsgs = uiManager.getDockable("gdb");
			generalMsgs.dock(gdbMsgs, "CENTER");
		}
		
		// debug_msgs exists only when -debug was given.
		if ((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)) {
			Dockable debug = uiManager.getDockable("debug_msgs");
			generalMsgs.dock(debug, "CENTER");
		}
		
		Dockable variables = uiManager.getDockable("variables");
		generalMsgs.dock(variables, "CENTER");

		// Dock the register window at the east region:
		Dockable registers = uiManager.getDockable("registers");
		disassembly.dock(registers, "EAST");
		DockingManager.setSplitProportion(registers, 0.8f);
		
		Dockable files = uiManager.getDockable("files");
		disassembly.dock(files, "WEST");
		DockingManager.setSplitProportion(files, 0.3f);
		
		// Make sure UI is set up correctly based on the stored preference:
		boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
		// Hides the editor, files and variables views when the stored preference has source-level
		// debugging off.
		setDisplayOnSourceLevelDebuggingEvent(!enabled);
		
		// Set active dockables to the disassembly & info/errors views:
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Deferred to the event queue so activation happens after the layout is in place.
				// info_and_errors is activated last.
				ActiveDockableTracker.requestDockableActivation(disassembly.getComponent(), disassembly, true);
				ActiveDockableTracker.requestDockableActivation(generalMsgs.getComponent(), generalMsgs, true);
			}
		});

		return true;
	}
	
//-------------------------------------------------------------------------
// Public getter/setter method(s)
//-------------------------------------------------------------------------
	public JFrame getMainFrame()
	{
		return this.mainFrame;
	}
	
	/**
	 * Sets a property with the specified property name to the given value.
	 * These properties would be prepared by this interface's preInit() method,
	 * so that they may be referenced later.<br>
	 * <br>
	 * <b>Note:</b> the property value may be an instance of type Boolean,
	 * Double, Object, etc. Therefore, the property value is of type Object,
	 * and simply be cast to the proper type in order to cast back to the
	 * desired type when extracting from the properties map.
	 * 
	 * @param	propName	The name of the property to be set.
	 * @param	propValue	The value to be assigned to the property.
	 */
	public final void setProperty(String propName, Object propValue)
	{
		// Place in array (no checks needed)
		properties.put(propName, propValue);
	}
	
	/**
	 * Grab a property with the specified property name from the properties
	 * map.<br>
	 * <br>
	 * <b>Note:</b> because this property would be of type Object (See
	 * {@link #setProperty(String, Object)}), the user is responsible for
	 * casting it to the appropriate type using the {@code (type)} syntax.
	 * 
	 * @param	propName	The name of the property to be extracted.
	 * 
	 * @return	The value of the property from the properties map, or null if
	 * 			not found.
	 */
	public Object getProperty(String propName)
	{
		return properties.get(propName);
	}
	
	/**
	 * Assigns the specified string to the specified string key id in the
	 * string table.
	 * 
	 * @param	id			The string table key to reference in source files.
	 * @param	newString	The new string to take the place of the old
	 * 						string. This will be displayed in output windows
	 * 						or dialog boxes.
	 */
	public void setString(Object id, String newString)
	{
		stringMap.put(id, newString);
	}

	/**
	 * Retrieves the string associated with the specified string key id from
	 * the string table.
	 * 
	 * @param	id			The string table key referenced within the source
	 * 						files.
	 * 
	 * @return	The string associated with the specified string key id.
	 */
	public String getString(Object id)
	{
		// Returns null for an id that initStringTable never set.
		return stringMap.get(id);
	}
	
	public boolean isCompilingLoading()
	{
		return isCompilingLoading;
	}
	
	public int getTabSize()
	{
		// Fixed at 4; no setting changes it.
		return 4;
	}

	/**
	 * Retrieves the disassembly view's component instance.
	 * 
	 * @return	The disassembly view's component instance.
	 */
	public InstructionDisplay getInstructionDisplay()
	{
		// The component registered as "disassembly" must be a DisassemblyWindow.
		DisassemblyWindow wnd = (DisassemblyWindow)uiManager.getComponentFactory().getComponent("disassembly");
		return wnd.getDisassemblyView();
	}
	
	/**
	 * Retrieves the memory view's component instance.
	 * 
	 * @return	The memory view's component instance.
	 */
	public MemoryDisplay getMemoryDisplay()
	{
		MemoryWindow wnd = (MemoryWindow)uiManager.getComponentFactory().getComponent("memory");
		return wnd.getMemoryView();
	}
	
	/**
	 * Retrieves the editor view's component instance.
	 * 
	 * @return	The editor view's component instance.
	 */
	public EditorView getEditorView()
	{
		return (EditorView)((EditorWindow)uiManager.getComponentFactory().getComponent("editor")).getEditorView();
	}

//-------------------------------------------------------------------------
// Public method(s)
//-------------------------------------------------------------------------
	public void handleExitEvent(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_EXIT)
		{
			if (Globals.gProject != null && Globals.gProject.isModified()) {
				// CLOSED_OPTION, from closing the dialog, matches no case, so the exit continues
				// as with No.
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(),
											   getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT),
											   getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE),
											   JOptionPane.YES_NO_CANCEL_OPTION)) {
				// handleConfigSaveEvent accepts EVENT_EXIT as its id. Its return value is not
				// checked, so the exit continues after a failed save.
				case JOptionPane.YES_OPTION:
					// Save project settings
					// Programmer's note: This function will happily do nothing if Project is null.
					handleConfigSaveEvent(eventId, event);
					break;
				
				case JOptionPane.NO_OPTION:
					// Do nothing - assume it's already been taken care of.
					break;
				
				case JOptionPane.CANCEL_OPTION:
					// Cancel exit
					return;
				}
			}
			
			// Check for saving any text tabs:
			EditorView eview = getEditorView();
			// askToSaveAll(true) returns a JOptionPane code, and only CANCEL_OPTION stops the
			// exit.
			int retVal = eview.getTextTabs().askToSaveAll(true);
			switch (retVal) {
			case JOptionPane.CANCEL_OPTION:
				// Cancel exit:
				return;
			}
			
			// Properly end any debugging session if there's one going on:
			if (Globals.gProject != null && Globals.gProject.getArch() != null &&
				Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().isInSession()) {
				// Polls every 100 ms until endSession succeeds, blocking the calling thread until
				// then. Interrupts are swallowed and polling continues.
				while (!Globals.gDebuggingSessionManager.endSession()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {}
				}
			}
			
			// Save recently loaded projects
			saveOpenRecentProjectMenu();
			
			// If all is well and good upon exit, we will store the preferences data:
			Globals.gPersistentData.store();
			
			// The session is ended, then the recent list and preferences are written, and only
			// then is the frame disposed.
			mainFrame.dispose();
		}
	}


	/**
	 * Globals.gProject is dereferenced without a check. The action is enabled only while a project
	 * exists and no session or compile/load is running.
	 */
	public void handleDownloadSystemEvent(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_DOWNLOAD_SYSTEM)
		{
			DownloadSystemDlg dialog = new DownloadSystemDlg (mainFrame, true);
			dialog.showDialog();
			
			// If the "Download" button was clicked, download system
			if (dialog.getDownloadClicked())
			{
				String sofFileName = Globals.gProject.getSOFFileName();
				
				// A missing or empty SOF name downloads nothing and shows no message.
				if (sofFileName!=null && sofFileName.length()>0)
				{
					if (!Globals.gHost.checkCable())
					{
						JOptionPane.showMessageDialog(mainFrame,
								"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
								"Download System - Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					else
					{
						launchSofDownloadThread(sofFileName);
					}
				}
			}
			// If "Cancel" was clicked, don't download system
			// Do nothing
		}

		postEventUpdateUI(eventId, event);
	}
	
	
	/**
	 * Enabled only for projects with an ArmA9 processor and no session. The worker checks for the
	 * processor again.
	 */
	public void handleConfigureHPSEvent(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_CONFIGURE_HPS)
		{
			if (!Globals.gHost.checkCable())
			{
				JOptionPane.showMessageDialog(mainFrame,
						"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
						"Download System - Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			else
			{
				launchPreloaderThread();
			}
		}

		postEventUpdateUI(eventId, event);
	}
	
	
	/**
	 * Ids other than the two tutorial events leave tutorialFile null and do nothing.
	 */
	public void handleTutorialEvent(Object eventId, ActionEvent event)
	{
		String tutorialFile = null;

		if (eventId == EVENT_ARM_A9_TUTORIAL)
		{
			tutorialFile = Globals.gHost.getMonitorProgramRootDir() + "/" + "tutorial" + "/" + "Intel_FPGA_Monitor_Program_ARM.pdf";
		}
		else if (eventId == EVENT_NIOS_II_TUTORIAL)
		{
			tutorialFile = Globals.gHost.getMonitorProgramRootDir() + "/" + "tutorial" + "/" + "Intel_FPGA_Monitor_Program_NiosII.pdf";
		}

		if (tutorialFile!=null)
		{
			try
			{
				HostMachineInfo.openPDFDocument(tutorialFile);
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(uiManager.getComponentFactory().getComponent("debug_client_main_window"),
						"Error launching PDF reader. (" + e +")",
						getString(STR_PROGRAM_BASE_NAME),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}
	

	/**
	 * Does nothing when no file tab is open. UndoRedo(true) undoes and UndoRedo(false) redoes. The
	 * second argument of showSearchBar selects replace mode, and the search is seeded with the
	 * current selection.
	 */
	public void handleEditEvent (Object eventID, ActionEvent event) {
		EditorView eview = getEditorView();
		TextTabbedPane textTabs = eview.getTextTabs();
		FilePane fp = textTabs != null ? textTabs.getCurrentFilepane() : null;
		
		if (fp != null) {
			// undo event
			if (eventID == EventNames.EVENT_UNDO) {
				fp.getTextArea().UndoRedo(true);
			}
			
			// redo event
			else if (eventID == EventNames.EVENT_REDO) {
				fp.getTextArea().UndoRedo(false);
			}
			
			// find event
			else if (eventID == EventNames.EVENT_FIND) {
				eview.showSearchBar(fp.getTextArea().getSelectedText(), false);
			}
			
			// replace event
			else if (eventID == EventNames.EVENT_REPLACE) {
				eview.showSearchBar(fp.getTextArea().getSelectedText(), true);
			}
		}
	}
	

	/**
	 * Stores the opposite of the current preference as "yes" or "no". Everything after the write
	 * uses the old value. For example, with enabled true, the preference becomes "no", the menu
	 * reads "Enable Source Level Debugging" and the views are hidden.
	 */
	public void handleTogglesSourceLevelDebuggingEvent (Object eventID, ActionEvent event)
	{
		// Event IDs
		if (eventID == EVENT_TOGGLE_SOURCE_LEVEL_DEBUG)
		{
			// Toggle the "enable-source-level-debugging" preference setting:
			boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
			String writeBack = enabled ? "no" : "yes";
			Globals.gPersistentData.set("enable-source-level-debugging", writeBack);
			
			// Update name of event action:
			Action action = uiManager.getEventAction(EVENT_TOGGLE_SOURCE_LEVEL_DEBUG);
			action.putValue(Action.NAME, (enabled ? "Enable" : "Disable") + " Source Level Debugging");
			setDisplayOnSourceLevelDebuggingEvent(enabled);

			// Forcibly update interface:
			postEventUpdateUI(eventID, event);
		}
	}
	
	
	/**
	 * hide closes the editor, files and variables dockables. Showing redisplays editor and files
	 * and docks variables back into info_and_errors.
	 */
	private void setDisplayOnSourceLevelDebuggingEvent (boolean hide)
	{
		Dockable editor = DockingManager.getDockable("editor");
		if (hide) {
			DockingManager.close(editor);
		}
		else {
			DockingManager.display(editor);
		}
		
		DockingManager.getDockable("disassembly");
		
		Dockable files = DockingManager.getDockable("files");
		if (hide) {
			DockingManager.close(files);
		}
		else {
			DockingManager.display(files);
		}
		
		// Redock variables window to general messages window:
		Dockable general = DockingManager.getDockable("info_and_errors");
		Dockable vars = DockingManager.getDockable("variables");
		if (hide) {
			DockingManager.close(vars);
		}
		else {
			general.dock(vars);
		}
	}
	
	
	public void handleAboutEvent(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_ABOUT)
		{
			// Show the about dialog
			AboutDialog dialog = new AboutDialog(mainFrame, true);
			dialog.setVisible(true);
		}
	}

	/**
	 * clearSession is called only when the new, load or recent handler reports success, so a
	 * cancelled dialog leaves the session state alone. EVENT_CONFIG_SYSTEM is handled by the first
	 * block and matches none of the later branches.
	 */
	public void handleConfigEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_CONFIG_SYSTEM) {
			if (handleConfigNewEvent(eventId, event)) {
				Globals.gDebuggingSessionManager.clearSession();
			}
		}

		if (eventId == EVENT_CONFIG_NEW)
		{
			if (handleConfigNewEvent(eventId, event)) {
				Globals.gDebuggingSessionManager.clearSession();
			}
		}
		else if (eventId == EVENT_CONFIG_LOAD)
		{
			if (handleConfigLoadEvent(eventId, event)) {
				Globals.gDebuggingSessionManager.clearSession();
			}
		}
		else if (eventId == EVENT_CONFIG_SAVE)
		{
			handleConfigSaveEvent(eventId, event);
		}
		else if (Util.findObjectInList(EVENT_CONFIG_LOAD_RECENT, eventId) != null)
		{
			// Each recent-project entry has its own event id, identified by membership in
			// EVENT_CONFIG_LOAD_RECENT.
			if (handleConfigLoadRecentEvent(eventId, event)) {
				Globals.gDebuggingSessionManager.clearSession();
			}
		}

		postEventUpdateUI(eventId, event);
	}
	
	/**
	 * Runs the project wizard either for a new project (EVENT_CONFIG_NEW) or for editing the
	 * current one (EVENT_CONFIG_SYSTEM). Returns true only when the wizard ends with OK.
	 */
	protected boolean handleConfigNewEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_CONFIG_NEW || eventId == EVENT_CONFIG_SYSTEM) {
			// Check for active session - there cannot be one if a new project is created
			if (!checkForActiveSessionAndPromptToEnd()) {
				return false;
			}
			
			// Check for unsaved changes to project first:
			if (Globals.gProject != null && Globals.gProject.isModified() && eventId == EVENT_CONFIG_NEW) {
				// Only a new project replaces the current one, so the unsaved-changes prompt is
				// skipped when editing.
				switch (JOptionPane.showConfirmDialog(mainFrame,
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
										   JOptionPane.YES_NO_CANCEL_OPTION)) {
				case JOptionPane.YES_OPTION:
					// Save project settings
					// Programmer's note: This function will happily do nothing if Project is null.
					handleConfigEvent(EVENT_CONFIG_SAVE, event);
					break;
				
				case JOptionPane.NO_OPTION:
					// Do nothing - assume it's already been taken care of.
					break;
				
				case JOptionPane.CANCEL_OPTION:
					// Don't do anything
					return false;
				}
			}
			
			NewProjectWizard dialog = null;
			if (eventId == EVENT_CONFIG_NEW) {
				// Globals.gProject is dereferenced after OK, so the wizard must have set it by
				// then.
				Globals.gProject = null;
				dialog = new NewProjectWizard(mainFrame, true, true);
			}
			else if (eventId == EVENT_CONFIG_SYSTEM) {
				// Edit the existing project
				dialog = new NewProjectWizard(mainFrame, true, false);
			}
			
			NewProjectWizard.DlgAction res = dialog.showDialog();
			
			// Only if the user clicks the "OK" button, create the architecture
			if (res == NewProjectWizard.DlgAction.OK) {
				// A new project is saved at once, which also puts it at the front of the recent
				// list.
				if (eventId == EVENT_CONFIG_NEW) {
					// This now triggers call to Project.save():
					handleConfigSaveEvent(eventId, event);
				}
				
				// Attempt to automatically locate appropriate binary files:
				Globals.gProject.getProgram().detectAndSetBinaryFiles();
				
				// The arch has been loaded - prompt the user for system programming
				if (eventId == EVENT_CONFIG_NEW) {
					promptAndDownloadSystem();
				}

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Opens a project chosen in the file chooser. A null result or an exception from Project.load
	 * leaves the previous project in Globals.gProject. When binary detection or the download
	 * prompt throws, false is returned even though the new project is already installed.
	 */
	protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_CONFIG_LOAD)
		{
			MainWindow mainWndI = uiManager.getMainWindow();
			
			// Check for active session - there cannot be one if a project is loaded
			if (!checkForActiveSessionAndPromptToEnd()) {
				return false;
			}
			
			// Check for unsaved changes to project first:
			if (Globals.gProject != null && Globals.gProject.isModified()) {
				switch (JOptionPane.showConfirmDialog(mainFrame,
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
										   JOptionPane.YES_NO_CANCEL_OPTION)) {
				case JOptionPane.YES_OPTION:
					// Save project settings
					// Programmer's note: This function will happily do nothing if Project is null.
					handleConfigEvent(EVENT_CONFIG_SAVE, event);
					break;
				
				case JOptionPane.NO_OPTION:
					// Do nothing - assume it's already been taken care of.
					break;
				
				case JOptionPane.CANCEL_OPTION:
					// Don't do anything
					return false;
				}
			}
			
			String fileName;
			FileChooser fileChooser = getConfigFileChooser();
			
			if (fileChooser.showOpenDialog(mainFrame) == FileChooser.APPROVE_OPTION)
			{
				try {
					// getCanonicalPath may throw IOException, which aborts the load with a
					// message.
					fileName = fileChooser.getSelectedFile().getCanonicalPath();
				}
				catch (IOException e) {
					JOptionPane.showMessageDialog(mainFrame, "Could not resolve project file path. (" + e + ")",
							getString(STR_PROGRAM_BASE_NAME) + " - Open project", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				
				fileName = Util.processFileChooserFilename(fileName, fileChooser);
				
				Cursor cursor = mainWndI.getCursor();
				mainWndI.setCursor(uiManager.getWaitCursor());
				
				try {
					Project loadedProject = Project.load(fileName);

					// Only update the global Project variable if the correct (i.e. non-null) project was loaded
					if (loadedProject == null) {
						return false;
					}
					Globals.gProject = loadedProject;
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(mainFrame, "Error loading project file. (" + e + ")",
							getString(STR_PROGRAM_BASE_NAME) + " - Open project", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				finally {
					// Restored in finally, so every exit from the try resets the cursor, including
					// the null-project return.
					mainWndI.setCursor(cursor);
				}
				
				// The recent list records the project's own file name, which may differ from the
				// chosen path.
				fileName = Globals.gProject.getProjectFileName();
				updateOpenRecentProjectList(fileName, true);
				
				// Update currently-loaded data for files window:
				currentProjectChanged();
				
				// Attempt to automatically locate appropriate binary files:
				try {
					Globals.gProject.getProgram().detectAndSetBinaryFiles();
					
					// The arch has been loaded - prompt the user for system
					// programming
					promptAndDownloadSystem();

					return true;
				}
				catch (Exception e) {
					Logger.error("Error loading system information file: " + e);
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false for any id other than the four file events.
	 */
	public boolean handleFileEvent (Object eventId, ActionEvent event) {
		// Retrieve the editor view for call forwarding
		EditorWindow editor = (EditorWindow)Globals.gUIManager.getComponentFactory().getComponent("editor");
		EditorView eview = (EditorView)editor.getContentPanel();
		
		// Initially assume that we are able to handle the event
		boolean ret = true;
		
		// Event IDs
		if (eventId == EVENT_NEW_FILE) {
			eview.getTextTabs().OpenNewFile();
		} else if (eventId == EVENT_OPEN_FILE) {
			eview.getTextTabs().OpenFile();
		} else if (eventId == EVENT_SAVE_FILE) {
			eview.getTextTabs().SaveCurrentFile();
		} else if (eventId == EVENT_SAVE_FILE_AS) {
			eview.getTextTabs().SaveCurrentFileAs();
		} else {
			// We cannot handle the button click event
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Accepts EVENT_EXIT and EVENT_CONFIG_NEW too, because the exit and new-project flows pass
	 * their own ids. Returns false when there is no project or save throws. On success, the
	 * project's file name moves to the front of the recent list.
	 */
	protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT || eventId == EVENT_CONFIG_NEW)
		{
			if (Globals.gProject == null) {
				return false;
			}
			
			MainWindow mainWndI = uiManager.getMainWindow();
			
			Cursor cursor = mainWndI.getCursor();
			mainWndI.setCursor(uiManager.getWaitCursor());
			
			try {
				Globals.gProject.save();
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
											  "Error saving project file.\n (" + e + ")",
											  getString(STR_PROGRAM_BASE_NAME) + " - Save project",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
			finally {
				mainWndI.setCursor(cursor);
			}
			
			updateOpenRecentProjectList(Globals.gProject.getProjectFileName(), true);
			return true;
		}
		
		return false;
	}


	/**
	 * The chosen entry's Action NAME holds the project path. A failed load disables that entry, so
	 * it is not written back on exit.
	 */
	protected boolean handleConfigLoadRecentEvent(Object eventId, ActionEvent event)
	{
		if (Util.findObjectInList(EVENT_CONFIG_LOAD_RECENT, eventId) != null)
		{
			MainWindow mainWndI = uiManager.getMainWindow();
			
			// Check for active session - there cannot be one if a new project is loaded
			if (!checkForActiveSessionAndPromptToEnd()) {
				return false;
			}
			
			// Check for unsaved changes to project first:
			if (Globals.gProject != null && Globals.gProject.isModified()) {
				switch (JOptionPane.showConfirmDialog(mainFrame,
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
										   getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
										   JOptionPane.YES_NO_CANCEL_OPTION)) {
				case JOptionPane.YES_OPTION:
					// Save project settings
					// Programmer's note: This function will happily do nothing if Project is null.
					handleConfigEvent(EVENT_CONFIG_SAVE, event);
					break;
				
				case JOptionPane.NO_OPTION:
					// Do nothing - assume it's already been taken care of.
					break;
				
				case JOptionPane.CANCEL_OPTION:
					// Don't do anything
					return false;
				}
			}
			
			Cursor cursor = mainWndI.getCursor();
			mainWndI.setCursor(uiManager.getWaitCursor());
			
			// The action's name holds the file name of the recent project:
			Action selectedAction = uiManager.getEventAction(eventId);
			String fileName = selectedAction.getValue(Action.NAME).toString();
			
			if (fileName == null || fileName.length() < 1) {
				// Don't do anything
				return false;
			}
			// Example where File.separatorChar is '\': C:\work\p.ncf becomes C:/work/p.ncf. Where
			// it is '/', the name is unchanged.
			fileName = fileName.replace(File.separatorChar, '/');
			
			try {
				Project loadedProject = Project.load(fileName);
				
				// Only update the global Project variable if the correct (i.e. non-null) project was loaded
				if (loadedProject == null) {
					return false;
				}
				Globals.gProject = loadedProject;
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(mainFrame, "Error loading project file. (" + e + ")",
						getString(STR_PROGRAM_BASE_NAME) + " - Open project", JOptionPane.ERROR_MESSAGE);
				
				// saveOpenRecentProjectMenu skips disabled entries, so a path that fails to load
				// drops out of the saved list.
				updateOpenRecentProjectList(fileName, false);
				return false;
			}
			finally {
				mainWndI.setCursor(cursor);
			}
			
			// An .ncf entry is disabled in favour of the project's own file name:
			if (fileName.endsWith(".ncf")) {
				updateOpenRecentProjectList(fileName, false);
			}

			// Update currently-loaded data for files window:
			currentProjectChanged();

			fileName = Globals.gProject.getProjectFileName();
			updateOpenRecentProjectList(fileName, true);
			Globals.gUIManager.setFileChooserCurrentDirectory(new File(fileName));
			
			// Attempt to automatically locate appropriate binary files:
			try {
				Globals.gProject.getProgram().detectAndSetBinaryFiles();
				
				// The arch has been loaded - prompt the user for system programming
				promptAndDownloadSystem();

				return true;
			}
			catch (Exception e) {
				Logger.error("Error loading system information file: " + e);
				return false;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Asked after a project is created or loaded. Only projects with a non-empty SOF name are
	 * prompted. Requires Globals.gProject to be non-null.
	 */
	protected void promptAndDownloadSystem()
	{
		String sofFileName = Globals.gProject.getSOFFileName();
		
		if (sofFileName!=null && sofFileName.length()>0)
		{
			int response = JOptionPane.showConfirmDialog(mainFrame,
					"Would you like to download the system associated with this project onto the board?\n" +
					"If so, make sure that the board is connected via the correct cable and is powered up.",
					"Download System - Prompt",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			
			if (response==JOptionPane.YES_OPTION)
			{
				if (!Globals.gHost.checkCable())
				{
					JOptionPane.showMessageDialog(mainFrame,
												  "Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
												  "Download System - Error",
												  JOptionPane.ERROR_MESSAGE);
					return;
				}
				else
				{
					launchSofDownloadThread(sofFileName);
				}
			}
		}
	}
	
	
	/**
	 * Checks for an active session. Prompts the user to end the session if one is active.
	 * Only call this method when the no other potential conflicting operations are running in threads.
	 */
	protected boolean checkForActiveSessionAndPromptToEnd()
	{
		if (Globals.gProject != null && Globals.gProject.getArch() != null &&
			Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().isInSession()) {
			// Yes ends the session before true is returned. No and closing the dialog both cancel.
			// Without an active session, true is returned with no prompt.
			switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(),
					   getString(STR_ACTIVE_SESSION_ASK_BEFORE_END),
					   getString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE),
					   JOptionPane.YES_NO_OPTION)) {
			case JOptionPane.YES_OPTION:
				// End the session, as the user has requested.
				handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null);
				return true;
			
			case JOptionPane.NO_OPTION:
				// Cancel the requested operation.
				return false;
				
			default:
				// Close was pressed
				return false;
			}
		}
		
		return true;
	}


	public boolean handleProgEvent (Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT)
		{
			// Flags by event. COMPILE gives compile and clean. COMPILE_LOAD gives compile and load
			// without clean. LOAD gives load only. DBG_CONNECT gives load with connectOnly, so a
			// session starts without a program being loaded.
			final boolean compile = (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_COMPILE_LOAD);
			final boolean load = (eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT);
			final boolean connectOnly = (eventId == EVENT_DBG_CONNECT);
			final boolean clean = (eventId == EVENT_PROG_COMPILE && compile);
			final ActionEvent eventAdapter = event;
			final Object finalEventID = eventId;
			
			// Check for active session if loading is called for:
			if (load && !checkForActiveSessionAndPromptToEnd()) {
				return false;
			}
			
			// Runs on the calling thread before the worker starts. The actions are therefore
			// already disabled when this method returns, and a second click cannot start a
			// parallel compile or load.
			onCompileLoadStart(eventId, event);
			
			// On every normal path the worker restores the cursor and calls onCompileLoadEnd,
			// which is what clears isCompilingLoading.
			Thread compileLoadThread = new Thread() {
				public void run()
				{
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					EditorView editorView = getEditorView();
					boolean success = true;
					
					if (compile)
					{
						// Clear any error/warning markers that may be present:
						editorView.compileStarting();

						// Attempt to compile & link the target program
						if (success) {
							// The cast holds because the compile actions are enabled only when the
							// program is a ProgramWithSourceFiles.
							success &= ((ProgramWithSourceFiles)Globals.gProject.getProgram()).compileProgram(clean);
						}
						
						if (!success) {
							JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
									getString(STR_PROG_COMPILE_ERRORS),
									getString(STR_PROG_COMPILE_ERRORS_TITLE),
									JOptionPane.ERROR_MESSAGE);
						}
						
						// Tells the editor whether a load will follow the compile.
						editorView.compileEnded(load && success);
					}
					
					if (load && success)
					{
						// Check local source changes and the ELF file's age before loading:
						boolean Continue = editorView.checkSourceFileLocalChanges();
						if (Continue) {
							Continue = editorView.checkElfFileOutOfDate();
						}
						
						if (Continue) {
							// Start a debugging session
							success &= Globals.gDebuggingSessionManager.startSession(connectOnly);
							
							if (!success) {
								JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
										getString(STR_PROG_LOAD_ERRORS),
										getString(STR_PROG_LOAD_ERRORS_TITLE),
										JOptionPane.ERROR_MESSAGE);
								editorView.onSessionEnd();
							}
						}
						else {
							// Called only if this was also a compile event:
							if (compile) {
								// compileEnded was already called above with load && success. This
								// second call reports that no load follows.
								editorView.compileEnded(false);
							}
						}
					}
					
					uiManager.getMainWindow().setCursor(cursor);
					onCompileLoadEnd(finalEventID, eventAdapter, success);
				}
			};
			// As a daemon thread it does not by itself keep the JVM running.
			compileLoadThread.setDaemon(true);
			compileLoadThread.start();
		}
		else {
			postEventUpdateUI(eventId, event);
		}
		
		// True once the worker has started or the event was only a UI refresh. The worker's
		// outcome is reported separately.
		return true;
	}
	
	
	/**
	 * Ends the current session on the calling thread, then starts a full, not connect-only,
	 * session on a daemon worker. Always returns true; a failure is shown only in a dialog.
	 */
	public boolean handleResetNotification()
	{
		// End the session.
		handleDbgEndSessionEvent(EventNames.EVENT_DBG_END_SESSION, null);
		// Together with onCompileLoadEnd in the worker, this keeps the actions disabled during the
		// reload.
		onCompileLoadStart(null, null);
		
		// Use a thread for the loading process:
		Thread compileLoadThread = new Thread() {
			public void run()
			{
				Cursor cursor = uiManager.getMainWindow().getCursor();
				uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
				
				boolean success = true;
				
				if (success)
				{
					// Start a debugging session
					success &= Globals.gDebuggingSessionManager.startSession(false);
					
					if (!success) {
						JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
								getString(STR_PROG_LOAD_ERRORS),
								getString(STR_PROG_LOAD_ERRORS_TITLE),
								JOptionPane.ERROR_MESSAGE);
					}
				}
				
				uiManager.getMainWindow().setCursor(cursor);

				// Re-enable the actions that were disabled during the loading process.
				onCompileLoadEnd(null, null, success);
			}
		};
		compileLoadThread.setDaemon(true);
		compileLoadThread.start();
		
		// Provide a success value
		return true;
	}
	
	
	/**
	 * The BSPProgram cast relies on the action being enabled only for a BSPProgram.
	 * postEventUpdateUI below runs as soon as the thread starts, while isCompilingLoading is still
	 * true.
	 */
	public void handleRegenerateBSPEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_REGENERATE_BSP)
		{
			onCompileLoadStart(eventId, event);
			
			final Object finalEventID = eventId;
			final ActionEvent eventAdapter = event;
			
			Thread regenerateThread = new Thread() {
				public void run()
				{
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					// Attempt to regenerate the board support package (BSP)
					BSPProgram bspProgram = (BSPProgram)Globals.gProject.getProgram();
					boolean success = bspProgram.generateBSP();
					
					uiManager.getMainWindow().setCursor(cursor);
					onCompileLoadEnd(finalEventID, eventAdapter, success);
				}
			};
			regenerateThread.setDaemon(true);
			regenerateThread.start();
		}

		postEventUpdateUI(eventId, event);
	}

	
	/**
	 * Enabled only for ArmA9 projects with a loadable program and no session.
	 */
	public void handleGenerateUbootSDBinariesEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_GENERATE_UBOOT_SD_BINARIES)
		{
			onCompileLoadStart(eventId, event);
			
			final Object finalEventID = eventId;
			final ActionEvent eventAdapter = event;
			
			Thread generateThread = new Thread() {
				public void run()
				{
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					// Attempt to generate the U-Boot SD binaries
					boolean success = ((ProgramWithOptions)Globals.gProject.getProgram()).generateUBootSDBinaries();
					
					uiManager.getMainWindow().setCursor(cursor);
					onCompileLoadEnd(finalEventID, eventAdapter, success);
				}
			};
			generateThread.setDaemon(true);
			generateThread.start();
		}

		postEventUpdateUI(eventId, event);
	}
	
	
	/**
	 * The ProgramWithOptions cast relies on isInitializableMemory in postEventUpdateUI, which
	 * requires the program to be one.
	 */
	public void handleConvertProgToHexEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_CONVERT_PROG_TO_HEX)
		{
			onCompileLoadStart(eventId, event);
			
			final Object finalEventID = eventId;
			final ActionEvent eventAdapter = event;
			
			Thread conversionThread = new Thread() {
				public void run()
				{
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					// Convert prog
					boolean success = ((ProgramWithOptions)Globals.gProject.getProgram()).convertProgToHex();
					
					uiManager.getMainWindow().setCursor(cursor);
					onCompileLoadEnd(finalEventID, eventAdapter, success);
				}
			};
			conversionThread.setDaemon(true);
			conversionThread.start();
		}

		postEventUpdateUI(eventId, event);
	}
	
	
	public void handleDbgEvent(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_DBG_END_SESSION)
		{
			handleDbgEndSessionEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_RESTART_SESSION)
		{
			handleDbgRestartSessionEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_CONNECT)
		{
			handleDbgConnect(eventId, event);
		}
		else if (eventId == EVENT_DBG_STEP_OVER_SUBROUTINE)
		{
			handleDbgStepOverSubroutine(eventId, event);
		}
		// single step was pressed
		else if (eventId == EVENT_DBG_SINGLE_STEP) {
			// If a single step is still in progress/continue is in progress, don't attempt an additional instruction (short-circuit):
			if (isSingleStep || isContinue) {
				// isSingleStep and isContinue are raised on the event thread before the worker
				// starts. They are lowered by onSingleStepEnd, onStepIntoEnd, onContinueEnd or
				// onSessionEnd. Until then, repeated clicks or key presses cannot queue
				// overlapping debugger commands. This return also skips postEventUpdateUI.
				return;
			}
			
			// Otherwise, raise the single step flag and then single step:
			isSingleStep = true;
			
			// Disable the button while there is a single step in progress:
			uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled(false);
			handleDbgGenericStepEvent(eventId, event);
		}
		// step into was pressed
		else if (eventId == EVENT_DBG_STEP_INTO) {
			// If a single step is still in progress/continue is in progress, don't attempt an additional instruction (short-circuit):
			if (isSingleStep || isContinue) {
				// Step into shares the isSingleStep guard with single step.
				return;
			}
			
			// Otherwise, raise the single step flag and then single step:
			isSingleStep = true;
			
			// Disable the button while there is a single step in progress:
			uiManager.getEventAction(EVENT_DBG_STEP_INTO).setEnabled(false);
			handleDbgGenericStepEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_STEP_OVER || eventId == EVENT_DBG_STEP_OUT)
		{
			// Step over or out was pressed
			handleDbgGenericStepEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_CONTINUE) {
			// If a single step is in progress/continue is in progress, don't continue (short-circuit):
			if (isSingleStep || isContinue) {
				return;
			}

			// Raised before the worker starts, so a second Continue or step is refused until
			// onContinueEnd or onSessionEnd lowers it.
			isContinue = true;
			handleDbgContinueEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_STOP)
		{
			try {
				// Runs on the calling thread, unlike the step and continue commands.
				Globals.gDebuggingSessionManager.getDebugger().stopExec();
			}
			catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e + ")");
			}
		}
		else if (eventId == EVENT_DBG_RESTART)
		{
			try {
				Globals.gDebuggingSessionManager.getDebugger().restartExec();
				// After restartExec the disassembly view jumps to the initial PC reported by the
				// debugger.
				getInstructionDisplay().displayInstruction(Globals.gDebuggingSessionManager.getDebugger().getInitialPCValue());
				
				// Clear all highlighting from the text tabs:
				getEditorView().getTextTabs().clearHighlighting();
			}
			catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e + ")");
			}
		}
		else if (eventId == EVENT_DBG_RESET_SYSTEM)
		{
			handleDbgResetSystemEvent(eventId, event);
		}

		// Reached for every id except the guarded early returns above.
		postEventUpdateUI(eventId, event);
	}

	
	protected boolean handleDbgConnect(Object eventId, ActionEvent event)
	{
		// Event IDs
		if (eventId == EVENT_DBG_CONNECT)
		{
			// Call through to compile, load method
			handleProgEvent(eventId, event);
		}
		
		return true;
	}

	
	/**
	 * Steps over a call by placing a temporary instruction breakpoint on the following instruction
	 * and continuing. Any other instruction gets a plain single step. Runs on the calling thread.
	 * Returns false after logging when there is no debugger or when disassembly or a breakpoint
	 * operation fails.
	 */
	protected boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event)
	{
		// Retrieve the disassembly instruction display to get the current
		// instruction:
		if (disassemblyView == null) {
			// Looked up once and then kept in disassemblyView.
			DisassemblyWindow disassemblyWnd = (DisassemblyWindow)Globals.gUIManager.getComponentFactory().getComponent("disassembly");
			disassemblyView = (DisassemblyView)disassemblyWnd.getDisassemblyView();
		}
		
		// retrieve the current debugger interface:
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		if (debugger == null) {
			return false;
		}
		
		BigInteger currentAddress = disassemblyView.getCurrentInstructionAddress();
		// Example: with an instruction size of 4 and a current address of 0x1000, the breakpoint
		// goes at 0x1004. This relies on the call returning to the instruction directly after it.
		BigInteger nextAddress = currentAddress.add(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()));
		
		// Retrieve the instruction at this address to determine if this is a
		// subroutine call:
		Instruction currentInstruction = null;
		Instruction nextInstruction = null;
		String opCode = "";
		try {
			currentInstruction = Globals.gDebuggingSessionManager.getDebugger().getDisassembler().disassemble(currentAddress);
			nextInstruction = Globals.gDebuggingSessionManager.getDebugger().getDisassembler().disassemble(nextAddress);
			opCode = currentInstruction.getOpCodeAsString();
		}
		catch (Exception e) {
			Logger.error("Error: Could not disassemble the current instruction. (" + e + ")");
			return false;
		}
		
		// Only the opcode names call, bl and blx are treated as calls. Every other opcode falls
		// through to a single step.
		if (opCode.equals("call") || opCode.equals("bl") || opCode.equals("blx")) {
			// Create a temporary breakpoint and add it to the pool:
			Breakpoint breakpoint;
			try {
				breakpoint = new InstructionBreakpoint(Globals.gDebuggingSessionManager.getDebugger().getBreakpoints(), nextAddress, nextInstruction);
			}
			catch (BreakpointAddressException e) {
				Logger.error("Step-over error: cannot create temporary breakpoint. (" + e + ")");
				return false;
			}
			try {
				Globals.gDebuggingSessionManager.getDebugger().setBreakpointEnabledState(breakpoint, true);
			}
			catch (DebuggerException e) {
				Logger.error("Step-over error: cannot add temporary breakpoint. (" + e + ")");
				return false;
			}
			
			// Continue from this point:
			try {
				Globals.gDebuggingSessionManager.getDebugger().continueExec();
			}
			catch (DebuggerException e) {
				Logger.error("Step-over error: failed to continue program execution. (" + e + ")");
				return false;
			}
			
			// After the continue has completed, simply remove the temporary breakpoint:
			try {
				// Disabling the same breakpoint object removes it again.
				Globals.gDebuggingSessionManager.getDebugger().setBreakpointEnabledState(breakpoint, false);
			}
			catch (Exception e) {
				Logger.error("Step-over error: cannot remove temporary breakpoint. (" + e + ")");
				return false;
			}
		}
		else {
			// This isn't a call instruction - just perform a single step:
			singleStepEventAction();
		}
		
		return true;
	}
	

	/**
	 * Respond to EVENT_DBG_END_SESSION events.
	 * 
	 * @param	eventId	The event's ID
	 * @param	event	The associated ActionEvent.
	 * 
	 * @return	Whether the operation succeeds.
	 */
	protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_DBG_END_SESSION)
		{
			// If all is well, we end the session
			MainWindow mainWindow = uiManager.getMainWindow();
			
			Cursor cursor = mainWindow.getCursor();
			mainWindow.setCursor(uiManager.getWaitCursor());
			
			// Polls every 100 ms until endSession succeeds, blocking the calling thread, normally
			// the event thread. Interrupts are swallowed and polling continues.
			while (!Globals.gDebuggingSessionManager.endSession())
			{
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
			}
			
			mainWindow.setCursor(cursor);
		}

		return true;
	}


	/**
	 * resetSystem runs on a daemon worker. onSystemReset refreshes the actions afterwards.
	 */
	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_DBG_RESET_SYSTEM)
		{
			// Attempt to perform a system reset in a thread:
			Thread resetThread = new Thread() {
				public void run() {
					MainWindow mainWindow = uiManager.getMainWindow();

					Cursor cursor = mainWindow.getCursor();
					mainWindow.setCursor(uiManager.getWaitCursor());
					
					Globals.gDebuggingSessionManager.resetSystem();
					mainWindow.setCursor(cursor);
				}
			};
			resetThread.setDaemon(true);
			resetThread.start();
		}

		return true;
	}
	
	/**
	 * Respond to EVENT_DBG_RESTART_SESSION events.
	 * 
	 * @param	eventId	The event's ID.
	 * @param	event	The associated ActionEvent.
	 * 
	 * @return	Whether the operation succeeds.
	 */
	protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event)
	{
		// Wraps restartSession in onCompileLoadStart and onCompileLoadEnd like a load. A failure
		// shows the load error dialog.
		if (eventId == EVENT_DBG_RESTART_SESSION)
		{
			onCompileLoadStart(eventId, event);
			
			final Object finalEventID = eventId;
			final ActionEvent eventAdapter = event;
			
			Thread restartThread = new Thread() {
				public void run()
				{
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					boolean success = Globals.gDebuggingSessionManager.restartSession();
					
					if (!success) {
						JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
								getString(STR_PROG_LOAD_ERRORS),
								getString(STR_PROG_LOAD_ERRORS_TITLE),
								JOptionPane.ERROR_MESSAGE);
					}
					
					uiManager.getMainWindow().setCursor(cursor);
					onCompileLoadEnd(finalEventID, eventAdapter, success);
				}
			};
			restartThread.setDaemon(true);
			restartThread.start();
		}

		return true;
	}
	
	/**
	 * Respond to EVENT_DBG_SINGLE_STEP, EVENT_DBG_STEP_OVER, EVENT_DBG_STEP_INTO
	 * or EVENT_DBG_STEP_OUT events.
	 * 
	 * @param	eventId	The event's ID.
	 * @param	event	The associated ActionEvent.
	 * 
	 * @return	Whether the operation succeeds.
	 */
	protected boolean handleDbgGenericStepEvent(Object eventId, ActionEvent event)
	{
		if (eventId == EVENT_DBG_SINGLE_STEP)
		{
			singleStepEventAction();
		}
		else if (eventId == EVENT_DBG_STEP_OVER)
		{
			stepOverEventAction();
		}
		else if (eventId == EVENT_DBG_STEP_INTO)
		{
			stepIntoEventAction();
		}
		else if (eventId == EVENT_DBG_STEP_OUT)
		{
			stepOutEventAction();
		}
		
		return true;
	}
	
	
	/**
	 * On failure endDebugAction is called, so the debugger leaves its in-progress state.
	 */
	public void singleStepEventAction()
	{
		// Single step possibly in the source code or the
		//	disassembly (assembly instruction only)
		
		Thread singleStepThread = new Thread() {
			public void run() {
				try {
					Globals.gDebuggingSessionManager.getDebugger().singleStepExec();
				}
				catch (DebuggerException e) {
					Globals.gDebuggingSessionManager.getDebugger().endDebugAction();
					Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e + ")");
				}
			}
		};
		singleStepThread.setDaemon(true);
		singleStepThread.start();
	}
	
	
	public void stepIntoEventAction()
	{
		// Only in the source code, so step will trace
		//	into subroutine calls in the source code
		
		Thread sourceSingleStepThread = new Thread() {
			public void run() {
				try {
					Globals.gDebuggingSessionManager.getDebugger().stepIntoExec();
				}
				catch (DebuggerException e) {
					Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step into operation. (" + e + ")");
				}
			}
		};
		sourceSingleStepThread.setDaemon(true);
		sourceSingleStepThread.start();
	}
	
	
	public void stepOverEventAction()
	{
		// Only in the source code, so step will not trace
		//	into subroutine calls in the source code
		
		Thread sourceStepOverThread = new Thread() {
			public void run() {
				try {
					Globals.gDebuggingSessionManager.getDebugger().stepOverExec();
				}
				catch (DebuggerException e) {
					Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step over operation. (" + e + ")");
				}
			}
		};
		sourceStepOverThread.setDaemon(true);
		sourceStepOverThread.start();
	}
	
	
	public void stepOutEventAction()
	{
		// Only in the source code, so step out will run until
		//	the current subroutine returns to its caller
		
		Thread sourceStepOutThread = new Thread() {
			public void run() {
				try {
					Globals.gDebuggingSessionManager.getDebugger().stepOutExec();
				}
				catch (DebuggerException e) {
					Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform entire step out operation. (" + e + ")");
				}
			}
		};
		sourceStepOutThread.setDaemon(true);
		sourceStepOutThread.start();
	}

	/**
	 * Respond to EVENT_DBG_CONTINUE events.
	 * 
	 * @param	eventId	The event's ID.
	 * @param	event	The associated ActionEvent.
	 * 
	 * @return	Whether the operation succeeds.
	 */
	protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event)
	{
		// isContinue was raised by handleDbgEvent before this call, and onContinueEnd or
		// onSessionEnd lowers it.
		if (eventId == EVENT_DBG_CONTINUE)
		{
			Thread continueThread = new Thread() {
				public void run() {
					try {
						Globals.gDebuggingSessionManager.getDebugger().continueExec();
					}
					catch (DebuggerException e) {
						Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e + ")");
					}
				}
			};
			continueThread.setDaemon(true);
			continueThread.start();
		}
		
		return true;
	}

	
	public void updateMainTitle()
	{
		// The title is the base name, then " - " and the project name with "*" when modified, then
		// " : " and the debugger's title string. Example: base B, modified project demo and
		// debugger title T give "B - demo* : T". The debugger is consulted only when the project
		// has an architecture.
		Debugger debugger = null;
		if (Globals.gProject != null && Globals.gProject.getArch() != null) {
			debugger = Globals.gDebuggingSessionManager.getDebugger();
		}
		StringBuilder title = new StringBuilder(getString(STR_PROGRAM_BASE_NAME));
		
		if (Globals.gProject != null) {
			title.append(" - ");
			title.append(Globals.gProject.getProjectName());
			if (Globals.gProject.isModified()) {
				title.append("*");
			}
		}
		
		if (debugger != null && debugger.getTitleString() != null) {
			title.append(" : ");
			title.append(debugger.getTitleString());
		}
		
		// The main window must be registered under "debug_client_main_window".
		MainWindow mainWndI = (MainWindow)uiManager.getComponentFactory().getComponent("debug_client_main_window");
		mainWndI.setTitleText(title.toString());
	}
	
	
	/**
	 * STR_PROGRAM_BASE_NAME must be set first. The titles below copy it at this moment, so
	 * changing the base name later does not change them.
	 */
	protected boolean initStringTable()
	{
		// General menu item and fragment elements
		setString(STR_PROGRAM_BASE_NAME, "Intel FPGA Monitor Program");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG, "The current project has been modified.\nClick Yes to save changes and then load a new project, No to continue without saving, or Cancel to not load a new project.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save project changes before load?");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT, "The current project has been modified.\nClick Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save project changes before exit?");
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_END, "There is currently an active debugging session.\nIn order to proceed with the requested operation, the session must be ended.\nClick Yes to end the current session and proceed with the requested operation, or No to cancel.");
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - End current debugging session?");
		setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process.");
		setString(STR_PROG_COMPILE_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
		setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process.");
		setString(STR_PROG_LOAD_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");
		setString(STR_ASK_BEFORE_OVERWRITE, "The selected file already exists. Overwrite?");
		setString(STR_ASK_BEFORE_OVERWRITE_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Overwrite existing file?");
		
		// These overwrite the two messages set above, and the later text is the one shown.
		setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process. Please see the Info & Errors window for more details.");
		setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process. Please see the Info & Errors window for more details.");
		
		return true;
	}
	
	
	/**
	 * Registers window constructors by reflection. A renamed or removed constructor surfaces as a
	 * RuntimeException at startup.
	 */
	protected boolean registerComponents()
	{
		ComponentFactory compFactory = uiManager.getComponentFactory();
		
		// The debug messages window only exists if the -debug flag is applied.
		if ((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)) {
			try {
				compFactory.registerComponent("debug_msgs",
							MessageWindow.class.getConstructor(String.class, String.class),
							"Debug");
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException("Error registering Debug messages component.", e);
			}
		}

		try {
			compFactory.registerComponent("editor",
						EditorWindow.class.getConstructor(String.class));
			compFactory.registerComponent("breakpoints",
						BreakpointWindow.class.getConstructor(String.class));
			compFactory.registerComponent("disassembly",
						DisassemblyWindow.class.getConstructor(String.class));
			compFactory.registerComponent("memory",
						MemoryWindow.class.getConstructor(String.class));
			compFactory.registerComponent("registers",
						RegisterWindow.class.getConstructor(String.class));
			compFactory.registerComponent("files",
					FilesWindow.class.getConstructor(String.class));
			compFactory.registerComponent("terminal",
					TerminalWindow.class.getConstructor(String.class));
			// trace and gdb must be registered under the same isGDBDebugger condition that
			// registerDockableWindows and initDockingLayout use.
			if (isGDBDebugger) {
				compFactory.registerComponent("trace",
						TraceWindow.class.getConstructor(String.class));
			}
			compFactory.registerComponent("watches",
						WatchWindow.class.getConstructor(String.class));
			compFactory.registerComponent("info_and_errors",
						MessageWindow.class.getConstructor(String.class, String.class),
						"Info & Errors");
			compFactory.registerComponent("variables",
						VariableWindow.class.getConstructor(String.class, String.class),
						"Variables");
			if (isGDBDebugger) {
				// The GDB session messages window should be discarded if GDB isn't being used
				compFactory.registerComponent("gdb",
							MessageWindow.class.getConstructor(String.class, String.class, JPanel.class),
							"GDB Server", new GDBMessageView());
			}
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException("Error registering component.", e);
		}
		
		return true;
	}
	
	
	/**
	 * debug_msgs exists only with -debug, hence the null check. info_and_errors is cast without a
	 * check and receives the info, warning, error, forced-halt and breakpoint output.
	 */
	protected boolean registerLoggerInterfaces()
	{
		ComponentFactory compFactory = uiManager.getComponentFactory();
	
		// The debug messages window only exists if the -debug flag is applied.
		Logger.Output outputDebug = (Logger.Output)compFactory.getComponent("debug_msgs");
		if (outputDebug != null) {
			Logger.registerMessageType(Logger.MSG_DEBUG, outputDebug, Logger.MSG_DEBUG_COLOR);
		}
		
		Logger.Output infoErrors = (Logger.Output)compFactory.getComponent("info_and_errors");
		Logger.registerMessageType(Logger.MSG_INFO, infoErrors, Logger.MSG_INFO_COLOR);
		Logger.registerMessageType(Logger.MSG_WARNING, infoErrors, Logger.MSG_WARNING_COLOR);
		Logger.registerMessageType(Logger.MSG_ERROR, infoErrors, Logger.MSG_ERROR_COLOR);
		Logger.registerMessageType(DebuggerOutput.INFO, infoErrors, DebuggerOutput.DEFAULT_INFO_COLOR);
		Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors, DebuggerOutput.DEFAULT_WARNING_COLOR);
		Logger.registerMessageType(DebuggerOutput.ERROR, infoErrors, DebuggerOutput.DEFAULT_ERROR_COLOR);
		Logger.registerMessageType(DebuggerOutput.FORCED_HALT, infoErrors, DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
		Logger.registerMessageType(DebuggerOutput.BREAKPOINT, infoErrors, DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);
		
		return true;
	}
	
	
	/**
	 * Must cover the same conditional set as registerComponents: trace and gdb with isGDBDebugger,
	 * and debug_msgs with -debug.
	 */
	protected boolean registerDockableWindows()
	{
		ComponentFactory compFactory = uiManager.getComponentFactory();
		
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("editor"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("disassembly"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("breakpoints"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("memory"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("watches"));
		if (isGDBDebugger) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent("trace"));
		}
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("registers"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("files"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("info_and_errors"));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("variables"));
		if (isGDBDebugger) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent("gdb"));
		}
		
		// The debug output messages window should be discarded if the -debug flag isn't specified:
		if ((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent("debug_msgs"));
		}
		
		uiManager.registerDockable((DockableWindow)compFactory.getComponent("terminal"));
		
		return true;
	}
	
	
	/**
	 * Handlers are bound by method name. Renaming one of these public methods causes a
	 * NoSuchMethodException, rethrown as a RuntimeException at startup. EVENT_DBG_CONNECT goes
	 * through handleDbgEvent, which forwards it to handleProgEvent.
	 */
	protected boolean registerEventHandlers()
	{
		try {
			uiManager.registerEventHandler(EVENT_EXIT,
					this, "handleExitEvent");
			uiManager.registerEventHandler(EVENT_ABOUT,
					this, "handleAboutEvent");

			uiManager.registerEventHandler(EVENT_CONFIG_NEW,
					this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_LOAD,
					this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_NEW_FILE,
					this, "handleFileEvent");
			uiManager.registerEventHandler(EVENT_OPEN_FILE,
					this, "handleFileEvent");
			uiManager.registerEventHandler(EVENT_SAVE_FILE,
					this, "handleFileEvent");
			uiManager.registerEventHandler(EVENT_SAVE_FILE_AS,
					this, "handleFileEvent");
			// Every recent-project id gets the same handler.
			Iterator<Object> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
			while (iter.hasNext()) {
				uiManager.registerEventHandler(iter.next(),
					this, "handleConfigEvent");
			}
			uiManager.registerEventHandler(EVENT_CONFIG_SAVE,
					this, "handleConfigEvent");
			
			uiManager.registerEventHandler(EVENT_PROG_COMPILE,
					this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_LOAD,
					this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_COMPILE_LOAD,
					this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_DBG_SINGLE_STEP,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STEP_INTO,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STEP_OVER,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STEP_OUT,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_CONTINUE,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STOP,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESET_SYSTEM,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_END_SESSION,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART_SESSION,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_CONNECT,
					this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STEP_OVER_SUBROUTINE,
					this, "handleDbgEvent");
			
			uiManager.registerEventHandler(EVENT_CONFIG_SYSTEM,
					this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_REGENERATE_BSP,
					this, "handleRegenerateBSPEvent");
			uiManager.registerEventHandler(EVENT_CONVERT_PROG_TO_HEX,
					this, "handleConvertProgToHexEvent");
			uiManager.registerEventHandler(EVENT_GENERATE_UBOOT_SD_BINARIES,
					this, "handleGenerateUbootSDBinariesEvent");
			uiManager.registerEventHandler(EVENT_DOWNLOAD_SYSTEM,
					this, "handleDownloadSystemEvent");
			uiManager.registerEventHandler(EVENT_CONFIGURE_HPS,
					this, "handleConfigureHPSEvent");
			
			uiManager.registerEventHandler(EVENT_ARM_A9_TUTORIAL,
					this, "handleTutorialEvent");
			uiManager.registerEventHandler(EVENT_NIOS_II_TUTORIAL,
					this, "handleTutorialEvent");
			
			uiManager.registerEventHandler(EVENT_UNDO, this, "handleEditEvent");
			uiManager.registerEventHandler(EVENT_REDO, this, "handleEditEvent");
			uiManager.registerEventHandler(EVENT_FIND, this, "handleEditEvent");
			uiManager.registerEventHandler(EventNames.EVENT_REPLACE, this, "handleEditEvent");
			
			uiManager.registerEventHandler(EVENT_TOGGLE_SOURCE_LEVEL_DEBUG, this, "handleTogglesSourceLevelDebuggingEvent");
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		
		return true;
	}
	
	
	/**
	 * Sets names, tips, keys and icons once. The enabled states here are only defaults that
	 * postEventUpdateUI recomputes. The file and edit actions start enabled only when source-level
	 * debugging is on.
	 */
	protected boolean initEventActions()
	{
		// Retrieve the source level enabled preference and set event action enabled states accordingly:
		boolean sourceDebugEnabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
		
		// Globals events:
		Action action = uiManager.getEventAction(EVENT_EXIT);
		action.putValue(Action.NAME, "Exit");
		action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		action.putValue(Action.SHORT_DESCRIPTION, "Exit the Intel FPGA Monitor Program.");
		
		action = uiManager.getEventAction(EVENT_ARM_A9_TUTORIAL);
		action.putValue(Action.NAME, "Arm A9 Tutorial");
		action.putValue(Action.SHORT_DESCRIPTION, "Display the Arm A9 version of the Intel FPGA Monitor Program tutorial.");
		
		action = uiManager.getEventAction(EVENT_NIOS_II_TUTORIAL);
		action.putValue(Action.NAME, "Nios II Tutorial");
		action.putValue(Action.SHORT_DESCRIPTION, "Display the Nios II versoin of the Intel FPGA Monitor Program tutorial.");

		action = uiManager.getEventAction(EVENT_ABOUT);
		action.putValue(Action.NAME, "About");
		action.putValue(Action.SHORT_DESCRIPTION, "Display information about the Intel FPGA Monitor Program.");

		// Configurations events:
		action = uiManager.getEventAction(EVENT_CONFIG_NEW);
		action.putValue(Action.NAME, "New Project...");
		action.putValue(Action.SHORT_DESCRIPTION, "Start a new project.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/new_project.png")));

		action = uiManager.getEventAction(EVENT_CONFIG_LOAD);
		action.putValue(Action.NAME, "Open Project...");
		action.putValue(Action.SHORT_DESCRIPTION, "Open a project.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/open_project.png")));
		
		// Additional file events:
		action = uiManager.getEventAction(EVENT_NEW_FILE);
		action.putValue(Action.NAME, "New...");
		action.putValue(Action.SHORT_DESCRIPTION, "Open a new file for editing");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EVENT_OPEN_FILE);
		action.putValue(Action.NAME, "Open...");
		action.putValue(Action.SHORT_DESCRIPTION, "Open an existing file for editing");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EVENT_SAVE_FILE);
		action.putValue(Action.NAME, "Save");
		action.putValue(Action.SHORT_DESCRIPTION, "Save the current file");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EVENT_SAVE_FILE_AS);
		action.putValue(Action.NAME, "Save As");
		action.putValue(Action.SHORT_DESCRIPTION, "Save the current file under a new name");
		action.setEnabled(sourceDebugEnabled);

		Iterator<Object> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
		while (iter.hasNext()) {
			action = uiManager.getEventAction(iter.next());
			// Empty names mark unused recent entries. loadOpenRecentProjectMenu then fills them
			// from the saved list, so this reset must come first.
			action.putValue(Action.NAME, "");
			action.putValue(Action.SHORT_DESCRIPTION, "Open the selected recent project.");
			action.setEnabled(false);
		}
		loadOpenRecentProjectMenu();

		action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
		action.putValue(Action.NAME, "Save Project");
		action.putValue(Action.SHORT_DESCRIPTION, "Save any changes that were made to" +
												  " the project settings.");
		action.setEnabled(false);
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/save_project.png")));
		
		action = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
		action.putValue(Action.NAME, "Edit Project");
		action.putValue(Action.SHORT_DESCRIPTION, "View/edit the system settings.");
		action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/config_system.png")));
		action.setEnabled(false);
		
		
		action = uiManager.getEventAction(EVENT_REGENERATE_BSP);
		action.putValue(Action.NAME, "Regenerate Device Drivers (BSP)");
		action.putValue(Action.SHORT_DESCRIPTION, "Force the regeneration of the board support package (BSP), containing the device drivers for the currently-selected system.");
		action.setEnabled(false);
		
		action = uiManager.getEventAction(EVENT_PROG_COMPILE);
		action.putValue(Action.NAME, "Compile");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile the current program configuration.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/compile.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_PROG_LOAD);
		action.putValue(Action.NAME, "Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Load the current program configuration and start the debugging session.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/load.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD);
		action.putValue(Action.NAME, "Compile & Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile & load the current program configuration and start the debugging session.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/compile_load.gif")));
		action.setEnabled(false);

		// Convert prog to hex action
		action = uiManager.getEventAction(EVENT_CONVERT_PROG_TO_HEX);
		action.putValue(Action.NAME, "Convert Program to Hex File");
		action.putValue(Action.SHORT_DESCRIPTION, "Converts the program to a hex file for memory initialization within the Quartus II compilation flow.");
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_GENERATE_UBOOT_SD_BINARIES);
		action.putValue(Action.NAME, "Generate U-Boot SD Card Binaries");
		action.putValue(Action.SHORT_DESCRIPTION, "Generates binary files for use with a U-Boot ARM Baremetal SD Card. Once placed in the FAT partition, U-Boot uses these files to program the FPGA (if applicable) and execute the user program automatically.");
		action.setEnabled(false);
		
		// Debugging engine operations common to all applications.
		action = uiManager.getEventAction(EVENT_DBG_SINGLE_STEP);
		action.putValue(Action.NAME, "Single Step");
		action.putValue(Action.SHORT_DESCRIPTION, "Single Step one instruction.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/single_step.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_STEP_OVER);
		action.putValue(Action.NAME, "Step Over");
		action.putValue(Action.SHORT_DESCRIPTION, "Step Over");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_over.png")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_STEP_INTO);
		action.putValue(Action.NAME, "Step Into");
		action.putValue(Action.SHORT_DESCRIPTION, "Step Into");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_into.png")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_STEP_OUT);
		action.putValue(Action.NAME, "Step Out");
		action.putValue(Action.SHORT_DESCRIPTION, "Step Out");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_MASK)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/step_out.png")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_CONTINUE);
		action.putValue(Action.NAME, "Continue");
		action.putValue(Action.SHORT_DESCRIPTION, "Continue program execution from current instruction.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/continue.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_STOP);
		action.putValue(Action.NAME, "Stop");
		action.putValue(Action.SHORT_DESCRIPTION, "Stop program execution at current point.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/stop.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_RESTART);
		action.putValue(Action.NAME, "Restart");
		action.putValue(Action.SHORT_DESCRIPTION, "Restart program execution at initial address.");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK)));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/restart.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM);
		action.putValue(Action.NAME, "Reset System");
		action.putValue(Action.SHORT_DESCRIPTION, "Reset the entire system/processor.");
		action.setEnabled(false);

		// GDB commands specific to debugger
		action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
		action.putValue(Action.NAME, "Disconnect");
		action.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/end_session.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
		action.putValue(Action.NAME, "Reconnect");
		action.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings from last session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/ui/icons/restart_session.gif")));
		action.setEnabled(false);
		
		action = uiManager.getEventAction(EVENT_DBG_CONNECT);
		action.putValue(Action.NAME, "Connect to System");
		action.putValue(Action.SHORT_DESCRIPTION, "Connect to system without loading a program");
		action.setEnabled(false);
		
		action = uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE);
		action.putValue(Action.NAME, "Step Over Subroutine");
		action.putValue(Action.SHORT_DESCRIPTION, "Step over a subroutine, otherwise single step");
		action.putValue(Action.ACCELERATOR_KEY, (KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.CTRL_MASK)));
		action.setEnabled(false);
		
		action = uiManager.getEventAction(EVENT_DOWNLOAD_SYSTEM);
		action.putValue(Action.NAME, "Download System...");
		action.putValue(Action.SHORT_DESCRIPTION, "Download the system onto the board. Also configure HPS components if necessary.");
		action.setEnabled(false);
		
		action = uiManager.getEventAction(EVENT_CONFIGURE_HPS);
		action.putValue(Action.NAME, "Configure HPS...");
		action.putValue(Action.SHORT_DESCRIPTION, "Configure HPS components including SDRAM and FPGA bridges.");
		action.setEnabled(false);
		
		// Add text editor menu, toolbar, and keyboard accelerators
		action = uiManager.getEventAction(EVENT_UNDO);
		action.putValue(Action.NAME, "Undo");
		action.putValue(Action.SHORT_DESCRIPTION, "Undo last edit for the current file.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EVENT_REDO);
		action.putValue(Action.NAME, "Redo");
		action.putValue(Action.SHORT_DESCRIPTION, "Redo last edit for the current file.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EVENT_FIND);
		action.putValue(Action.NAME, "Find...");
		action.putValue(Action.SHORT_DESCRIPTION, "Find a string in the current file.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		action = uiManager.getEventAction(EventNames.EVENT_REPLACE);
		action.putValue(Action.NAME, "Replace...");
		action.putValue(Action.SHORT_DESCRIPTION, "Replace a string in the current file.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK));
		action.setEnabled(sourceDebugEnabled);
		
		// Set the toggle source level debugging option's name from the preferences file
		action = uiManager.getEventAction(EVENT_TOGGLE_SOURCE_LEVEL_DEBUG);
		boolean enabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
		// The name offers the opposite of the current state, so with source-level debugging on it
		// reads "Disable ...".
		action.putValue(Action.NAME, (enabled ? "Disable" : "Enable") + " Source Level Debugging");
		action.putValue(Action.SHORT_DESCRIPTION, "Toggles the source level debugging beta feature.");
		
		return true;
	}
	
	
	protected FileChooser getConfigFileChooser()
	{
		// Built once and reused. The starting directory is reapplied from the
		// "file-chooser-directory" preference on every call.
		if (configFileChooser == null) {
			configFileChooser = new FileChooser();
			
			FileExtensionFilter[] fileExts = Project.getConfigFileExtFilters();
			int i;
			for (i = 0; i < fileExts.length; i++) {
				configFileChooser.addChoosableFileFilter(fileExts[i]);
			}
			configFileChooser.setAcceptAllFileFilterUsed(true);
			configFileChooser.setFileFilter(configFileChooser.getChoosableFileFilters()[0]);
			configFileChooser.setMultiSelectionEnabled(false);
		}
		
		// Check to see if we have the last used working directory from the preferences file:
		String lastDirUsed = Globals.gPersistentData.get("file-chooser-directory");
		if (lastDirUsed != null) {
			configFileChooser.setCurrentDirectory(new File(lastDirUsed));
		}
		
		return configFileChooser;
	}
	
	
	/**
	 * Recomputes the enabled state of every action and refreshes the title. The inputs are the
	 * project, the program type, the debugger, the preference and the flags isCompilingLoading,
	 * isStartingSession, isSingleStep and isContinue. eventId and event are never read, so callers
	 * pass null freely. Most handlers and all debugger callbacks end here, so the enable rule for
	 * a new action belongs in this method.
	 */
	protected void postEventUpdateUI(Object eventId, ActionEvent event)
	{
		updateMainTitle();
		
		// Enable/disable user interface components based on current settings:
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		
		// System info fits into the same loading/debugging functions:
		SystemInfo systemInfo = (Globals.gProject != null) ? Globals.gProject.getSystemInfo() : null;
		
		Program program = (Globals.gProject != null) ? Globals.gProject.getProgram() : null;
		// These are null unless the program has that type, so the checks below need no further
		// instanceof.
		ProgramWithSourceFiles programWithSourceFiles = program instanceof ProgramWithSourceFiles ? (ProgramWithSourceFiles)program : null;
		ProgramWithOptions programWithOptions = program instanceof ProgramWithOptions ? (ProgramWithOptions)program : null;

		// Debugging actions are blocked while the variables view is still loading.
		boolean variablesAreBeingLoaded = ((VariableWindow)uiManager.getComponentFactory().getComponent("variables")).getVariableView().areVariablesLoading();
		
		// Retrieve the source level debugging setting from the preferences file.
		boolean sourceLevelDebuggingEnabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");
		
		// A BSPProgram counts as a C program for Step Over and Step Out.
		boolean programIsACProgram = program != null && (program instanceof CProgram || program instanceof BSPProgram);
		
		// Ending a session during a running debug action is allowed only when the debugger reports
		// the action as stoppable.
		uiManager.getEventAction(EVENT_DBG_END_SESSION).setEnabled(
				(debugger != null && debugger.isInSession() && 
				 !isCompilingLoading() &&
				 (!debugger.areDebugActionsInProgress() || debugger.areDebugActionsStoppable()) ));
		uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(
				(debugger != null && 
				 !debugger.isInSession() && !isStartingSession &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded));
		uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded));
		uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded));
		uiManager.getEventAction(EVENT_DBG_STEP_INTO).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded && sourceLevelDebuggingEnabled));
		uiManager.getEventAction(EVENT_DBG_STEP_OVER).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() && programIsACProgram &&
				 !variablesAreBeingLoaded && sourceLevelDebuggingEnabled));
		uiManager.getEventAction(EVENT_DBG_STEP_OUT).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() && programIsACProgram &&
				 !variablesAreBeingLoaded && sourceLevelDebuggingEnabled));
		uiManager.getEventAction(EVENT_DBG_CONTINUE).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded));
		// Stop is enabled only while a single step, step into or continue has raised its flag, not
		// during step over or step out.
		uiManager.getEventAction(EVENT_DBG_STOP).setEnabled(
				(debugger != null && debugger.isInSession() && debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() && (isSingleStep || isContinue)));
		uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(
				(debugger != null && debugger.isInSession() &&
				 !isCompilingLoading()));
		uiManager.getEventAction(EVENT_DBG_RESTART).setEnabled(
				(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() &&
				 !isCompilingLoading() &&
				 !variablesAreBeingLoaded));
		
		boolean projectExists = Globals.gProject != null;
		boolean compilable = programWithSourceFiles != null && programWithSourceFiles.isCompilable();
		boolean loadable = programWithSourceFiles != null && programWithSourceFiles.isLoadable();
		boolean isCompilingLoadingFlag = isCompilingLoading();
		boolean isSessionActive = debugger != null && debugger.isInSession();
		// A debug action that cannot be stopped blocks compile and load, but a stoppable one does
		// not.
		boolean nonStoppableDbgAction = debugger != null && debugger.areDebugActionsInProgress() && !debugger.areDebugActionsStoppable();
		
		// .text must be linked to a slave whose component class is exactly OnchipMemoryComponent
		// (a subclass fails the == test) and has its init-content flag set. This gates Convert
		// Program to Hex and guarantees the ProgramWithOptions cast in
		// handleConvertProgToHexEvent.
		boolean isInitializableMemory = (systemInfo != null &&
										 programWithOptions != null &&
										 programWithOptions.getLinkerSectionConnection(".text") != null &&
										 programWithOptions.getLinkerSectionConnection(".text").getSlaveInterface().getComponent().getClass() == OnchipMemoryComponent.class &&
										 ((OnchipMemoryComponent)programWithOptions.getLinkerSectionConnection(".text").getSlaveInterface().getComponent()).getInitMemContent());
		
		uiManager.getEventAction(EVENT_CONFIG_NEW).setEnabled(!isCompilingLoadingFlag);
		uiManager.getEventAction(EVENT_CONFIG_LOAD).setEnabled(!isCompilingLoadingFlag);
		Menu.openRecentProjectMenuSetEnable(!isCompilingLoadingFlag);
		uiManager.getEventAction(EVENT_CONFIG_SAVE).setEnabled(projectExists);
		uiManager.getEventAction(EVENT_CONFIG_SYSTEM).setEnabled(!isCompilingLoadingFlag && !isSessionActive && projectExists);

		FilesView fileView = (FilesView) ((FilesWindow)uiManager.getComponentFactory().getComponent("files")).getFilesView();
		// Files can be removed exactly when Edit Project is enabled, so this line must follow the
		// CONFIG_SYSTEM assignment.
		fileView.canRemoveFiles(uiManager.getEventAction(EVENT_CONFIG_SYSTEM).isEnabled());

		
		uiManager.getEventAction(EVENT_DOWNLOAD_SYSTEM).setEnabled( projectExists && !isSessionActive && !isCompilingLoading() );

		// Check to see if there's an ARM module in the project:
		boolean containsARM = false;

		if (Globals.gProject != null)
		{
			if (Globals.gProject.getSystemInfo() != null)
			{
				// Any ArmA9 processor anywhere in the system enables Configure HPS.
				for (ProcessorComponent pc : Globals.gProject.getSystemInfo().getAllProcessorComponents())
				{
					if (pc.getArctitecture() instanceof ArmA9)
					{
						containsARM = true;
						break;
					}
				}
			}
		}

		uiManager.getEventAction(EVENT_CONFIGURE_HPS).setEnabled(containsARM && projectExists && !isSessionActive && !isCompilingLoading());

		uiManager.getEventAction(EVENT_REGENERATE_BSP).setEnabled(!isCompilingLoading() && compilable && program instanceof BSPProgram);
		uiManager.getEventAction(EVENT_PROG_COMPILE).setEnabled(compilable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
		uiManager.getEventAction(EVENT_PROG_LOAD).setEnabled(loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
		uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD).setEnabled(compilable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
		uiManager.getEventAction(EVENT_CONVERT_PROG_TO_HEX).setEnabled(loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction && isInitializableMemory);

		// Also requires an ArmA9 project architecture and no active session.
		uiManager.getEventAction(EVENT_GENERATE_UBOOT_SD_BINARIES).setEnabled(
				projectExists &&
				Globals.gProject.getArch() instanceof ArmA9 &&
				loadable && !isCompilingLoadingFlag && !nonStoppableDbgAction &&
				!isSessionActive && !isCompilingLoading());
		// This line and the RESTART_SESSION line below overwrite states already set earlier in
		// this method, and the later values stand. The final RESTART_SESSION state does not look
		// at whether variables are loading.
		uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(debugger != null && debugger.isInSession() && !isCompilingLoading());
		// For ArmA9 projects, Connect is offered even when a debugger already exists. Otherwise it
		// is offered only before any debugger exists. System info must be present in both cases.
		uiManager.getEventAction(EVENT_DBG_CONNECT).setEnabled(projectExists && (debugger == null || Globals.gProject.getArch() instanceof ArmA9) && !isCompilingLoadingFlag && systemInfo != null);
		uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(debugger != null && !debugger.isInSession() && !isStartingSession && !isCompilingLoading());
		
		MemoryWindow memoryWnd = (MemoryWindow)uiManager.getComponentFactory().getComponent("memory");
		MemoryView memoryView = memoryWnd.getMemoryView();
		// Refresh needs a session with no debug action in progress.
		memoryView.getGotoAddressPanel().getRefreshButton().
			setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress());
		
		// Runs after every other RESTART_SESSION assignment, so Reconnect is always disabled for
		// ArmA9 projects.
		if (Globals.gProject != null && Globals.gProject.getArch() instanceof ArmA9) {
			uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(false);
		}
		
		uiManager.getEventAction(EVENT_TOGGLE_SOURCE_LEVEL_DEBUG).setEnabled(!isCompilingLoadingFlag && !isSessionActive);
		
		// Also update all text editor related menu actions:
		uiManager.getEventAction(EVENT_UNDO).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_UNDO).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_REDO).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_FIND).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EventNames.EVENT_REPLACE).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_NEW_FILE).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_OPEN_FILE).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_SAVE_FILE).setEnabled(sourceLevelDebuggingEnabled);
		uiManager.getEventAction(EVENT_SAVE_FILE_AS).setEnabled(sourceLevelDebuggingEnabled);
		
		// Update interface defaults for the files and editor views so that they are properly
		// set up when they are initially toggled from the view menu:
		((DockableWindow)uiManager.getComponentFactory().getComponent("files")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
		((DockableWindow)uiManager.getComponentFactory().getComponent("editor")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
		((DockableWindow)uiManager.getComponentFactory().getComponent("variables")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);
	}
	
	
	public void updateUI()
	{
		// From any multithreaded region, if UI updates are needed, call this:
		postEventUpdateUI(null, null);
	}

	
	/**
	 * Called when a compile/load operation begins. This method should not be
	 * called from another thread, as it operates on user interface components.
	 */
	protected void onCompileLoadStart(Object eventId, ActionEvent event)
	{
		// While isCompilingLoading is set, postEventUpdateUI disables the project, compile and
		// load, session and most debug actions, until onCompileLoadEnd clears it.
		isCompilingLoading = true;
		postEventUpdateUI(eventId, event);
	}
	
	
	/**
	 * Called when a compile/load operation ends. This method should not be
	 * called from another thread, as it operates on user interface components.
	 */
	protected void onCompileLoadEnd(Object eventId, ActionEvent event, boolean success)
	{
		isCompilingLoading = false;
		postEventUpdateUI(eventId, event);
	}
	
	
	/**
	 * Performs initialization operations such as registering the listener with
	 * the current debugger.
	 */
	@Override
	public void onSessionPreStart() {
		// Listeners added here are removed in onSessionEnd, so each session start needs a matching
		// end.
		Globals.gDebuggingSessionManager.getDebugger().addStatusListener(this);
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		// Keeps Reconnect disabled between connecting and onSessionStart.
		isStartingSession = true;
		postEventUpdateUI(null, null);
		if (isGDBDebugger) {
			((NDebugger)Globals.gDebuggingSessionManager.getDebugger()).registerLoggerOutput((Logger.Output)uiManager.getComponentFactory().getComponent("gdb"));
		}
	}
	
	
	@Override
	public void onSessionStart()
	{
		isStartingSession = false;
		postEventUpdateUI(null, null);
	}

	
	@Override
	public void onSessionPreEnd()
	{
		// Do nothing for now
	}
	
	
	@Override
	public void onSessionEnd()
	{
		// Clears the step and continue guards, so a session that ended mid-step cannot block
		// steps, Continue or Stop in the next one.
		isSingleStep = false;
		isContinue = false;
		Globals.gDebuggingSessionManager.getDebugger().removeStatusListener(this);
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		if (isGDBDebugger) {
			((NDebugger)Globals.gDebuggingSessionManager.getDebugger()).unregisterLoggerOutput((Logger.Output)uiManager.getComponentFactory().getComponent("gdb"));
		}
	}
	
	
	@Override
	public void onSessionClear()
	{
		// Do nothing for now
	}
	
	
	@Override
	public void onDebugActionStart(Debugger debugger)
	{
		postEventUpdateUI(null, null);
	}
	
	
	@Override
	public void onDebugActionEnd(Debugger debugger)
	{
		postEventUpdateUI(null, null);
	}
	
	
	@Override
	public void onSingleStepStart(Debugger debugger) {
		// handleDbgEvent's guard and Stop's enabled state both read this flag.
		isSingleStep = true;
		postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
	}
	
	
	@Override
	public void onSingleStepEnd(Debugger debugger) {
		isSingleStep = false;
		postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
	}
	
	
	@Override
	public void onContinueStart(Debugger debugger) {
		isContinue = true;
		postEventUpdateUI(EVENT_DBG_CONTINUE, null);
	}
	
	
	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		// The flag is lowered whether or not the halt was forced.
		isContinue = false;
		postEventUpdateUI(EVENT_DBG_CONTINUE, null);
	}
	
	
	@Override
	public void onStepIntoStart(Debugger debugger) {
		isSingleStep = true;
		postEventUpdateUI(EVENT_DBG_STEP_INTO, null);
	}
	
	
	@Override
	public void onStepIntoEnd(Debugger debugger) {
		isSingleStep = false;
		postEventUpdateUI(EVENT_DBG_STEP_INTO, null);
	}
	
	
	/**
	 * Step over and step out keep no flag and only refresh the actions.
	 */
	@Override
	public void onStepOverStart(Debugger debugger) {
		postEventUpdateUI(EVENT_DBG_STEP_OVER, null);
	}
	
	
	@Override
	public void onStepOverEnd(Debugger debugger) {
		postEventUpdateUI(EVENT_DBG_STEP_OVER, null);
	}
	
	
	@Override
	public void onStepOutStart(Debugger debugger) {
		postEventUpdateUI(EVENT_DBG_STEP_OUT, null);
	}
	
	
	@Override
	public void onStepOutEnd(Debugger debugger) {
		postEventUpdateUI(EVENT_DBG_STEP_OUT, null);
	}
	
	
	public void onSystemReset (Debugger debugger)
	{
		// System has just completed reset operation:
		postEventUpdateUI(EVENT_DBG_RESET_SYSTEM, null);
	}
	
	/**
	 * Called by debugger if and when the status is updated.
	 * 
	 * @param	debugger	The debugger associated with the event.
	 * @param	status		The current status of the session.
	 */
	@Override
	public void onStatusChanged (Debugger debugger, String status)
	{
		// Only the title shows the status, so a full UI update isn't needed
		updateMainTitle();
	}

	
	/**
	 * Downloads over "jtag", then queries the JTAG ids, halts the processors and runs the HPS
	 * preloader. Each step runs only if the previous one succeeded, and each outcome has its own
	 * dialog. onCompileLoadEnd is called with true in every outcome. Unlike the other workers,
	 * this thread is not a daemon.
	 */
	private void launchSofDownloadThread(final String sofFileName)
	{
		onCompileLoadStart(null, null);
		
		Thread downloadSystemThread = new Thread() {
			
			public void run()
			{
				Cursor cursor = uiManager.getMainWindow().getCursor();
				uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());

				// Download the .sof file through JTAG
				boolean downloadSuccess = DownloadSystem.downloadSOF(sofFileName,"jtag");
				
				if (downloadSuccess)
				{
					// If download succeeded, query board for JTAG devices
					boolean querySuccess = Globals.gProject.getSystemInfo().queryBoardForJTAGInfo();
					
					// Confirm that download/JTAG query succeeded
					if (querySuccess)
					{
						// Halt processors (if there are any) up to and including the HPS (if there is one)
						DownloadSystem.haltProcessors();
						
						// Run the preloader if there is an HPS in the system
						if (DownloadSystem.runHPSPreloader())
						{
							JOptionPane.showMessageDialog(mainFrame,
									"The system has been successfully downloaded onto the board!",
									"Download System - Success",
									JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							JOptionPane.showMessageDialog(mainFrame,
									"The system has been successfully downloaded onto the board, but HPS components could not be configured.",
									"Download System - Partial Success",
									JOptionPane.WARNING_MESSAGE);
						}
					}
					else // query
					{
						JOptionPane.showMessageDialog(mainFrame,
								"The system has been downloaded onto the board, but some JTAG devices could not be queried.\n" +
								"Please check Info & Errors for more details.",
								"Download System - Warning",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				else // download
				{
					Logger.error("Could not query JTAG Instance IDs.\n" +
							"Please ensure the FPGA has been configured using the correct .sof file.");
					JOptionPane.showMessageDialog(mainFrame,
							"Error: the system could not be successfully downloaded onto the board!",
							"Download System - Error",
							JOptionPane.ERROR_MESSAGE);
				}
				
				uiManager.getMainWindow().setCursor(cursor);
				onCompileLoadEnd(null, null, true);
			}
		};
		downloadSystemThread.start();
	}
	
	
	/**
	 * Checks again for an ArmA9 processor before running the preloader.
	 */
	private void launchPreloaderThread()
	{
		onCompileLoadStart(null, null);
		
		Thread downloadSystemThread = new Thread() {
			
			public void run()
			{
				Cursor cursor = uiManager.getMainWindow().getCursor();
				uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());

				// First, confirm that the board includes an HPS:
				boolean containsARM = false;
				for (ProcessorComponent pc : Globals.gProject.getSystemInfo().getAllProcessorComponents())
				{
					if (pc.getArctitecture() instanceof ArmA9)
					{
						containsARM = true;
						break;
					}
				}
				if (!containsARM) {
					return;
				}
				
				// Run the preloader if there is an HPS in the system
				if (DownloadSystem.runHPSPreloader())
				{
					JOptionPane.showMessageDialog(mainFrame,
							"HPS components have been configured.",
							"HPS Configuration - Success",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(mainFrame,
							"Failed to configure HPS components.",
							"HPS Configuration - Failure",
							JOptionPane.WARNING_MESSAGE);
				}
				
				uiManager.getMainWindow().setCursor(cursor);
				onCompileLoadEnd(null, null, true);
			}
		};
		downloadSystemThread.setDaemon(true);
		downloadSystemThread.start();
	}
	
	
	/**
	 * Created on the first call made while the project has an architecture, and kept after that.
	 * Returns null before then.
	 */
	public InstructionDisplayManager getInstructionDisplayManager() {
		if (instructionDisplayManager == null && Globals.gProject != null && Globals.gProject.getArch() != null) {
			instructionDisplayManager = Globals.gProject.getArch().createInstructionDisplayManager();
		}
		
		return instructionDisplayManager;
	}
	
	/**
	 * Moves a recent-project entry to the front of EVENT_CONFIG_LOAD_RECENT, whose order is the
	 * menu order. A file not yet listed takes over the last id, which evicts the oldest entry. For
	 * example, with entries [A, B, C], loading C gives [C, A, B]. Loading a new D then reuses B's
	 * id and gives [D, C, A]. A failed load only disables the entry whose name equals filename.
	 * Empty or null names are ignored.
	 */
	protected void updateOpenRecentProjectList(String filename, boolean successfullyLoaded) {
		if (filename == null || filename.length() < 1) {
			// Don't do anything
			return;
		}
		
		// Look for the entry with the same file name; if there is none, the
		// last entry of the list is used.
		Object foundId = null;
		Action foundAction = null;
		Iterator<Object> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
		while (iter.hasNext()) {
			foundId = iter.next();
			foundAction = uiManager.getEventAction(foundId);
			String curFileName = foundAction.getValue(Action.NAME).toString();
			if (filename.equals(curFileName) ) {
				break;
			}
		}
		
		// Now foundAction is either the matching entry or the last one in the list.
		if (successfullyLoaded) {
			// In this case, we need to set the NAME to the filename and then move the event ID to the
			// front of the list so that the most recently used is the first one in the list.
			foundAction.setEnabled(true);
			foundAction.putValue(Action.NAME, filename);
			
			// Removing and then inserting at index 0 keeps the number of ids unchanged.
			EVENT_CONFIG_LOAD_RECENT.remove(foundId);
			EVENT_CONFIG_LOAD_RECENT.add(0, foundId);
		}
		else {
			// In this case, only set to disabled if the same filename was passed in the method parameter.
			if (filename.equals(foundAction.getValue(Action.NAME).toString())) {
				foundAction.setEnabled(false);
			}
		}
		
		Menu.updateOpenRecentProjectMenu();
		return;
	}
	
	/**
	 * Overwrites the listing file with the enabled entries only, one path per line in menu order.
	 * An IOException only makes the result false.
	 */
	private boolean saveOpenRecentProjectMenu() {
		String fileName = Globals.gHost.getRecentConfigListingFileName();
		boolean result = true;
		PrintWriter out = null;
		
		// Write the file listing for the recent configurations (the settings folder is made on
		// first use):
		try {
			new File(fileName).getParentFile().mkdirs();
			out = new PrintWriter(new FileWriter(fileName));
			
			// Iterate through the entire list, and output lines for only the enabled elements.
			Iterator<Object> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
			while (iter.hasNext()) {
				Action action = uiManager.getEventAction(iter.next());
				if (action.isEnabled()) {
					out.println(action.getValue(Action.NAME).toString());
				}
			}
		}
		catch (IOException e) {
			result = false;
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Fills entries in list order from the listing file. Blank lines are skipped without using an
	 * entry, and lines beyond the number of entries are ignored. A missing file raises
	 * FileNotFoundException, an IOException, which leaves every entry empty and disabled.
	 */
	private boolean loadOpenRecentProjectMenu() {
		String fileName = Globals.gHost.getRecentConfigListingFileName();
		boolean result = true;
		BufferedReader in = null;
		
		// Read the file listing for the recent configurations:
		try {
			in = new BufferedReader(new FileReader(fileName));
			
			Iterator<Object> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
			String line;
			// readLine runs before hasNext, so when the entries run out one more line is read and
			// then discarded.
			while ( ((line = in.readLine()) != null) && iter.hasNext() ) {
				line = line.trim();
				
				if (line.length() > 0) {
					// Get the associated action and save the given filename. Then set to enabled.
					Action action = uiManager.getEventAction(iter.next());
					action.putValue(Action.NAME, line);
					action.setEnabled(true);
				}
			}
		}
		catch (IOException e) {
			result = false;
		}
		finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
		
		return result;
	}

	/**
	 * The files view switches to the new project first. Open tabs are offered for saving and then
	 * closed whatever the answer.
	 */
	public void currentProjectChanged () {
		// Tell the FilesView to change its TreeModel to reflect the current project
		FilesView fileView = (FilesView)((FilesWindow)uiManager.getComponentFactory().getComponent("files")).getFilesView();
		fileView.onProjectChanged();
		
		// Attempt to close any open text tabs:
		EditorView eview = getEditorView();
		TextTabbedPane tabs = eview.getTextTabs();
		if (tabs != null && tabs.getTabCount() > 0) {
			// Offer to save the open files, then close all tabs:
			tabs.askToSaveAll(false);
			tabs.removeAll();
		}
	}
	
	
//-------------------------------------------------------------------------
// Protected variable(s)
//-------------------------------------------------------------------------
	/**
	 * The instruction display manager, created lazily for the current
	 * architecture.
	 */
	protected InstructionDisplayManager instructionDisplayManager = null;

//-------------------------------------------------------------------------
// Public constant(s)
//-------------------------------------------------------------------------
	/**
	 * The property name for whether or not to display the debug output window
	 * in the interface.
	 */
	public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";
	
	/**
	 * Holds a Double: 99.9 by default, or the value given with -qII_version=.
	 */
	public static final String PROPERTY_SPECIFIED_QUARTUS_II_VERSION = "quartus_II_version";
	
	/**
	 * Constants for the various UI strings (e.g. dialog messages) used in the
	 * program. These constants are setup with generic strings in
	 * initStringTable().
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();
	/**
	 * The keys are plain Objects, so the string table matches them by identity only.
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END = new Object();
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE = new Object();
	public static final Object STR_PROG_COMPILE_ERRORS = new Object();
	public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();
	public static final Object STR_PROG_LOAD_ERRORS = new Object();
	public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();
	public static final Object STR_PROGRAM_BASE_NAME = new Object();
	public static final Object STR_ASK_BEFORE_OVERWRITE = new Object();
	public static final Object STR_ASK_BEFORE_OVERWRITE_TITLE = new Object();

	/**
	 * Filled in by handleDbgStepOverSubroutine on first use.
	 */
	protected DisassemblyView disassemblyView;
	
    protected boolean isGDBDebugger;
}
