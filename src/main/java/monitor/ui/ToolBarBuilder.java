package monitor.ui;

import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * Class that wraps a JToolBar and adds its buttons, as MenuBuilder does for menus.
 */
public class ToolBarBuilder {
	private JToolBar toolBar;
	
	/**
	 * @param toolBar JToolBar to wrap in order to build out its contents
	 */
	public ToolBarBuilder(JToolBar toolBar) {
		this.toolBar = toolBar;
	}
	
	/**
	 * Adds a button for the action at the end of the tool bar. The button shows the action's icon
	 * and its short description as tool tip.
	 */
	public void addButton(Action action) {
		toolBar.add(action);
	}
	
	/**
	 * Adds a separator at the end of the tool bar.
	 */
	public void addSeparator() {
		toolBar.addSeparator();
	}
}
