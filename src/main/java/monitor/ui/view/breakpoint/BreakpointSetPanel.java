/*
 * Shows the breakpoints of one type in a collapsible table, with popup menus and the Delete key
 * for adding and removing entries. The constructor builds components, layout, menu items, popups,
 * the table model and then the column renderers and editors, and editing and the Add/Remove items
 * start disabled. Session start and end, and debug action start and end, switch the edit
 * permission and menu items together, so edits are enabled only while a session runs and no debug
 * action is active. Adding inserts a model row and opens the address editor on it. Removing goes
 * through the source breakpoint manager or the debugger's breakpoint set, depending on the
 * breakpoint's class.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.SourceBreakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class BreakpointSetPanel extends JPanel implements TableModelListener, CellEditorListener, SessionListener, DebugEventListener
{
	/**
	 * Breakpoint type passed to the table model; it is fixed for the life of the panel.
	 */
	protected final int type;
	protected BreakpointTableModel tableModel;
	protected JMenuItem menuItemRemove, menuItemHeaderAdd, menuItemBodyAdd;
	/**
	 * Pointer position in table coordinates, captured when the body popup opens; Remove uses it to
	 * find the row under the pointer.
	 */
	protected Point popupMenuPoint;
	protected NumericalTextField addressField;
	protected JLabel lblDescription;
	protected ExpandCollapseButton btnExpandCollapse;
	/**
	 * Mirrors the model's edit permission, and the Delete key handler reads it.
	 */
	protected boolean allowEdits;
	protected Table table;
	
	public BreakpointSetPanel(int type)
	{
		this.type = type;
		
		// initComponents runs first so the monospaced font it sets is the one initLayout copies
		// onto the table.
		initComponents();
		initLayout();
		
		// Create menu items and popup menu
		createMenuItems();

		// Menu items must exist before these factories run because the factories add them to the
		// popups; a factory returning null leaves that area without a popup.
		MenuBuilder tableHeaderPopupMenu = createTableHeaderPopupMenu();
		if (tableHeaderPopupMenu != null)
			table.getTableHeader().setComponentPopupMenu((JPopupMenu)tableHeaderPopupMenu.getTopLevelComponent());
		
		MenuBuilder tableBodyPopupMenu = createTableBodyPopupMenu();
		if (tableBodyPopupMenu != null)
			table.setComponentPopupMenu((JPopupMenu)tableBodyPopupMenu.getTopLevelComponent());
		
		// Add delete key listener
		table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == 0x7F) // Delete key
				{
					int row = table.getSelectedRow();
					// Deletes only when a row is selected and edits are allowed, so the key does
					// nothing outside a session or during a debug action.
					if (row != -1 && allowEdits)
						deleteBreakpointOnRow(row);
				}
			}
		});
		
		// Add expand collapse button listener
		btnExpandCollapse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				toggleTableVisibility();
			}
		});
		
		// Set before initTableModel so the new model is created read-only.
		allowEdits = false;
		
		// Register as a session listener
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		// Initialize the table model
		initTableModel();
		
		// Initialize the table
		initTable();
		
		// Disable menu items
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}
	
	public void setDescription(String description)
	{
		lblDescription.setText(description);
	}
	
	/**
	 * Must run before initTable, which looks up column indices and classes from this model.
	 */
	protected void initTableModel()
	{
		tableModel = createTableModel();
		tableModel.setAllowEdits(allowEdits);
		tableModel.addTableModelListener(this);
		table.setModel(tableModel);
	}
	
	/**
	 * The array lists column ids; initTable also probes -3 (condition), which this default omits,
	 * so its lookup gives -1 and it is skipped.
	 */
	protected BreakpointTableModel createTableModel()
	{
		// Enabled (-1) and address (-2) columns
		return new BreakpointTableModel(type, new int[] { -1, -2 });
	}
	
	/**
	 * Renderers and editors are registered by column class, so every column sharing that class
	 * gets the same one.
	 */
	protected void initTable()
	{
		// Enabled column
		int enabledColIndex = tableModel.getColumnIndex(-1);
		if (enabledColIndex != -1)
			table.setDefaultRenderer(tableModel.getColumnClass(enabledColIndex), new EnabledCellRenderer());
		
		// Address column
		int addressColIndex = tableModel.getColumnIndex(-2);
		if (addressColIndex != -1)
			table.setDefaultRenderer(tableModel.getColumnClass(addressColIndex), new AddressCellRenderer());
		
		// Condition column
		int conditionColIndex = tableModel.getColumnIndex(-3);
		if (conditionColIndex != -1)
			table.setDefaultRenderer(tableModel.getColumnClass(conditionColIndex), new ExpressionCellRenderer());
		
		// Address column cell editor
		LineBorder txtFieldBorder = new LineBorder(Color.BLACK);
		
		addressField = new NumericalTextField(16, false);
		addressField.setFont(getFont());
		addressField.setBorder(txtFieldBorder);
		
		final AddressCellEditor addressEditor = new AddressCellEditor(addressField);
		addressEditor.addCellEditorListener(this);
		
		// Losing focus cancels the edit, so clicking away discards uncommitted text instead of
		// storing it.
		addressField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}
			
			public void focusLost(FocusEvent e)
			{
				addressEditor.cancelCellEditing();
			}
		});
		
		if (addressColIndex != -1)
			table.setDefaultEditor(tableModel.getColumnClass(addressColIndex), addressEditor);
		
		// Condition column cell editor
		if (conditionColIndex != -1)
		{
			table.setDefaultEditor(tableModel.getColumnClass(conditionColIndex), new ExpressionCellEditor("Edit breakpoint condition"));
		}
		
		// With auto-resize off, column widths come from sizeColumnToFit rather than being
		// stretched to the table width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		table.sizeColumnToFit(tableModel.getColumnIndex(-1));
		
		if (addressColIndex != -1)
			table.sizeColumnToFit(tableModel.getColumnIndex(-2));
	}
	
	// tableModel listener members
	public void tableChanged(TableModelEvent e)
	{
		// Re-fits columns after every model change, including the row deletions fired by
		// deleteBreakpointOnRow, so widths follow the current content.
		int enabledColIndex = tableModel.getColumnIndex(-1);
		if (enabledColIndex != -1)
			table.sizeColumnToFit(enabledColIndex, true);
		
		int addressColIndex = tableModel.getColumnIndex(-2);
		if (addressColIndex != -1)
			table.sizeColumnToFit(addressColIndex, false);
		
		int conditionColIndex = tableModel.getColumnIndex(-3);
		if (conditionColIndex != -1)
			table.sizeColumnToFit(conditionColIndex, false);
	}
	
	// cellEditor listener members
	public void editingCanceled(ChangeEvent e)
	{
		// Forwards the cancellation to the model; it arrives from the focus-loss handler and from
		// setAllowEdits as well as from a user cancel.
		tableModel.editingCanceled();
	}
	
	public void editingStopped(ChangeEvent e)
	{
	}
	
	// session listener members
	public void onSessionPreStart()
	{
	}
	
	public void onSessionStart()
	{
		// Registered on each session start and removed on session end, so debug action callbacks
		// arrive only while a session runs.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		
		// Enable editing
		setAllowEdits(true);
		
		// Enable popup menu items
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}
	
	public void onSessionPreEnd()
	{
	}
	
	public void onSessionEnd()
	{
		// Disable menu items
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
		
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		
		// Disable editing
		setAllowEdits(false);
	}
	
	public void onSessionClear()
	{
	}
	
	// debug event listener members
	public void onDebugActionStart(Debugger debugger)
	{
		// Disable editing
		setAllowEdits(false);
		
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}
	
	public void onDebugActionEnd(Debugger debugger)
	{
		// Enable editing
		setAllowEdits(true);
		
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}
	
	public void onSingleStepStart(Debugger debugger)
	{
	}
	
	public void onSingleStepEnd(Debugger debugger)
	{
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
	
	/** Cancels any address cell editing in progress, then applies the new edit permission. */
	public void setAllowEdits(boolean allowEdits)
	{
		int colAddressCol = tableModel.getColumnIndex(-2);
		if (colAddressCol != -1)
			table.getDefaultEditor(tableModel.getColumnClass(colAddressCol)).cancelCellEditing();
		
		this.allowEdits = allowEdits;
		tableModel.setAllowEdits(allowEdits);
	}
	
	/** GUI-related methods */
	private void initLayout()
	{
		lblDescription = new JLabel();
		
		btnExpandCollapse = new ExpandCollapseButton();
		
		table = new Table();
		
		JTableHeader tableHeader = table.getTableHeader();
		
		// Set table font and disable column reordering
		table.setFont(getFont());
		tableHeader.setReorderingAllowed(false);
		
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		
		// Horizontal layout
		int height = (lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 1);
		
		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup().add(btnExpandCollapse, height, height, height).addPreferredGap(LayoutStyle.RELATED).add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup().add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		// The empty gap is as wide as the button, so the table lines up under the label rather
		// than under the button.
		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup().add(height, height, height).addPreferredGap(LayoutStyle.RELATED).add(horzTableParGroup);
		
		layout.setHorizontalGroup(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup().add(horzTopSeqGroup).add(horzBotSeqGroup)).addContainerGap());
		
		// Vertical layout
		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup().add(btnExpandCollapse, height, height, height);
		
		// The button stands alone on the left while the label, header and table stack on the
		// right.
		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup().add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.UNRELATED).add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		layout.setVerticalGroup(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup().add(vertLeftSeqGroup).add(vertRightSeqGroup)).addContainerGap());
	}
	
	private void toggleTableVisibility()
	{
		table.setVisible(!table.isVisible());
		// The header follows the table's new visibility, and the button shows the expand icon when
		// the table is hidden.
		table.getTableHeader().setVisible(table.isVisible());
		
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}
	
	protected void createMenuItems()
	{
		menuItemHeaderAdd = new JMenuItem("Add");
		menuItemHeaderAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addBreakpoint();
			}
		});
		
		menuItemBodyAdd = new JMenuItem("Add");
		menuItemBodyAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addBreakpoint();
			}
		});
		
		menuItemRemove = new JMenuItem("Remove");
		menuItemRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Uses the pointer position saved when the popup opened, so Remove deletes the row
				// under the pointer, not the selected row.
				int row = table.rowAtPoint(popupMenuPoint);
				deleteBreakpointOnRow(row);
			}
		});
	}
	
	protected MenuBuilder createTableHeaderPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		menuBuilder.addMenuItem(menuItemHeaderAdd);
		
		return menuBuilder;
	}
	
	protected MenuBuilder createTableBodyPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		menuBuilder.addMenuItem(menuItemRemove);
		menuBuilder.addMenuItem(menuItemBodyAdd);
		
		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
				// The pointer is read in screen coordinates when the popup opens and converted to
				// table coordinates for rowAtPoint.
				SwingUtilities.convertPointFromScreen(popupMenuPoint, table);
			}
		});
		
		return menuBuilder;
	}
	
	protected void addBreakpoint()
	{
		final int row = tableModel.addNewBreakpoint();
		// A full data change refreshes the table so the new row exists before the editor opens on
		// it.
		tableModel.fireTableDataChanged();
		
		// Deferred so the table processes the data change before editing starts. Focus is then
		// moved into the address field, because the focus-loss handler would otherwise cancel the
		// edit.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				table.requestFocusInWindow();
				table.editCellAt(row, tableModel.getColumnIndex(-2));
				table.revalidate();
				addressField.requestFocusInWindow();
			}
		});
	}
	
	protected final void deleteBreakpointOnRow(int row)
	{
		Breakpoint breakpoint = tableModel.getBreakpoint(row);
		// A row without a breakpoint is ignored.
		if (breakpoint != null)
		{
			try
			{
				// Source breakpoints are removed by address through the source breakpoint manager;
				// all other breakpoints are removed from the debugger's breakpoint set.
				if (breakpoint instanceof SourceBreakpoint)
				{
					Globals.gDebuggingSessionManager.getSourceBreakpointManager().removeBreakpoint(breakpoint.getAddress());
				}
				else
				{
					Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
				}
			}
			catch (DebuggerException e)
			{
				// On failure the error is logged, and the row-deleted event below does not
				// fire.
				Logger.error("ERROR: Could not remove breakpoint. (" + e + ")");
				return;
			}
			
			table.revalidate();
			// Fires only after a successful removal, which also triggers tableChanged to re-fit
			// the columns.
			tableModel.fireTableRowsDeleted(row, row);
		}
	}
	
	private void initComponents()
	{
		// Temporary; initLayout replaces this with a GroupLayout.
		setLayout(null);
		
		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
	}
}
