/*
 * Hosts the tabbed source editors above a search bar that starts hidden, and ties both to the
 * debugging session. It registers with the session manager when created, adds itself as a debug
 * listener to the session's debugger on start and removes itself on end. While a debug action
 * runs, debugging in the tabs is disabled and highlighting is cleared; when the action ends, the
 * program counter is mapped to a file and line, which is marked. Search bar callbacks act on
 * whichever file pane is current, and the inner layout stacks the two children vertically.
 */
package monitor.ui.view.editorview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.math.BigInteger;

import javax.swing.JPanel;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;

/**
 * The view of the text editor
 */

public class EditorView extends JPanel implements DebugEventListener, SessionListener, EditorSearchBarListener {
	
	private final TextTabbedPane textTabs;
	private final EditorSearchBar search;
	
	/**
	 * Program counter read when the last debug action ended; reset to null when the next one
	 * starts.
	 */
	private BigInteger currentPC;
	
	public EditorView()
	{
		setLayout(new EditorViewLayout());
		
		textTabs = new TextTabbedPane();
		this.add(textTabs, EditorViewLayout.TAB_PANE);
		
		search = new EditorSearchBar();
		search.setSearchBarListener(this);
		this.add(search.panel, EditorViewLayout.SEARCH_BAR);
		// Starts hidden, so EditorViewLayout gives the tab pane the full height until
		// showSearchBar is called.
		search.panel.setVisible(false);
		
		// Registration with the session manager happens once here; the debugger listener is added
		// per session in onSessionStart.
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}
	
	public TextTabbedPane getTextTabs()
	{
		return textTabs;
	}
	
	public void showSearchBar(String text, boolean replace)
	{
		search.setDefaultText(text);
		search.setMode(replace);
		// The bar is made visible before the focus request below, since Swing cannot focus a
		// component inside a hidden panel.
		search.panel.setVisible(true);
		
		//Now put focus on it
		search.requestFocusInWindow();
	}
	
	public void goToFileAndLineNumber(String file, int lineNumber, int columnNumber, boolean breakpoint)
	{		
		textTabs.goToFileAtLine(file, lineNumber, columnNumber, breakpoint);
		
		// Brings the dockable window holding this view forward, when there is one, so the jump to
		// the line is seen.
		DockableWindow dockableWnd = UIManager.getDockableWindow(this);
		if (dockableWnd != null)
		{
			dockableWnd.display();
		}
	}
	
	/**
	 * Does nothing unless the enable-source-level-debugging setting is on. If the source code or
	 * program counter is unavailable, or the counter maps to no file and line, no line is marked,
	 * though currentPC still keeps the value read.
	 */
	private void LineActionEnded(Debugger debugger)
	{
		if (Globals.gPersistentData.getBoolean("enable-source-level-debugging"))
		{
			Registers registers = debugger.getRegisters();
			currentPC = registers.getValue(registers.getProgramCounter());
	
			SourceCode sc = debugger.getSourceCode();
			
			if (sc != null && currentPC != null)
			{		
				//We show the pc if we could get the program counter
				FileLineNumberPair pair = sc.getFileAndLineNumber(currentPC, false);
				
				if (pair != null)
				{
					textTabs.programStoppedOnLineInFile(pair.file, pair.lineNumber);
				}	
			}
		}
	}
	
	/**** Our debug event listener methods ****/
	public void onDebugActionStart(Debugger debugger)
	{
		// Debugging in the tabs stays off until onDebugActionEnd turns it back on after marking
		// the new line.
		textTabs.setDebugAbility(false);
		textTabs.clearHighlighting();
		this.currentPC = null;
	}

	public void onSingleStepStart(Debugger debugger)
	{
		
	}
	
	public void onSingleStepEnd(Debugger debugger)
	{
		
	}
	
	public void onDebugActionEnd(Debugger debugger)
	{
		// The stop line is marked before debugging is re-enabled.
		LineActionEnded(debugger);
		textTabs.setDebugAbility(true);
	}
	
	public void onContinueStart(Debugger debugger)
	{
		
	}
	
	public void onContinueEnd(Debugger debugger, boolean forcedHalt)
	{
		
	}
	
	public void onStepIntoStart(Debugger debugger)
	{
		
	}
	
	public void onStepIntoEnd(Debugger debugger)
	{
		
	}
	
	public void onStepOverStart(Debugger debugger)
	{
		
	}
	
	public void onStepOverEnd(Debugger debugger)
	{
		
	}
	
	public void onStepOutStart(Debugger debugger)
	{
		
	}
	
	public void onStepOutEnd(Debugger debugger)
	{
		
	}
	
	public void onSystemReset(Debugger debugger)
	{
		
	}
	
	/**** Our session listener methods ****/
	public void onSessionPreStart()
	{
		textTabs.sessionStarting();
	}
	
	public void onSessionStart()
	{
		//Add in our event listener
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		
		if (debugger != null)
		{
			// Paired with the removal in onSessionEnd.
			debugger.addDebugEventListener(this);
		}
		
		//Refresh the open files
		textTabs.refreshAllTabs();
		
		//Session started, so debugging can be enabled again
		textTabs.setDebugAbility(true);
	}
	
	public void onSessionPreEnd()
	{
	}
	
	public void onSessionEnd()
	{
		//Remove our event listener
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		
		if (debugger != null)
		{
			debugger.removeDebugEventListener(this);
		}
		
		// Re-enables debugging in the tabs in case the session ended during a debug action, and
		// clears any stopped-line mark before the tabs are told the session is over.
		textTabs.setDebugAbility(true);
		textTabs.clearHighlighting();
		
		textTabs.sessionEnded();
	}
	
	public void onSessionClear()
	{
		
	}
	
	/*** Methods from the search and replace bar dialog ***/
	public void closeSearchBar()
	{
		// Hiding the panel makes EditorViewLayout give its height back to the tabs on the next
		// layout.
		search.panel.setVisible(false);
		
		//Now the focus must go back to the editor

		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			fp.requestFocusInWindow();
		}
	}
	
	public void findNext(String toFind, boolean matchCase, boolean wrapDocument)
	{
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			// The second argument picks the direction: true searches forward here, while findPrev
			// passes false.
			fp.getTextArea().findAndSelectWord(toFind, true, matchCase, wrapDocument, true);
		}
		
	}
	
	public void findPrev(String toFind, boolean matchCase, boolean wrapDocument)
	{
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			fp.getTextArea().findAndSelectWord(toFind, false, matchCase, wrapDocument, true);
		}
	}
	
	public void replace(String fromString, String toString, boolean all, boolean matchCase, boolean wrapDocument)
	{
		FilePane fp = textTabs.getCurrentFilepane();
		if (fp != null)
		{
			// all is true for Replace All and false for Replace, as set by the search bar button
			// that was pressed.
			fp.getTextArea().findAndReplace(fromString, toString, all, matchCase, wrapDocument);
		}
	}
	
	public void compileStarting()
	{
		//Save the source files before compiling
		textTabs.saveSourceFiles();
		
		textTabs.compileStarting();
	}
	
	public void compileEnded(boolean willLoad)
	{
		textTabs.compileEnded(willLoad);
	}
	
	public boolean checkSourceFileLocalChanges()
	{
		return textTabs.checkSourceFileLocalChanges();
	}
	
	public boolean checkElfFileOutOfDate()
	{
		return textTabs.checkElfFileOutOfDate();
	}
	
	class EditorViewLayout implements LayoutManager
	{
		/**
		 * Children are tracked by the constraint string they were added with; an add with any
		 * other name is ignored by this layout.
		 */
		private Component tabbedPane;
		private Component searchBar;
		
		private static final String TAB_PANE = "TabPane";
		private static final String SEARCH_BAR = "SearchBar";
		
		public void addLayoutComponent(String name, Component comp) 
		{
			if (name.equals(TAB_PANE))
			{
				tabbedPane = comp;
			}
			else if (name.equals(SEARCH_BAR))
			{
				searchBar = comp;
			}
		}

		public void removeLayoutComponent(Component comp)
		{
			if (tabbedPane == comp)
			{
				tabbedPane = null;
			}
			else if (searchBar == comp)
			{
				searchBar = null;
			}
		}

		/**
		 * Width comes from the tab pane alone; height adds the search bar's only while it is
		 * visible, so a 400 by 300 tab pane and a 30 pixel bar give 400 by 330.
		 */
		public Dimension preferredLayoutSize(Container parent)
		{
			Dimension dim = new Dimension();
			Dimension tabPref = tabbedPane.getPreferredSize();
			Dimension searchPref = searchBar.getPreferredSize();
			
			dim.width = tabPref.width;
			dim.height = tabPref.height;
			
			if (searchBar.isVisible())
			{
				dim.height += searchPref.height;
			}
			
			return dim;
		}

		public Dimension minimumLayoutSize(Container parent)
		{	
			// A zero minimum lets the container shrink this view freely.
			return new Dimension(0, 0);
		}

		public void layoutContainer(Container parent)
		{
			Dimension size = parent.getSize();
			//Keep an 18 pixel strip free at the bottom
			size.height -= 18;
			
			// Example: a 500 by 400 parent leaves 382 pixels; with a visible 30 pixel bar the tabs
			// get 0,0,500,352 and the bar 0,352,500,30, and with the bar hidden the tabs take all
			// 382.
			int searchHeight = searchBar.isVisible() ? searchBar.getPreferredSize().height : 0;
			
			tabbedPane.setBounds(0, 0, size.width, size.height - searchHeight);
			searchBar.setBounds(0, size.height - searchHeight, size.width, searchHeight);
		}
	}
}
