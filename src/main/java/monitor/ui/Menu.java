package monitor.ui;

import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JMenu;

import monitor.Globals;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.DisassemblyWindow;
import monitor.ui.windows.MemoryWindow;

/**
 * Static helper that fills the main menu bar. It keeps the Open Recent Project submenu so that
 * submenu can be refilled and enabled again later.
 */
public class Menu {
	// Variables
	private static JMenu openRecentProjectMenu;

	/**
	 * @brief	Create the menu bar for the debugger
	 * @param menuBuilder builder object that contains the menu bar to build the menus in
	 * @return	true on success, false on failure
	 */
	public static boolean buildMenus(MenuBuilder menuBuilder) {
		// Build all of the menus
		return buildFileMenu(menuBuilder) &&
			buildEditMenu(menuBuilder) &&
			buildActionsMenu(menuBuilder) &&
			buildWindowsMenu(menuBuilder) &&
			buildHelpMenu(menuBuilder);
	}

	/**
	 *	@brief	Create the debugger file menu and add it to the menu bar
	 *	@param menuBuilder builder object that contains the menu bar to add to
	 *	@return true if successful
	 */
	private static boolean buildFileMenu(MenuBuilder menuBuilder) {
		// "File" Menu
		menuBuilder.beginMenu("File");

		// "New File"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_NEW_FILE));

		// "Open File..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_OPEN_FILE));

		// "Save File"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_SAVE_FILE));

		// "Save File As..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_SAVE_FILE_AS));

		// separator
		menuBuilder.addSeparator();

		// "New Configuration"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_NEW));

		// "Load Configuration..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_LOAD));

		// "Open Recent Project"
		openRecentProjectMenu = menuBuilder.beginMenu("Open Recent Project");
		// Clears the first-letter mnemonic that beginMenu gave this submenu, so no key is
		// underlined. The letter stays reserved in the File menu's used set.
		openRecentProjectMenu.setMnemonic(-1);
		// Needs the static field assigned two lines up. Recent entries are added straight to the
		// JMenu, not through the builder, so they get no builder mnemonics.
		updateOpenRecentProjectMenu();
		// Pops the submenu so the following items go back into File.
		menuBuilder.endMenu();

		// "Edit Configuration..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM));

		// "Save Configuration"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_SAVE));

		// separator
		menuBuilder.addSeparator();

		// "Exit"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_EXIT));

		// Each beginMenu here has a matching endMenu. An extra endMenu throws
		// IllegalStateException.
		menuBuilder.endMenu();
		return true;
	}

	/**
	 *	@brief	Create the Edit menu
	 *	@param menuBuilder builder object that contains the menu bar to add to
	 *	@return true if successful
	 */
	private static boolean buildEditMenu(MenuBuilder menuBuilder) {
		// "Edit" Menu
		menuBuilder.beginMenu("Edit");

		// "Undo"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_UNDO));

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_REDO));

		menuBuilder.addSeparator();

		// "Find"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_FIND));

		// "Replace"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_REPLACE));

		menuBuilder.addSeparator();

		// "Enable Source-Level Debugging"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_TOGGLE_SOURCE_LEVEL_DEBUG));

		menuBuilder.endMenu();
		return true;
	}

	/**
	 *	@brief	Create the menu bar for the Actions
	 *	@param menuBuilder builder object that contains the menu bar to add to
	 *	@return	true on success, false on failure
	 */
	private static boolean buildActionsMenu(MenuBuilder menuBuilder) {
		// "Actions" menu
		menuBuilder.beginMenu("Actions");

		// "Regenerate BSP"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_REGENERATE_BSP));

		// "Compile"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE));

		// "Load"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_LOAD));

		// "Compile/Load"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD));

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONVERT_PROG_TO_HEX));

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_GENERATE_UBOOT_SD_BINARIES));

		menuBuilder.addSeparator();

		// "Step Over"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER));

		// "Step Into"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_INTO));

		// "Step Out"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_OUT));

		menuBuilder.addSeparator();

		// "Single Step"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP));
		
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE));

		// "Continue"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_CONTINUE));

		// "Stop"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STOP));

		// "Restart"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART));
		
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM));

		menuBuilder.addSeparator();

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM));
		
		// "Configure Hard Processor System"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIGURE_HPS));

		// "End Session"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_END_SESSION));

		// "Restart Session"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION));
		
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_CONNECT));

		menuBuilder.addSeparator();

		// Assumes the component factory already holds the disassembly window. If it is missing,
		// the cast yields null and the next line throws. The Go To entry is the view's own action.
		DisassemblyWindow disassemblyWnd = (DisassemblyWindow)Globals.gUIManager.getComponentFactory().getComponent("disassembly");
		DisassemblyView disassemblyView = disassemblyWnd.getDisassemblyView();

		// "Go To Instruction..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(disassemblyView.EVENT_GOTO_INSTRUCTION));

		menuBuilder.addSeparator();

		// The same requirement applies to the memory window. Its three actions go at the end of
		// the Actions menu.
		MemoryWindow memoryWnd = (MemoryWindow)Globals.gUIManager.getComponentFactory().getComponent("memory");
		MemoryView memoryView = memoryWnd.getMemoryView();

		// "Go To address..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(memoryView.EVENT_GOTO_ADDRESS));

		// "Fill"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(memoryView.EVENT_FILL));

		// "Load"
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(memoryView.EVENT_LOAD_FILE));
		menuBuilder.endMenu();
		return true;
	}

	/**
	 *	@brief	Create the Windows menu in the menubar
	 *	@param menuBuilder builder object that contains the menu bar to add to
	 *	@return	true on success, false on failure
	 */
	private static boolean buildWindowsMenu(MenuBuilder menuBuilder) {

		// Read once, at build time. The editor, files and variables items take their enabled state
		// from it.
		boolean sourceLevelDebuggingEnabled = Globals.gPersistentData.getBoolean("enable-source-level-debugging");

		// "Windows" menu
		menuBuilder.beginMenu("Windows");

		ComponentFactory compFactory = Globals.gUIManager.getComponentFactory();

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("editor")).getMenuItem());
		((DockableWindow)compFactory.getComponent("editor")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);

		// menu item "Project Files..."

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("files")).getMenuItem());
		((DockableWindow)compFactory.getComponent("files")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("disassembly")).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("breakpoints")).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("memory")).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("watches")).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("trace")).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("registers")).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("terminal")).getMenuItem());

		// The one-argument beginMenu has already picked and recorded the first-letter mnemonic.
		// This only replaces the key on the menu itself, so the builder's used set for "Windows"
		// still holds that first letter, not 'S'.
		menuBuilder.beginMenu("Message Windows").setMnemonic((int) 'S');

		// "Info & Errors..."
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("info_and_errors")).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("gdb")).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent("variables")).getMenuItem());
		
		((DockableWindow)compFactory.getComponent("variables")).getMenuItem().setEnabled(sourceLevelDebuggingEnabled);

		// Closes Message Windows; the next endMenu closes Windows itself.
		menuBuilder.endMenu();

		menuBuilder.endMenu();
		return true;
	}

	/**
	 * @brief		Create the Help menu to add to the menubar
	 * @param menuBuilder builder object that contains the menu bar to add to
	 * @return	true on success, false on failure
	 */
	private static boolean buildHelpMenu(MenuBuilder menuBuilder) {
		// "Help" menu
		menuBuilder.beginMenu("Help");

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_ARM_A9_TUTORIAL));

		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_NIOS_II_TUTORIAL));
		
		menuBuilder.addSeparator();

		// "About..."
		menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EventNames.EVENT_ABOUT));

		menuBuilder.endMenu();
		return true;
	}

	/**
	 * @brief	Enables/disables the "Open Recent Project" menu
	 * @param enable true if the Open Recent Project should be enabled; false otherwise
	 */
	public static void openRecentProjectMenuSetEnable(boolean enable) {
		// The submenu stays disabled while it is empty, even when enable is true.
		openRecentProjectMenu.setEnabled(enable && openRecentProjectMenu.getItemCount() > 0);
	}

	/**
	 * @brief	Updates the items in the Open Recent Project menu
	 */
	public static void updateOpenRecentProjectMenu() {
		// Clearing first lets this run again whenever the recent list changes, without duplicating
		// entries.
		openRecentProjectMenu.removeAll();

		// Each event id in EVENT_CONFIG_LOAD_RECENT is resolved to its Action, and disabled ones
		// are left out.
		for(Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator(); iter.hasNext(); ) {
			Action action = Globals.gUIManager.getEventAction(iter.next());

			// only enabled recent-project actions are listed
			if(action.isEnabled()) {
				openRecentProjectMenu.add(action);

			}
		}

		// An empty submenu is disabled rather than opening onto nothing.
		openRecentProjectMenu.setEnabled(openRecentProjectMenu.getItemCount() > 0);
	}

	/**
	 *	@brief	Private constructor so this class cannot be instantiated
	 */
	private Menu() { }
}
