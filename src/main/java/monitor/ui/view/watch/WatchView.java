package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

/**
 * Panel listing watch expressions. Each watch is re-evaluated on session, debug action, reset,
 * memory and register events. The watch list is shared with the table model, so every list change
 * here is followed by a table event.
 */
public class WatchView extends JPanel
	implements
		TableModelListener,
		SessionListener,
		DebugEventListener,
		MemoryListener,
		RegisterListener
{	
	//--------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------
	
	/**
	 * Content panel.
	 */
	protected JPanel pnlContent;
	
	/**
	 * Watches table.
	 */
	protected Table tblWatches;
	
	/**
	 * Watches table model.
	 */
	protected WatchTableModel tblModel;
	
	/**
	 * List of watch expressions.
	 */
	protected List<Watch> watches;
	
	/**
	 * The expression cell editor.
	 */
	protected ExpressionCellEditor exprCellEditor;
	
	/**
	 * The 'add' item of the table header popup menu.
	 */
	protected JMenuItem menuItemHeaderAdd;
	
	/**
	 * The 'add' item of the table body popup menu.
	 */
	protected JMenuItem menuItemBodyAdd;
	
	/**
	 * The remove menu item.
	 */
	protected JMenuItem menuItemRemove;
	
	/**
	 * The menu for selecting the number format.
	 */
	protected JMenu menuNumberFormat;
	
	/**
	 * Handler object to manage the popup menu number format behaviour.
	 */
	protected NumberFormatPopupMenu numberFormatPopupMenu;
	
	/**
	 * The point where the popup menu was last invoked.
	 */
	protected Point popupMenuPoint;
	
	/**
	 * Scroll pane holding the content panel.
	 */
	JScrollPane scrollPane;
	
	//--------------------------------------------------------------------------
	// Member functions
	//--------------------------------------------------------------------------
	
	/**
	 * Create a new watch view.
	 */
	public WatchView()
	{
		// Initialise components
		initComponents();
		
		// Initialise watch list
		watches = new Vector<Watch>();
		
		// Initialise layout
		initLayout();
		
		// Initialise scrollbar
		scrollPane.setViewportView(pnlContent);
		// scrollPane is created in initComponents and pnlContent in initLayout, so both calls must
		// come first. The viewport takes the panel's background because pnlContent is not opaque.
		scrollPane.getViewport().setBackground(getBackground());
		
		// Initialise table
		tblModel = new WatchTableModel(watches);
		tblModel.setAllowEdits(true);
		// Listens to its own model so column widths are refitted after every change.
		tblModel.addTableModelListener(this);
		// Widths come from sizeColumnToFit, and the scroll pane handles any overflow.
		tblWatches.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tblWatches.setFont(getFont());
		tblWatches.getTableHeader().setReorderingAllowed(false);
		// Columns come from the model, so the column model is configured only after the model is
		// set.
		tblWatches.setModel(tblModel);
		
		// Set some column properties
		exprCellEditor = new ExpressionCellEditor("Edit watch expression");
		// Column indices match COL_ID_EXPRESSION and COL_ID_VALUE.
		tblWatches.getColumnModel().getColumn(0).setCellEditor(exprCellEditor);
		tblWatches.getColumnModel().getColumn(0).setCellRenderer(new ExpressionCellRenderer());
		tblWatches.getColumnModel().getColumn(1).setCellRenderer(new WatchValueRenderer());
		tblWatches.sizeColumnToFit(0);
		tblWatches.sizeColumnToFit(1);
		
		// Add key listeners
		tblWatches.addKeyListener(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					// Check key
					switch(e.getKeyCode())
					{
					case KeyEvent.VK_DELETE:
						// Delete watch on selected row
						deleteWatchOnRow(tblWatches.getSelectedRow());
						break;
					}
				}
			}
		);
		
		// Add session listener
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		// Create popup menu
		createMenuItems();
		
		// Create table header popup menu
		JPopupMenu tableHeaderPopupMenu = createTableHeaderPopupMenu();
		tblWatches.getTableHeader().setComponentPopupMenu(tableHeaderPopupMenu);
		
		// Create table body menu
		JPopupMenu tableBodyPopupMenu = createTableBodyPopupMenu();
		tblWatches.setComponentPopupMenu(tableBodyPopupMenu);
		
		// Initial status of popup menu items
		menuItemHeaderAdd.setEnabled(false);
		// Menu items stay disabled until a debugging session starts.
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
		menuNumberFormat.setEnabled(false);
	}
	
	/**
	 * Table model change callback. Used to update table header column sizes.
	 */
	public void tableChanged(TableModelEvent e)
	{
		tblWatches.sizeColumnToFit(0, false);
		tblWatches.sizeColumnToFit(1, false);
	}
	
	//--------------------------------------------------------------------------
	// SessionListener interface functions
	//--------------------------------------------------------------------------
	
	public void onSessionPreStart()
	{		
	}

	public void onSessionStart()
	{
		// Add debugger, memory & register listeners
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// These registrations must be mirrored exactly in onSessionEnd.
		debugger.addDebugEventListener(this);
		debugger.getMemory().addMemoryListener(this);
		debugger.getRegisters().addRegisterListener(this);
		
		// Allow adding watches
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);
		menuItemRemove.setEnabled(true);
		// The update that follows allows diff resets, so stale highlights from before the session
		// clear.
		menuNumberFormat.setEnabled(true);
		
		// Update all watches
		updateWatches(true);
	}

	public void onSessionPreEnd()
	{
	}
	
	public void onSessionEnd()
	{
		// Remove debugger, memory & register listeners
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		// Menu items and watches are kept after the session ends. Only onSessionClear disables and
		// empties them.
		debugger.removeDebugEventListener(this);
		debugger.getMemory().removeMemoryListener(this);
		debugger.getRegisters().removeRegisterListener(this);
	}
	
	/**
	 * Clearing the list before updateWatches means the update only refreshes an empty table.
	 */
	public void onSessionClear()
	{
		// Disable adding/removing watches
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		menuItemRemove.setEnabled(false);
		menuNumberFormat.setEnabled(false);
		
		// Clear watches
		watches.clear();
		
		// Update watches
		updateWatches(true);
	}
	
	//--------------------------------------------------------------------------
	// DebugEventListener interface functions
	//--------------------------------------------------------------------------
	
	public void onDebugActionStart(Debugger debugger)
	{
		// Disable adding watches
		menuItemHeaderAdd.setEnabled(false);
		menuItemBodyAdd.setEnabled(false);
		// Expression edits and 'Add' are blocked while a debug action runs. 'Remove' and 'Format'
		// stay enabled.
		tblModel.setAllowEdits(false);
	}
	
	public void onDebugActionEnd(Debugger debugger)
	{
		// Enable adding watches
		menuItemHeaderAdd.setEnabled(true);
		menuItemBodyAdd.setEnabled(true);
		// This full update allows diff resets, so each watch's flag is recomputed from its last
		// stored value.
		tblModel.setAllowEdits(true);
		
		// Update all watches
		updateWatches(true);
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

	/**
	 * A system reset re-evaluates every watch and allows the diff flags to reset.
	 */
	public void onSystemReset(Debugger debugger)
	{
		// Update all watches
		updateWatches(true);
	}

	//--------------------------------------------------------------------------
	// MemoryListener interface functions
	//--------------------------------------------------------------------------
	
	/**
	 * Called just after a consecutive memory value range has been written.
	 * 
	 * @param startAddress The memory value range start address.
	 * @param endAddress The memory value range end address.
	 */
	public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress)
	{
		// Update watches
		updateWatches(false);
	}
	
	//--------------------------------------------------------------------------
	// RegisterListener interface functions
	//--------------------------------------------------------------------------
	
	/**
	 * Called just after a register value has been changed.
	 * 
	 * @param regId the id of the register that was changed.
	 * @param newValue the register's new value.
	 */
	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
	{
		// Update watches
		updateWatches(false);
	}
	
	//--------------------------------------------------------------------------
	// Protected functions
	//--------------------------------------------------------------------------
	
	/**
	 * Update watches.
	 */
	protected void updateWatches(boolean allowDiffReset)
	{
		// Update all Watches
		Iterator<Watch> iter = watches.iterator();
		// Memory and register callbacks pass false, so flags can only be raised there. Session,
		// action-end and reset events pass true.
		while(iter.hasNext())
			iter.next().update(allowDiffReset);
		
		// Refresh table
		tblModel.fireTableDataChanged();
	}
	
	protected void createMenuItems()
	{
		// Create 'add' menu items
		menuItemHeaderAdd = new JMenuItem("Add");
		menuItemHeaderAdd.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					addWatch();
				}
			}
		);
		menuItemBodyAdd = new JMenuItem("Add");
		menuItemBodyAdd.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					addWatch();
				}
			}
		);
		
		// Create 'delete' menu item
		menuItemRemove = new JMenuItem("Remove");
		// Acts on the row under the pointer when the popup opened, not the selected row.
		menuItemRemove.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Get row number
					int row = tblWatches.rowAtPoint(popupMenuPoint);
					
					// Delete watch
					deleteWatchOnRow(row);
				}
			}
		);
		
		// Create number format menu item & popup
		menuNumberFormat = new JMenu("Format");
		// A radix of 0 stands for 'Auto' and stores a null format, which the renderer shows as
		// signed decimal.
		numberFormatPopupMenu = new WatchFormatPopupMenu(menuNumberFormat.getPopupMenu())
		{
			protected void numberFormatSelected(int radix, boolean signed)
			{
				// Get row number
				int row = tblWatches.rowAtPoint(popupMenuPoint);
				if(row < 0)
					return;
				
				// Create number format from parameters
				NumberFormat numberFormat = radix != 0 ?
						NumberFormat.fromParameters(radix, signed) : null;
				
				// Set number format in watch
				watches.get(row).setNumberFormat(numberFormat);
				// Only the affected row is repainted, since the value itself is unchanged.
				tblModel.fireTableRowsUpdated(row, row);
			}
		};
	}
	
	protected JPopupMenu createTableHeaderPopupMenu()
	{
		// Create popup menu
		JPopupMenu popupMenu = new JPopupMenu();
		
		// Create menu builder
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		// Add menu items
		menuBuilder.addMenuItem(menuItemHeaderAdd);
		
		// Return popup
		return popupMenu;
	}

	protected JPopupMenu createTableBodyPopupMenu()
	{
		// Create popup menu
		JPopupMenu popupMenu = new JPopupMenu();
		
		// Create menu builder
		MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
		
		// Add menu items
		menuBuilder.addMenuItem(menuItemBodyAdd);
		menuBuilder.addMenuItem(menuItemRemove);
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuNumberFormat);
				
		// Add listeners for popup
		popupMenu.addPopupMenuListener(
			new PopupMenuListener()
			{	
				public void popupMenuCanceled(PopupMenuEvent e) {}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					// Get popup menu point in table local coordinates
					popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
					// The pointer position is converted from screen to table coordinates so
					// rowAtPoint works. It is saved here so later menu actions use the row the
					// popup was opened on.
					SwingUtilities.convertPointFromScreen(popupMenuPoint, tblWatches);

					// Get row
					int row = tblWatches.rowAtPoint(popupMenuPoint);

					// Set number format
					if(row >= 0)
						numberFormatPopupMenu.selectNumberFormat(watches.get(row).getNumberFormat());
				}
			}
		);
	
		// Return popup
		return popupMenu;
	}

	protected void addWatch()
	{
		// Add watch
		watches.add(new Watch());
		// New watches are always appended, so the new row is the last index.
		int row = watches.size() - 1;
		
		// Refresh table
		tblModel.fireTableRowsInserted(row, row);
	
		// Put table in edit mode
		SwingUtilities.invokeLater(
			new Runnable()
			{
				// Deferred so the table has processed the row insertion before the new row's
				// expression cell is edited.
				public void run()
				{
					// Request focus
					tblWatches.requestFocusInWindow();
					
					// Edit last row
					tblWatches.editCellAt(row, 0);
					
					// Refresh the table
					tblWatches.invalidate();
					tblWatches.repaint();
					
					// Start cell editing
					exprCellEditor.startEdit();
				}
			}
		);
	}
	
	/**
	 * A negative row, meaning no selection or a point outside all rows, deletes nothing.
	 */
	protected void deleteWatchOnRow(int row)
	{
		// Nothing to delete without a valid row
		if(row < 0)
			return;
		
		// Remove watch from list
		watches.remove(row);
		
		// Refresh table
		tblModel.fireTableRowsDeleted(row, row);
	}
	
	/**
	 * Layout panel components.
	 */
	@SuppressWarnings("deprecation")
	protected void initLayout()
	{
	    pnlContent = new JPanel();
	    pnlContent.setOpaque(false);
	    tblWatches = new Table();

	    GroupLayout layout = new GroupLayout(pnlContent);
	    pnlContent.setLayout(layout);
	    // The table is nested in pnlContent rather than being the viewport view, so the scroll
	    // pane does not install its header. The header is laid out here by hand, above the table.
	    layout.setHorizontalGroup(
	        layout.createSequentialGroup()
	            .addContainerGap()
	            .add(
	                layout.createParallelGroup()
		                .add(tblWatches.getTableHeader(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
	                    .add(tblWatches, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
            )
            .addContainerGap()
        );
        // Header and table keep their preferred heights, so the content panel grows with the rows
        // and the scroll pane scrolls it.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            	.addContainerGap()
                .add(tblWatches.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
		        .add(tblWatches, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()
        );
	}
	
	//--------------------------------------------------------------------------
	// Inner classes
	//--------------------------------------------------------------------------
	
	/**
	 * A popup menu with number format options.
	 */
	protected abstract static class WatchFormatPopupMenu extends NumberFormatPopupMenu
	{
		/**
		 * A menu item to allow auto format.
		 */
		protected JRadioButtonMenuItem menuItemAuto;
		
		/**
		 * Extends the base radix menu with an 'Auto' choice, which stands for a null number
		 * format.
		 */
		public WatchFormatPopupMenu(JPopupMenu popupMenu)
		{
			super(popupMenu);
			
			// Add auto menu item
			menuBuilder.addSeparator();
			menuItemAuto = new JRadioButtonMenuItem("Auto");
			menuItemAuto.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// 'Auto' reports radix 0, which numberFormatSelected turns into a null
						// format.
						autoFormatActionPerformed(e);
					}
				}
			);
			menuBuilder.addMenuItem(menuItemAuto);
		}
		
		public void selectNumberFormat(NumberFormat numberFormat)
		{
			// A null format is shown as 'Auto', with every radix option cleared.
			if(numberFormat != null)
			{
				// Select number format as usual
				super.selectNumberFormat(numberFormat);
				menuItemAuto.setSelected(false);
			}
			else
			{
				// Clear all options
				for(int i = 0; i < menuItemsRadix.length; i++)
					menuItemsRadix[i].setSelected(false);
				
				// Select 'auto'
				menuItemAuto.setSelected(true);
			}
		}
		
		/**
		 * Radix button click callback.
		 */
		protected void radixActionPerformed(int index, ActionEvent e)
		{
			// Base function
			super.radixActionPerformed(index, e);
			
			// Notify auto format menu item not selected
			menuItemAuto.setSelected(false);
		}
		
		/**
		 * Signed checkbox click callback.
		 */
		protected void signedActionPerformed(ActionEvent e)
		{
			// Only IllegalStateException from the base handler is absorbed. Any other exception
			// still propagates.
			try
			{
				// Base function
				super.signedActionPerformed(e);
			}
			catch(IllegalStateException ex)
			{
				// Ignored
			}
		}
		
		/**
		 * Auto format menu item clicked callback.
		 */
		protected void autoFormatActionPerformed(ActionEvent e)
		{
			// Clear all selected options
			for(int i = 0; i < menuItemsRadix.length; i++)
				menuItemsRadix[i].setSelected(false);
			
			// Select 'auto' option
			menuItemAuto.setSelected(true);
			
			// Call numberFormatSelected(int, boolean)
			// Signed doesn't matter, use false
			numberFormatSelected(0, false);
		}
	}

	/**
	 * Initialise the form components.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		scrollPane = new javax.swing.JScrollPane();

		setBackground(new java.awt.Color(255, 255, 255));
		// The constructor copies this font to the table, so initComponents must run before the
		// table is set up.
		setFont(new java.awt.Font("Monospaced", 0, 12));

		scrollPane.setBackground(new java.awt.Color(255, 255, 255));

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		// The scroll pane fills the panel, preferring 395 by 300 and growing without limit.
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
		);
	}
}
