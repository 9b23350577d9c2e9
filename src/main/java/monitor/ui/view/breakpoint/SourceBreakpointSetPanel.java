package monitor.ui.view.breakpoint;

import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.windows.EditorWindow;

/**
 * The set of source breakpoints.
 *
 * This displays the location of the breakpoint in the source (e.g.
 * file and line number) instead of the address in memory.
 */
@SuppressWarnings("serial")
public class SourceBreakpointSetPanel extends BreakpointSetPanel
{
	protected JMenuItem menuItemGotoPoint;

	public SourceBreakpointSetPanel(int type)
	{
		super(type);
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		table.sizeColumnToFit(tableModel.getColumnIndex(SourceBreakpointTableModel.COL_FILE_NAME));
	}

	/*
	 *  BreakpointSetPanel
	 */

	@Override
	protected BreakpointTableModel createTableModel()
	{
		// There is no instruction column here; the file name and line number follow the base
		// column.
		int[] cols = new int[] {
			-1, SourceBreakpointTableModel.COL_FILE_NAME,
			SourceBreakpointTableModel.COL_LINE_NUMBER
		};
		return new SourceBreakpointTableModel(type, cols);
	}

	@Override
	protected void initTable()
	{
		super.initTable();
		table.sizeColumnToFit(tableModel.getColumnIndex(SourceBreakpointTableModel.COL_FILE_NAME));
	}

	@Override
	protected MenuBuilder createTableBodyPopupMenu()
	{
		// This builds a new menu instead of extending the base one, so it holds only Remove and
		// Goto; menuItemRemove comes from the base panel.
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

		// "Remove" item
		menuBuilder.addMenuItem(menuItemRemove);

		// "Goto Source Breakpoint" creation
		menuItemGotoPoint = new JMenuItem("Goto Source Breakpoint");
		menuItemGotoPoint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goToFileAction();
			}
		});

		// Add the menu item to the existing menu
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemGotoPoint);

		// Store the location of which the pop-up menu was initiated from
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
				// empty
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// empty
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Convert the mouse's screen location to table coordinates
				popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
				// goToFileAction resolves its row with rowAtPoint, so the mouse position is
				// recorded in table coordinates when the menu opens.
				SwingUtilities.convertPointFromScreen(popupMenuPoint, table);
			}
		});

		return menuBuilder;
	}

	@Override
	protected MenuBuilder createTableHeaderPopupMenu()
	{
		// None right now
		return null;
	}

	/**
	 * Shows the source location of the breakpoint under the popup menu point in the editor.
	 */
	protected void goToFileAction()
	{
		// Grab the breakpoint under the popup menu point
		int row = table.rowAtPoint(popupMenuPoint);
		// Each lookup below stops without an error when the breakpoint, debugger, source code or
		// objdump is missing.
		Breakpoint breakpoint = tableModel.getBreakpoint(row);

		Debugger d = Globals.gDebuggingSessionManager.getDebugger();
		if (breakpoint != null && d != null)
		{
			SourceCode sc = d.getSourceCode();

			if (sc != null)
			{
				// Grab the objdump
				Objdump dump = sc.getObjectDump();

				if (dump != null)
				{
					// Grab the source code/line number information
					FileLineNumberPair pair = dump.addressToFileAndLineNumber.get(breakpoint.getAddress());

					// Select it in the editor view
					EditorWindow w = (EditorWindow)Globals.gUIManager.getComponentFactory().getComponent("editor");
					// The "editor" component is cast to EditorWindow; a breakpoint whose address
					// has no source line is skipped by the pair check.
					EditorView editorView = (EditorView)w.getEditorView();
					if (pair != null && editorView != null)
					{
						editorView.goToFileAndLineNumber(pair.file, pair.lineNumber, 0, false);
					}
				}
			}
		}
	}

	/*
	 *  Column Models
	 */

	protected static class SourceBreakpointTableModel extends BreakpointTableModel
	{
		/**
		 * These ids are local to this model and are listed after the base column in
		 * createTableModel.
		 */
		public static final int COL_FILE_NAME = 1;
		public static final int COL_LINE_NUMBER = 2;

		public SourceBreakpointTableModel(int type, int[] columnList)
		{
			super(type, columnList);
		}

		@Override
		protected String getNonEditableColumnName(int id)
		{
			switch (id)
			{
			case COL_FILE_NAME:
				return "File Name";
			case COL_LINE_NUMBER:
				return "Line Number";
			default:
				return super.getNonEditableColumnName(id);
			}
		}

		@Override
		protected Class<?> getNonEditableColumnClass(int id)
		{
			switch (id)
			{
			case COL_FILE_NAME:
				return String.class;
			case COL_LINE_NUMBER:
				return Integer.class;
			default:
				return super.getNonEditableColumnClass(id);
			}
		}

		@Override
		protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId)
		{
			if (colId != COL_FILE_NAME && colId != COL_LINE_NUMBER)
			{
				return super.getNonEditableValueAt(breakpoint, colId);
			}

			// Grab the debugger
			Debugger d = Globals.gDebuggingSessionManager.getDebugger();
			// These early returns apply only to the file and line columns, which show null whenever
			// any lookup fails or no source line maps to the address.
			if (d == null)
			{
				return null;
			}

			// Grab the source code
			SourceCode sc = d.getSourceCode();
			if (sc == null)
			{
				return null;
			}

			// Grab the objdump
			Objdump dump = sc.getObjectDump();
			if (dump == null)
			{
				return null;
			}

			// Grab the source code/line number information
			FileLineNumberPair pair = dump.addressToFileAndLineNumber.get(breakpoint.getAddress());
			if (pair == null)
			{
				return null;
			}

			switch (colId)
			{
			case COL_FILE_NAME:
				return pair.file;
			case COL_LINE_NUMBER:
				// This fills the Integer column that getNonEditableColumnClass declares.
				return pair.lineNumber;
			default:
				return super.getNonEditableValueAt(breakpoint, colId);
			}
		}
	}
}
