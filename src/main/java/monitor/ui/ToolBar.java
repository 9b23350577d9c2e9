package monitor.ui;

import monitor.Globals;

/**
 * Static toolbar builder. Its groups follow those of the Actions menu and use the same event
 * actions.
 */
public class ToolBar {
	/**
	 *	@brief	Create the program toolbar consisting of tool buttons for frequently-used menu commands
	 *	@param toolBarBuilder builder object that contains the tool bar builder
	 *	@return true if successful
	 */
	public static boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
		// Short-circuit evaluation: the configuration group comes first, and the actions group is
		// skipped if it returns false.
		return buildConfigToolBar(toolBarBuilder) &&
			   buildActionsToolBar(toolBarBuilder);
	}

	/**
	 * Adds one configuration button, then a separator ahead of the action groups.
	 */
	private static boolean buildConfigToolBar(ToolBarBuilder toolBarBuilder) {
		// add "Edit Configuration..." button
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM));

		// add a separator to separate the configuration buttons from the next portion of buttons
		toolBarBuilder.addSeparator();

		return true;
	}

	/**
	 * Separators split the compile/load, step, resume and session groups. The order of calls here
	 * is the display order of the buttons.
	 */
	protected static boolean buildActionsToolBar(ToolBarBuilder toolBarBuilder) {
		// add our group of program code buttons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_LOAD));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD));

		// add a separator between program code and the next set of buttons
		toolBarBuilder.addSeparator();

		// add *Step family of buttons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_INTO));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STEP_OUT));

		// add a separator between debug commands and debug resume commands
		toolBarBuilder.addSeparator();

		// add debug-resume group of debug buttons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_CONTINUE));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STOP));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART));

		// add another separator between resume debugging commands and debugging session commands
		toolBarBuilder.addSeparator();

		// add debugging session group of debug buttons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_END_SESSION));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION));

		return true;
	}

	/**
	 *	@brief	Private constructor so class can't be instantiated
	 */
	private ToolBar() { }
}
