/*
 * Shows program variables as an expandable outline: the Name tree column comes first, followed by
 * Type and Value columns, over a DefaultTreeModel with a hidden root. Three inner classes supply
 * cell text, column values and colouring. SetDebuggerInfo stores the debugger, compile unit and
 * stopped PC and picks a memory reader from the project's architecture, while ClearDebuggerInfo
 * resets all four to null. Releasing the mouse selects the cell under the pointer; a right click
 * then builds a popup with display formats, Go To Declaration and a jump into the memory view.
 */
package monitor.ui.view.variable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.arm.debugger.ArmMemoryReader;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.NiosMemoryReader;
import monitor.misc.NumberFormat;
import monitor.project.Project;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.EditorWindow;
import monitor.ui.windows.MemoryWindow;

import org.netbeans.swing.outline.DefaultOutlineCellRenderer;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

public class VariableTree extends Outline
{
	private Debugger debugger;
	/**
	 * Null until SetDebuggerInfo runs and again after ClearDebuggerInfo, so callers of the getters
	 * must handle null.
	 */
	private BigInteger currentPC;
	private CompileUnit displayCU;
	/**
	 * Stays null for any architecture other than NiosII and ArmA9, or when no project is loaded.
	 */
	private MemoryReader memoryReader;
	
	/**
	 * Public so other code can attach children; because the root is hidden, its children show as
	 * top-level rows.
	 */
	public final DefaultMutableTreeNode root;
	public final DefaultMutableTreeNode statics;
	public final DefaultMutableTreeNode locals;
	private final TreeModel treeModel;
	
	public VariableTree ()
	{
		root = new DefaultMutableTreeNode("root");
		statics = new DefaultMutableTreeNode("Statics");
		locals = new DefaultMutableTreeNode("Locals");
		treeModel = new DefaultTreeModel(root);
		// The true argument builds a large-model outline and "Name" heads the tree column. The
		// tree takes table column 0, so the row model's two columns become table columns 1 and 2.
		OutlineModel outlineModel = DefaultOutlineModel.createOutlineModel(treeModel, new VariableTreeModel(), true, "Name");
		setModel(outlineModel);
		setRenderDataProvider(new VariableTreeDataProvider());
		setRootVisible(false);
		// Replaces the Object.class default so cells drawn through it get the new-variable
		// colouring and no icon.
		setDefaultRenderer(Object.class, new VariableTreeCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(false);
		putClientProperty("JTree.lineStyle", "Horizontal");
		debugger = null;
		displayCU = null;
		currentPC = null;
		addMouseListener(new MouseAdapter() 
		{
			public void mouseReleased(MouseEvent e)
			{
				// rowAtPoint and columnAtPoint return -1 off the grid, for example below the last
				// row, and such clicks clear the selection instead.
				int r = rowAtPoint(e.getPoint());
				int c = columnAtPoint(e.getPoint());
				if ((r >= 0) && (r < getRowCount()) && (c >= 0) && (c < getColumnCount()))
				{
					changeSelection(r, c, true, true);
				} else
				{
					clearSelection();
				}
				// Released, a right click is the popup trigger on Windows only (X11 gives it on press).
				if (SwingUtilities.isRightMouseButton(e) && (e.getComponent() instanceof VariableTree))
				{
					// The x and y are in this component's coordinates, which is where popup.show
					// places the menu.
					showRightClickMenu(r, c, e.getX(), e.getY());
				}
			}
		});
	}
	
	/**
	 * The reader choice depends on Globals.gProject at call time, so a null project leaves
	 * memoryReader null.
	 */
	public void SetDebuggerInfo(Debugger debugger, CompileUnit cu, BigInteger stoppedPC)
	{
		this.debugger = debugger;	
		this.displayCU = cu;
		this.currentPC = stoppedPC;
		Architecture arch = null;
		if (Globals.gProject != null)
		{
		    arch = Globals.gProject.getArch();
		}
		
		if (arch instanceof NiosII)
		{
		    memoryReader = new NiosMemoryReader();
		}
		else if (arch instanceof ArmA9)
		{
		    memoryReader = new ArmMemoryReader();
		}
		else
		{
		    memoryReader = null;
		}
	}
	
	public void ClearDebuggerInfo()
	{
		debugger = null;
		displayCU = null;
		currentPC = null;
		memoryReader = null;
	}
	
	/**
	 * The check always holds for the model built in the constructor. reload tells listeners that
	 * everything under root changed, so the rows are rebuilt after nodes are added or removed.
	 */
	public void Reload()
	{
		if (treeModel instanceof DefaultTreeModel)
		{
			((DefaultTreeModel)treeModel).reload();
		}
	}
	
	public Debugger GetDebugger()
	{
		return debugger;
	}
	
	public BigInteger GetCurrentPC()
	{
		return currentPC;
	}
	
	public CompileUnit GetCurrentCompileUnit()
	{
		return displayCU;
	}
	
	public MemoryReader GetMemoryReader()
	{
	    return memoryReader;
	}
	
	private void showRightClickMenu(final int row, final int col, int x, int y)
    {
		// Column 0 of the outline model holds the tree node itself, so the node is found whichever
		// column was clicked. The Statics and Locals rows are plain DefaultMutableTreeNodes and
		// get no menu.
		Object o = getModel().getValueAt(row, 0);
		if (o instanceof VariableTreeNode)
        {
			final VariableTreeNode node = (VariableTreeNode)o;
			final Variable variable = node.GetVariable();
			// Fetched once here and captured by the declaration action below.
			final EditorView eview = (EditorView) ((EditorWindow)Globals.gUIManager.getComponentFactory().getComponent(
                    "editor")).getEditorView();
			
			JPopupMenu popup = new JPopupMenu();
			JMenu displayAs = null;
			// Column 2 is Value (0 is the tree, 1 is Type), so the format submenu appears only on
			// value cells.
			if (col == 2)
			{
				displayAs = node.createRightClickMenuForVariable();
			}
			
			JMenuItem goToDecleration = new JMenuItem(new AbstractAction("Go To Declaration")
			{
				public void actionPerformed(ActionEvent e)
				{
					TextTabbedPane tabs = eview.getTextTabs();
					
					// Read when the action runs, not when the menu opened, so it uses whatever
					// compile unit is displayed at that moment.
					String file = displayCU != null ? displayCU.getName() : null;
					int line = -1;
					String varName = null;
					if (variable != null)
					{
						line = variable.getDeclarationLine();
						varName = variable.getName();
					}
			    	// Does nothing unless a file, the tabs, a name and a line of 0 or more are all
			    	// known; line stays -1 when the node has no variable.
			    	if ((file != null) && (tabs != null) && (varName != null) && (line >= 0))
					{
						// Opening the file at the line first means its tab exists before the
						// variable is selected in it.
						eview.goToFileAndLineNumber(file, line, 0, false);
						tabs.selectVariableInFile(file, line, varName);
					}
				}
			});
			if (displayAs != null)
			{
				popup.add(displayAs);
			}
			popup.add(goToDecleration);
			if (node.canPointToMemory())
			{
				JMenuItem goToMemory	= new JMenuItem(new AbstractAction("Go to Address in Memory")
				{
					public void actionPerformed(ActionEvent e)
	                {
						Object value = node.getValueObject();
						// Only Long values count as addresses, so any other value type makes the
						// action do nothing.
						if ((value != null) && (value instanceof Long))
						{
							MemoryWindow memoryWnd = (MemoryWindow)Globals.gUIManager.getComponentFactory().getComponent(
						    		"memory");
							final MemoryView memView = memoryWnd.getMemoryView();
							if (memView != null)
							{
								DockableWindow dockableWnd = UIManager.getDockableWindow(memView);
								if (dockableWnd != null)
								{
									dockableWnd.display();
								}
								Project proj = Globals.gProject;
								if (proj != null)
								{
									// The Long goes out to the architecture's unsigned hexadecimal
									// string and back. The address is then whatever the
									// architecture parses, rather than the signed value
									// BigInteger.valueOf would keep.
									String valStr = proj.getArch().convertMemoryAddressValueToString(BigInteger.valueOf((Long)value), 
											NumberFormat.UNSIGNED_HEXADECIMAL, false, false);
									final BigInteger addr = proj.getArch().convertStringToMemoryAddressValue(valStr, 
											NumberFormat.UNSIGNED_HEXADECIMAL);
									// Refuses anything below zero or above getMaxMemoryAddress.
									// For example, with a maximum of 0xFFFFFFFF, 0x100000000 shows
									// the error dialog.
									if((addr.signum() < 0)
									|| (addr.compareTo(proj.getArch().getMaxMemoryAddress()) > 0))
									{
										// The dialog and the view update are both queued with
										// invokeLater, so they run after this menu action returns
										// on the event thread.
										SwingUtilities.invokeLater(new Runnable()
										{
											@Override
											public void run()
											{
												JOptionPane.showMessageDialog(getParent(), 
														"The address is outside the valid address space range.", 
										    			Globals.gUIManager.getUserInterface().getString(
										    					UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address", 
										    				JOptionPane.ERROR_MESSAGE);
											}
										});
									}
									else
									{
										SwingUtilities.invokeLater(new Runnable()
										{
										    public void run()
										    {
												// Setting start and end to the same address
												// highlights a single location before displayAddress
												// brings it into view.
												memView.highlightedStartAddr = addr;
												memView.highlightedEndAddr = addr;
												memView.displayAddress(addr);
										    }
										});
									}
								}
							}
						}
	                }
				});
				popup.add(goToMemory);
			}
            popup.show(VariableTree.this, x, y);
        }
    }
	
	private class VariableTreeDataProvider implements RenderDataProvider
	{

		public boolean isHtmlDisplayName(Object o)
		{
			return false;
		}

		public Color getBackground(Object o)
		{
			return null;
		}

		public Color getForeground(Object o)
		{
			return Color.BLACK;
		}

		public String getDisplayName(Object o)
		{
			if (o instanceof VariableTreeNode)
			{
				VariableTreeNode treeNode = (VariableTreeNode) o;
				// Nodes with a hidden name show an empty Name cell; other objects fall back to
				// toString, which gives the group labels.
				return treeNode.VariableNameHidden() ? "" : treeNode.getVariableNameString();
			}
			return o.toString();
		}

		public Icon getIcon(Object o)
		{
			return null;
		}

		public String getTooltipText(Object o)
		{
			return null;
		}
	}

	private class VariableTreeModel implements RowModel 
	{
		/**
		 * These indices count within the row model only; the outline shows them as table columns 1
		 * and 2.
		 */
		private static final int TYPE_COL = 0;
		private static final int VALUE_COL = 1;
		
		public int getColumnCount() {
		    return 2;
		}

		/**
		 * Returns null for non-variable rows, leaving Type and Value blank for the group headers.
		 */
		public Object getValueFor(Object o, int column) {
		    if(o instanceof VariableTreeNode) {
			VariableTreeNode node = (VariableTreeNode) o;
			switch(column) {
			    case TYPE_COL: 
				return node.getTypeString();
			    case VALUE_COL:
				return node.getValueDisplayString();
			}
		    }
		    return null;
		}

		public Class getColumnClass(int column) {
		    return String.class;
		}

		/**
		 * No cell is editable, so setValueFor has nothing to store.
		 */
		public boolean isCellEditable(Object o, int i) {
		    return false;
		}

		public void setValueFor(Object o, int column, Object value) {
		}

		public String getColumnName(int column) {
			switch (column){
				case TYPE_COL:
					return "Type";
				case VALUE_COL:
					return "Value";
			    default:
			    	return "";
			}
		}
	}

	private class VariableTreeCellRenderer extends DefaultOutlineCellRenderer
	{
		
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The superclass sets up this component for the cell first, so the red set afterwards
		// overrides its foreground.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Only tree-column cells receive the node as their value; the Type and Value cells receive
		// strings, so only the name turns red.
		if (value instanceof VariableTreeNode)
		{
			if (((VariableTreeNode)value).isNewVariable)
			{
				this.setForeground(Color.RED);
            }
		}
		// Cleared on every cell, matching the data provider's getIcon, which returns null.
		setIcon(null);
		return this;
	}
	
	}
}
