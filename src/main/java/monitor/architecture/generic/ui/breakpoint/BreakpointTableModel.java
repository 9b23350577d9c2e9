package monitor.architecture.generic.ui.breakpoint;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;

/**
 * Table model for any type of breakpoints.
 */
public class BreakpointTableModel extends AbstractTableModel
		implements BreakpointListener, SessionListener {
	/** list of all breakpoints */
	protected Breakpoint[] breakpoints;
	/** true if a new breakpoint is being created */
	protected boolean addingNew;
	/** true if the table is editable */
	protected boolean allowEdits;
	/** the breakpoint type that this table manages */
	protected final int type;
	/** set value lock, to prevent infinite recursion on setValueAt, updateBreakpointList, and fireTableDataChanged */
	protected boolean setValueLocked;
	/** name of the breakpoint type that this table manages in the user library */
	protected String typeName;
	/** list of column ID's for columns in this table */
	protected final int[] columnList;
	
	/** column ID for the enable checkbox column */
	public static final int COL_ENABLED = -1;
	/** column ID for the address column */
	public static final int COL_ADDRESS = -2;
	/** column ID for the condition column */
	public static final int COL_CONDITION = -3;
	/** column ID for the file name column */
	public static final int COL_FILE_NAME = -4;
	/** column ID for the line number column */
	public static final int COL_LINE_NUMBER = -5;
	
	/**
	 * Constructor
	 * 
	 * @param type the type of breakpoints to manage
	 * @param columnList a list of the columns to display. Each is one of the enumerated values
	 * 					or one of the enumerated values defined by subclasses
	 */
	public BreakpointTableModel(int type, int[] columnList) {
		this.type = type;
		this.columnList = columnList;
		setValueLocked = false;
		// start listening to the session manager
		Globals.gDebuggingSessionManager.addSessionListener(this);
		// get a list of all the breakpoints of the given type
		updateBreakpointList();
	}
	
	/**
	 * Get the column index for the given type of column
	 * 
	 * @param colId one of the enumerated column ID's or one defined by a subclass
	 * @return the index of the given column
	 */
	public int getColumnIndex(int colId) {
		for (int i = 0; i < columnList.length; i++)
			if (columnList[i] == colId)
				return i;
		return -1;
	}
	
	/**
	 * Get the breakpoint type that this table model deals with
	 * @return type of breakpoint that this table model deals with
	 */
	public int getBreakpointType() {
		return type;
	}
	
	@Override
	public int getColumnCount() {
		return columnList.length;
	}

	@Override
	public String getColumnName(int index) {
		// COL_FILE_NAME and COL_LINE_NUMBER are not handled here and reach the subclass hooks like
		// any subclass-defined ID.
		switch (columnList[index]) {
		case COL_ENABLED:
			return " ";
		case COL_CONDITION:
			return "Condition";
		case COL_ADDRESS:
			return "Address";
		default:
			return getNonEditableColumnName(columnList[index]);
		}
	}

	/**
	 * Get the name of a column (except those handled by this parent class)
	 * 
	 * @param id column ID
	 * @return name of the column
	 */
	protected String getNonEditableColumnName(int id) {
		return "";
	}
	
	@Override
	public int getRowCount() {
		// One extra row is shown for the breakpoint being entered.
		int count = breakpoints != null ? breakpoints.length : 0;
		if (addingNew)
			count++;
		return count;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// While addingNew, the row at index breakpoints.length is a placeholder for the breakpoint
		// being entered. It shows as enabled with no condition or address, and subclasses receive
		// a null breakpoint for it.
		boolean newBreakpoint = (addingNew && row >= breakpoints.length);
		switch (columnList[col]) {
		case COL_ENABLED:
			if (newBreakpoint)
				return true;
			return breakpoints[row].isEnabled();
		case COL_CONDITION:
			if (newBreakpoint)
				return null;
			return breakpoints[row].getCondition();
		case COL_ADDRESS:
			if (newBreakpoint)
				return null;
			return breakpoints[row].getAddress();
		default:
			return getNonEditableValueAt(newBreakpoint ? null : breakpoints[row], columnList[col]);
		}
	}

	/**
	 * Get the value at a position in a column (except those handled by this parent class)
	 * 
	 * @param breakpoint breakpoint for this row
	 * @param colId column ID
	 * @return the value
	 */
	protected Object getNonEditableValueAt(Breakpoint breakpoint, int colId) {
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// Guards against re-entry. fireTableDataChanged below can make the table push an edit back
		// into setValueAt, which is then ignored until the lock is released at the end.
		if (setValueLocked)
			return;
		setValueLocked = true;
		try {
		switch (columnList[col]) {
		case COL_ENABLED:
			if (addingNew && row >= breakpoints.length)
				break;
			try {
				breakpoints[row].setEnabled(((Boolean)value).booleanValue());
			} catch (DebuggerException e) {
				Logger.error("ERROR: Could not set enabled status of breakpoint. (" + e + ")");
			}
			break;
		case COL_CONDITION:
			// The editor supplies the condition as a String, which replaces the expression text of
			// the existing condition.
			if (addingNew && row >= breakpoints.length)
				break;
			String conditionStr = (String)value;
			// set the condition
			breakpoints[row].getCondition().setExpressionString(conditionStr);
			// update the table
			fireTableDataChanged();
			break;
		case COL_ADDRESS:
			String addressStr = (String)value;
			BigInteger address = null;
			boolean valid = false;
			// An empty string leaves valid false without logging an error. A new row is then
			// discarded, and an existing breakpoint is left unchanged.
			if (addressStr.length() > 0)
				try {
					// Input is read as unsigned hexadecimal and accepted only from 0 to
					// getMaxMemoryAddress() inclusive.
					address = Globals.gProject.getArch().convertStringToMemoryAddressValue(addressStr,
							NumberFormat.UNSIGNED_HEXADECIMAL);
					if (address.signum() >= 0 && address.compareTo(Globals.gProject.getArch().getMaxMemoryAddress()) <= 0)
						valid = true;
					else
						Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
				} catch (NumberFormatException e) {
					Logger.error("ERROR: Address '" + addressStr + "' is not in the address space.");
				}
			// Address edits need a debugger, since its breakpoint manager is used directly.
			Breakpoints breakpointsMng = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints();
			if (addingNew && row >= breakpoints.length) {
				// adding a new breakpoint
				if (valid)
					try {
						breakpointsMng.addBreakpoint(type, address);
					} catch (BreakpointAddressException e) {
						Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
					} catch (DebuggerException e) {
						Logger.error("ERROR: Could not add breakpoint.");
					}
				// The placeholder row is dropped whether or not the add succeeded, so an invalid
				// or empty address simply discards it.
				addingNew = false;		// this will allow the fire table update to redisplay the new breakpoint row
				// update the table
				fireTableDataChanged();
			} else {
				// modifying an existing breakpoint
				if (valid) {
					// Changing an address runs as: disable the old breakpoint, add the new one,
					// copy the enabled state, then remove the old one. The two are therefore never
					// enabled together. If adding fails, the old breakpoint is put back to its
					// previous state and kept.
					Breakpoint oldBreakpoint = breakpoints[row];
					// Was the address changed
					if (!oldBreakpoint.getAddress().equals(address)) {
						// Captured before disabling so it can be carried to the new breakpoint or
						// restored on failure.
						boolean enabled = oldBreakpoint.isEnabled();
						try {
							// first disable the old breakpoint
							oldBreakpoint.setEnabled(false);
							// add the new breakpoint
							Breakpoint newBreakpoint = breakpointsMng.addBreakpoint(type, address);
							// set its enabled status
							newBreakpoint.setEnabled(enabled);
							// remove the old breakpoint
							breakpointsMng.removeBreakpoint(oldBreakpoint);
						} catch (BreakpointAddressException e) {
							Logger.error("ERROR: Address '" + addressStr + "' does not meet alignment requirements.");
							try {
								// somehow re-enable the old breakpoint
								oldBreakpoint.setEnabled(enabled);
							} catch (DebuggerException e1) {
								// this one is just too bad
							}
						} catch (DebuggerException e) {
							Logger.error("ERROR: Could not change breakpoint address.");
							try {
								// somehow re-enable the old breakpoint
								oldBreakpoint.setEnabled(enabled);
							} catch (DebuggerException e1) {
								// this one is just too bad
							}
						}
						// update the table
						fireTableDataChanged();
					}
				}
			}
			break;
		default:
			throw new IllegalStateException("Attempting to set value of a non-editable column.");
		}
		} finally {
			setValueLocked = false;
		}
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		switch (columnList[col]) {
		case COL_ENABLED:
			return Boolean.class;
		case COL_CONDITION:
			return Expression.class;
		case COL_ADDRESS:
			return BigInteger.class;
		default:
			return getNonEditableColumnClass(columnList[col]);
		}
	}

	/**
	 * Get the column class (except those handled by this parent class)
	 * 
	 * @param id column ID
	 * @return Class type of column
	 */
	protected Class<?> getNonEditableColumnClass(int id) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only the three base columns can ever be edited, and only while allowEdits is set.
		// Subclass columns are always read-only.
		switch (columnList[col]) {
		case COL_ENABLED:
		case COL_CONDITION:
		case COL_ADDRESS:
			return allowEdits;
		default:
			return false;
		}
	}

	/**
	 * Fetched at pre-start because the session manager has already stored the new debugger by
	 * then.
	 */
	@Override
	public void onSessionPreStart() {
		// get the name of the breakpoint type in the current library
		typeName = Globals.gDebuggingSessionManager.getDebugger().getBreakpointTypeName(type);
	}

	/**
	 * Registration is per debugger and is undone in onSessionEnd.
	 */
	@Override
	public void onSessionStart() {
		// start listening to the breakpoint manager
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpointListener(this);
		// update the list of breakpoints
		updateBreakpointList();
	}

	@Override
	public void onSessionPreEnd() {
		// we don't really need to do anything here, but we are required
		// by the interface to implement this method
	}

	@Override
	public void onSessionEnd() {
		// stop listening to the breakpoints manager
		Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpointListener(this);
	}

	/**
	 * After a clear there is no debugger, so this empties the table.
	 */
	@Override
	public void onSessionClear() {
		// update the list of breakpoints
		updateBreakpointList();
	}

	/**
	 * Events for other breakpoint types are ignored; a matching one rebuilds the whole list.
	 */
	@Override
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint) {
		// if this breakpoint is of the type we are managing, update our list
		if (breakpoint.getType() == type)
			updateBreakpointList();
	}

	@Override
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint) {
		// if this breakpoint is of the type we are managing, update our list
		if (breakpoint.getType() == type)
			updateBreakpointList();
	}

	@Override
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint) {
		// if this breakpoint is of the type we are managing, update our list
		if (breakpoint.getType() == type)
			updateBreakpointList();
	}

	/**
	 * Set whether the table is editable
	 * @param allowEdits true if the table is editable
	 */
	public void setAllowEdits(boolean allowEdits) {
		this.allowEdits = allowEdits;
	}
	
	/**
	 * Get the breakpoint for the given row
	 * @param row breakpoint row
	 * @return the breakpoint, or null if the row is past the end of the list of breakpoints
	 */
	public Breakpoint getBreakpoint(int row) {
		// Returns null for the placeholder row.
		if (row < breakpoints.length)
			return breakpoints[row];
		return null;
	}

	/**
	 * Add a new breakpoint
	 * @return the row number
	 */
	public int addNewBreakpoint() {
		// The new row goes after the existing ones. With 3 breakpoints the placeholder is row 3
		// and the count becomes 4.
		int rowIndex = getRowCount();
		addingNew = true;
		fireTableDataChanged();
		return rowIndex;
	}

	/**
	 * Cancel adding a new breakpoint (if we were doing that)
	 */
	public void editingCanceled() {
		// no longer adding a new breakpoint
		if (addingNew) {
			addingNew = false;
			fireTableDataChanged();
		}
	}
	
	/**
	 * Get a list of all the breakpoints of the given type
	 */
	protected void updateBreakpointList() {
		// Rebuilds the whole list, with rows in Breakpoint's natural ordering, so row indices can
		// shift after any add, remove or enable change. With no debugger the list is empty, not
		// null.
		breakpoints = null;
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		if (debugger != null) {
			Collection<Breakpoint> colBreakpoints = debugger.getBreakpoints().getBreakpoints(type);
			breakpoints = colBreakpoints.toArray(new Breakpoint[colBreakpoints.size()]);
			Arrays.sort(breakpoints);
		} else
			breakpoints = new Breakpoint[0];
		// update the table
		fireTableDataChanged();		// this will update all rows in the table
	}
}
