/*
 * Lists instruction breakpoints in a table that adds an Instruction column, drawn by
 * InstructionCellRenderer and sized to its contents after each model change. The body popup menu
 * gains a "Goto instruction" item that sends the breakpoint's address to the instruction display.
 * The nested table model answers only the Instruction column id and passes every other id to
 * BreakpointTableModel.
 */
package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JMenuItem;
import javax.swing.event.TableModelEvent;

import monitor.Globals;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;

/**
 * The set of instruction breakpoints, showing the instruction at each breakpoint.
 */
@SuppressWarnings("serial")
public class InstructionBreakpointSetPanel extends BreakpointSetPanel
{
	protected JMenuItem menuItemGotoInstr;

	public InstructionBreakpointSetPanel(int type)
	{
		super(type);
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		// A column id is not its position in the column list, so the id is turned into a table
		// index before sizing.
		int instrColIndex = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		table.sizeColumnToFit(instrColIndex, true);
	}

	@Override
	protected BreakpointTableModel createTableModel()
	{
		// Column ids in display order: the Instruction column comes third, and the negative ids go
		// through the base model, since the switches below only match COL_INSTRUCTION.
		return new InstructionBreakpointTableModel(type, new int[] {
			-1, -2, InstructionBreakpointTableModel.COL_INSTRUCTION, -3
		});
	}

	@Override
	protected void initTable()
	{
		super.initTable();
		int instrColIndex = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		// The renderer is registered for the column's class (Instruction), so any column reporting
		// that class is drawn with it.
		table.setDefaultRenderer(tableModel.getColumnClass(instrColIndex), new InstructionCellRenderer());
		table.sizeColumnToFit(tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION));
	}

	@Override
	protected MenuBuilder createTableBodyPopupMenu()
	{
		MenuBuilder menuBuilder = super.createTableBodyPopupMenu();

		// "Goto instruction" creation
		menuItemGotoInstr = new JMenuItem("Goto instruction");
		menuItemGotoInstr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoInstructionActionPerformed();
			}
		});

		// Add the menu item to the existing menu
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemGotoInstr);

		return menuBuilder;
	}

	/**
	 * "Go to instruction" context-menu action.
	 */
	protected void gotoInstructionActionPerformed()
	{
		// Uses the point where the popup menu opened, so the action targets the row under the
		// click rather than the selected row.
		int row = table.rowAtPoint(popupMenuPoint);
		Breakpoint breakpoint = tableModel.getBreakpoint(row);
		if (breakpoint != null)
		{
			BigInteger address = breakpoint.getAddress();
			Globals.gUIManager.getUserInterface().getInstructionDisplay().displayInstruction(address);
		}
	}

	/*
	 *  Column Models
	 */

	protected static class InstructionBreakpointTableModel extends BreakpointTableModel
	{
		public static final int COL_INSTRUCTION = 1;

		public InstructionBreakpointTableModel(int type, int[] columnList)
		{
			super(type, columnList);
		}

		@Override
		protected String getNonEditableColumnName(int id)
		{
			switch (id)
			{
			case COL_INSTRUCTION:
				return "Instruction";
			default:
				return super.getNonEditableColumnName(id);
			}
		}

		@Override
		protected Class<?> getNonEditableColumnClass(int id)
		{
			switch (id)
			{
			case COL_INSTRUCTION:
				return Instruction.class;
			default:
				return super.getNonEditableColumnClass(id);
			}
		}

		@Override
		protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId)
		{
			switch (colId)
			{
			case COL_INSTRUCTION:
				// Assumes every breakpoint in this model is an InstructionBreakpoint; a null
				// breakpoint leaves the cell empty instead of failing the cast.
				return (breakpoint != null) ? ((InstructionBreakpoint)breakpoint).getInstruction() : null;
			default:
				return super.getNonEditableValueAt(breakpoint, colId);
			}
		}
	}
}
