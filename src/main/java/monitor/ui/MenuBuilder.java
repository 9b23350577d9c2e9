package monitor.ui;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Class that wraps a JMenuBar or JPopupMenu and assists with building out its menu items
 */
public class MenuBuilder {
	// Data 
	private TopLevelMenu topLevel;
	/**
	 * Menus begun but not yet ended. Items go to the top one, or to the top-level component when
	 * the stack is empty.
	 */
	private Stack<MenuInfo> menuInfoStack;
	/**
	 * Mnemonics taken at top level. beginMenu checks top-level menus against this set; nested
	 * menus are checked against their parent's set.
	 */
	private Set<Integer> topUsedMnemonics;
	
	/**
	 * Construct a MenuBuilder from a JMenuBar
	 * 
	 * @param menuBar JMenuBar to wrap in order to build out its contents
	 */
	public MenuBuilder(JMenuBar menuBar) {
		this(new TopLevelMenuBar(menuBar));
	}
	
	/**
	 * Construct a MenuBuilder from a JMenu
	 * @param menu JMenu to wrap; its popup menu will be used to build out items of this sub-menu
	 */
	public MenuBuilder(JMenu menu) {
		this(menu.getPopupMenu());
	}
	
	/**
	 * Construct a MenuBuilder from a JPopupMenu
	 * @param popupMenu JPopupMenu to wrap in order to build out its contents
	 */
	public MenuBuilder(JPopupMenu popupMenu) {
		this(new TopLevelPopupMenu(popupMenu));
	}
	
	/**
	 * Private constructor used by the public constructors for creating MenuBuilder objects
	 * 
	 * @param topLevel top level menu object to wrap
	 */
	private MenuBuilder(TopLevelMenu topLevel) {
		this.topLevel = topLevel;
		
		menuInfoStack = new Stack<MenuInfo>();
		topUsedMnemonics = new HashSet<Integer>();
	}
	
	/**
	 * Get the top level component (JMenuBar or JPopupMenu) that this MenuBuilder maintains
	 * 
	 * @return the top level component being built by this MenuBuilder
	 */
	public JComponent getTopLevelComponent() {
		return topLevel.getTopLevelComponent();
	}
	
	/**
	 * Start the building of a new menu and gives it a mnemonic based on it's name's first letter
	 * @param menuName label of the menu to start
	 * @return JMenu object representing the started menu
	 */
	public JMenu beginMenu(String menuName) {
		// Use the first character of the name as the mnemonic key
		return beginMenu(menuName, menuName.length() > 0 ? charToKeyCode(menuName.charAt(0)) : 0);
	}
	
	/**
	 * Start the building of a new menu.  Pushes the new menu on the top of the
	 * menu build stack until endMenu is called.
	 *
	 * @param menuName label of the menu to start
	 * @param mnemonic mnemonic key code to assign to the menu
	 * @return JMenu object representing the started menu
	 */
	public JMenu beginMenu(String menuName, int mnemonic) {
		JMenu menu = new JMenu(menuName);
		
		Set<Integer> usedMnemonics;
		// An empty stack means the menu becomes a top-level entry.
		if(menuInfoStack.empty()) {
			topLevel.addMenuItem(menu, -1);
			usedMnemonics = topUsedMnemonics;
		}
		else {
			MenuInfo menuInfo = menuInfoStack.peek();
			menuInfo.menu.add(menu);
			usedMnemonics = menuInfo.usedMnemonics;
		}
	
		// Set the mnemonic
		menu.setMnemonic(mnemonic);
		
		// Reset the display mnemonic to be -1 if there are conflicting mnemonics
		if(menu.getDisplayedMnemonicIndex() != -1) {
			// Check the mnemonics of the top level menu items 
			int index = 0;
			// Retries from the first character of the name, so the first pass repeats the key
			// already found taken. Example with F and E taken at top level: "Edit" tries E, E,
			// then D, stopping at index 2.
			while(usedMnemonics.contains(mnemonic) && index < menuName.length())
				mnemonic = MenuBuilder.charToKeyCode(menuName.charAt(index++));
			
			// A key not in the parent's set means a free letter was found. It is recorded in the
			// parent's set.
			if(!usedMnemonics.contains(mnemonic)) {
				menu.setMnemonic(mnemonic);
				usedMnemonics.add(mnemonic);
			}
			else
				menu.setDisplayedMnemonicIndex(-1);
		}
		
		// Update the build stack
		menuInfoStack.push(new MenuInfo(menu));
		
		return menu;
	}
	
	/**
	 * End the building of the current menu.  Pop the top menu off the build stack.
	 */
	public void endMenu() {
		if(!menuInfoStack.empty())
			menuInfoStack.pop();
		else
			throw new IllegalStateException("No corresponding beginMenu to endMenu.");		
	}
	
	/**
	 * Take the last top level menu and push it back onto the menu build stack
	 */
	public void reopenMenu() {
		// The last top-level item must be a JMenu, or the cast fails. Its items' mnemonics are
		// collected so further items avoid them. getItem returns null for separators, hence the
		// null check.
		JMenu recentMenu = (JMenu)this.topLevel.getItemAt(this.topLevel.getItemCount() - 1);
		// add information on previously used mnemonics
		Set<Integer> mnemonics = new HashSet<Integer>();
		for(int i = 0; i < recentMenu.getItemCount(); i++) {
			if(recentMenu.getItem(i) != null) {
				int mnemonic = recentMenu.getItem(i).getMnemonic();
				mnemonics.add(new Integer(mnemonic));
			}
		}
		menuInfoStack.push(new MenuInfo(recentMenu, mnemonics));
	}
	
	/**
	 * Adds a separator to the end of the current menu being built
	 */
	public void addSeparator() {
		addSeparator(-1);
	}
	
	/**
	 * Adds a separator to the current menu being built
	 * @param itemIndex the index in the desired menu
	 */
	public void addSeparator(int itemIndex){
		if(!menuInfoStack.empty()) {
			MenuInfo menuInfo = (MenuInfo)menuInfoStack.peek();
			// -1 appends at the end; any other value is an insert position.
			menuInfo.menu.add(new JPopupMenu.Separator(), itemIndex == -1 ? menuInfo.menu.getItemCount() : itemIndex);
		}
		else
			topLevel.addSeparator(itemIndex);
	}
	
	/**
	 * Constructs a JMenuItem from an Action object, and adds it to the top of the menu build stack
	 * @param action    the Action to be called for the menu item that is constructed
	 */
	public void addMenuItem(Action action) {
		addMenuItem(action, -1);
	}
			
	/**
	 * Constructs a JMenuItem from an Action object, and adds it to the top of the menu build stack
	 * @param action    the Action to be called for the menu item that is constructed
	 * @param itemIndex the index in the desired menu
	 */
	public void addMenuItem(Action action, int itemIndex) {
		// Use the action name as the menu item name
		JMenuItem menuItem = new JMenuItem(action);
		
		// Set a default mnemonic if the display mnemonic index is clear and this
		// menu item has text associated with it.
		if(menuItem.getDisplayedMnemonicIndex() == -1) {
			String menuItemText = menuItem.getText();
			if(menuItemText != null && menuItemText.length() > 0)
				menuItem.setMnemonic(MenuBuilder.charToKeyCode(menuItemText.charAt(0)));
		}
		
		addMenuItem(menuItem, itemIndex);
	}
	
	/**
	 * Adds a menu item to the top of the menu build stack
	 * @param menuItem the created JMenuItem object
	 */
	public void addMenuItem(JMenuItem menuItem) {
		addMenuItem(menuItem, -1);
	}
	
	/**
	 * Adds a menu item to the top of the menu build stack
	 * @param menuItem the created JMenuItem object
	 * @param itemIndex the index in the desired menu
	 */
	public void addMenuItem(JMenuItem menuItem, int itemIndex) {
		// Add the item before getting the menu text
		Set<Integer> usedMnemonics;
		// The item is added before its text and mnemonic are read.
		if(menuInfoStack.empty()) {
			topLevel.addMenuItem(menuItem, itemIndex);
			usedMnemonics = topUsedMnemonics;
		}
		else {
			MenuInfo menuInfo = (MenuInfo)menuInfoStack.peek();
			menuInfo.menu.add(menuItem, itemIndex == -1 ? menuInfo.menu.getItemCount() : itemIndex);
			usedMnemonics = menuInfo.usedMnemonics;
		}
		
		// Determine the next menu mnemonic. Use the first nth available letter
		// in the menu name.
		String menuItemText = menuItem.getText();
		// With no displayed mnemonic, the first character is the candidate; otherwise the key
		// already set is kept.
		int mnemonic = (menuItem.getDisplayedMnemonicIndex() == -1 && menuItemText != null && menuItemText.length() > 0) ? MenuBuilder.charToKeyCode(menuItemText.charAt(0)) : menuItem.getMnemonic();
		
		int index = 0;
		// Scans the text from its first character for a key not yet used in this menu. Example:
		// "Save File As..." with S taken picks A at index 1.
		if(usedMnemonics.contains(mnemonic)) {
			while(index < menuItemText.length() ) {
				mnemonic = MenuBuilder.charToKeyCode(menuItemText.charAt(index));
				if(usedMnemonics.contains(mnemonic))
					index++;
				else
					break;
			}
		}
			
		// If an available letter was found, add it as a mnemonic
		if(menuItemText != null && index < menuItemText.length()) {
			// Setting the key on the Action keeps the item in step, since Swing reconfigures the
			// item from the Action's properties.
			Action action = menuItem.getAction();
			if(action != null)
				action.putValue(Action.MNEMONIC_KEY, mnemonic);
			else
				menuItem.setMnemonic(mnemonic);
			
			// Recorded so later siblings skip it.
			usedMnemonics.add(mnemonic);
		}
		else
			menuItem.setDisplayedMnemonicIndex(-1);
	}
	
	/**
	 * Convert a character to a key code, upper-casing lower case ASCII letters
	 * @param ch the character to convert
	 * @return the upper case character value
	 */
	public static int charToKeyCode(char ch) {
		// Only ASCII a-z are upper-cased: 'f' (102) becomes 102 - 97 + 65 = 70, which is 'F'. All
		// other characters pass through unchanged.
		return (ch >= 'a' && ch <= 'z') ? (ch - 'a' + 'A') : ch;
	}
	
	/**
	 * Returns the index of a JMenuItem in the current menu
	 * @param action	the Action to find the associated menu item
	 */
	public int getIndexOfMenuItem(Action action) {
		// Searches only the menu currently being built, or the top level when none is open. The
		// Action is matched by identity.
		if(action == null)
			return -1;
		
		if(menuInfoStack.empty())
		{
			for( int i = 0 ; i < topLevel.getItemCount(); i++ )
			{
				JMenuItem curItem = topLevel.getItemAt(i);
				if(curItem != null && curItem.getAction() == action)
					return i;
			}
		}
		else 
		{
			MenuInfo menuInfo = (MenuInfo)menuInfoStack.peek();
			JMenu menu = menuInfo.menu;
			for( int i = 0 ; i < menu.getItemCount(); i++ )
			{
				JMenuItem curItem = menu.getItem(i);
				if(curItem != null && curItem.getAction() == action)
					return i ;
			}
		}
		
		return -1;
	}
	
	/**
	 * Class that contains a JMenu and set of assigned mnemonics
	 */
	private static class MenuInfo {
		// Data
		final public JMenu menu;
		/**
		 * One set per open menu; reopenMenu supplies a set rebuilt from the existing items.
		 */
		final public Set<Integer> usedMnemonics;
		
		public MenuInfo(JMenu menu) {
			this(menu, new HashSet<Integer>());
		}
		
		public MenuInfo(JMenu menu, Set<Integer> usedMnemonics) {
			this.menu = menu;
			this.usedMnemonics = usedMnemonics;
		}
	}
	
	/**
	 * Interface of functions needed to add items to a top level menu collection
	 */
	private interface TopLevelMenu {
		// Interface functions
		public void addMenuItem(JMenuItem menuItem, int itemIndex);
		public void addSeparator(int itemIndex);
		public int getItemCount();
		public JMenuItem getItemAt(int itemIndex);
		public JComponent getTopLevelComponent();
	}
	
	/**
	 * Implementation of the TopLevelMenu interface functions for a JMenuBar
	 */
	private static class TopLevelMenuBar implements TopLevelMenu {
		// Data
		private JMenuBar menuBar;

		public TopLevelMenuBar(JMenuBar menuBar) {
			this.menuBar = menuBar;
		}
		
		@Override
		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			menuBar.add(menuItem, itemIndex == -1 ? getItemCount() : itemIndex);
		}

		@Override
		public void addSeparator(int itemIndex) {
			menuBar.add(new JPopupMenu.Separator(), itemIndex == -1 ? getItemCount() : itemIndex);			
		}

		@Override
		public int getItemCount() {
			// Counts every component. getMenu returns null for components that are not a JMenu,
			// and getIndexOfMenuItem skips those.
			return menuBar.getMenuCount();
		}
		
		@Override
		public JMenuItem getItemAt(int itemIndex) {
			return menuBar.getMenu(itemIndex);
		}
		
		@Override
		public JComponent getTopLevelComponent() {
			return menuBar;
		}
	}
	
	/**
	 * Implementation of the TopLevelMenu interface functions for a JPopupMenu
	 */
	private static class TopLevelPopupMenu implements TopLevelMenu {
		// Data
		private JPopupMenu popupMenu;

		public TopLevelPopupMenu(JPopupMenu popupMenu) {
			this.popupMenu = popupMenu;
		}
		
		@Override
		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			popupMenu.add(menuItem, itemIndex == -1 ? getItemCount() : itemIndex);
		}

		@Override
		public void addSeparator(int itemIndex) {
			popupMenu.add(new JPopupMenu.Separator(), itemIndex == -1 ? getItemCount() : itemIndex);
		}
		
		@Override
		public int getItemCount() {
			// Separators are included in the count, so indices match insert positions.
			return popupMenu.getComponentCount();
		}
		
		@Override
		public JMenuItem getItemAt(int itemIndex) {
			return (JMenuItem)popupMenu.getComponent(itemIndex);
		}
		
		@Override
		public JComponent getTopLevelComponent() {
			return popupMenu;
		}
	}
}
