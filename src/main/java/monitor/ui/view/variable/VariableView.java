/*
 * Shows the global and local variables of a debugged C program as a tree. The tree, a red error
 * label and a loading animation share one overlay panel, and only one of them is shown at a time.
 * When a session starts, the view registers for debug events. At each debug action start it
 * records which nodes are expanded and empties the tree. At action end it finds the compile unit
 * for the program counter's nearest source-mapped address and reads the variables on a background
 * thread. It then flags new variables, re-expands the saved paths and shows the tree.
 */
package monitor.ui.view.variable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.OverlayLayout;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.debugger.objdump.SubProgram;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.event.SessionListener;

public class VariableView extends JPanel implements DebugEventListener, SessionListener
{
	private final JScrollPane treeView;
	private final VariableTree tree;
	private final JLabel errorLabel, loadingLabel;
	/**
	 * Set true just before the reader thread starts and back to false in that thread's finally
	 * block, so callers of areVariablesLoading can tell when a read is still running.
	 */
	private boolean variablesLoading;
	
	////// STATE VARIABLES FOR SAVING LOCATION //////
	private final Map<Variable, List<String>> localsExpandedMap, globalsExpandedMap;
	/**
	 * Only the statics group's state needs saving, because the locals group is expanded on every
	 * reload.
	 */
	private boolean globalsWereExpanded;
	/**
	 * The unit and subprogram in effect at save time; markNewVariables and restoreExpansionState
	 * compare against them to decide whether the saved state still applies.
	 */
	private CompileUnit currCU;
	private SubProgram currSP;
	/////////////////////////////////////////////////
	
	public VariableView()
	{
		this.setLayout(new OverlayLayout(this));
		
		tree = new VariableTree();
		
		globalsWereExpanded = false;
		localsExpandedMap = new HashMap<Variable, List<String>>();
		globalsExpandedMap = new HashMap<Variable, List<String>>();
		currCU = null;
		currSP = null;
		
		// initialize components
		treeView = new JScrollPane(tree);
		errorLabel = new JLabel();
		errorLabel.setForeground(Color.RED);
		
		final ImageIcon loadingGif = new ImageIcon(getClass().getResource("/monitor/ui/icons/loader.gif"));
		loadingLabel = new JLabel("", loadingGif, JLabel.CENTER);
		
		// add the components to the highest container
		this.add(errorLabel, BorderLayout.CENTER);
		this.add(treeView, BorderLayout.CENTER);
		this.add(loadingLabel, BorderLayout.CENTER);
		
		// set the components visiblity
		errorLabel.setVisible(false);
		treeView.setVisible(false);
		loadingLabel.setVisible(false);
		
		// add to the session listener list
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		variablesLoading = false;
	}
	
	/**
	 * Each node reads its value through the tree's debugger, memory reader and compile unit, so
	 * SetDebuggerInfo must already have run; the node is then appended under the statics or locals
	 * group.
	 */
	private void AddVariablesToNode(final List<VariableTreeNode> nodes, final boolean globals)
	{
		for(VariableTreeNode node : nodes)
		{
			node.readInVariable(tree.GetDebugger(), tree.GetMemoryReader(), tree.GetCurrentCompileUnit());
			if(globals) tree.statics.add(node);
			else tree.locals.add(node);
		}
	}
	
	/**
	 * Runs on a new thread so reading target memory does not block the caller. The order matters:
	 * markNewVariables reads the saved maps and the saved unit and subprogram, which
	 * restoreExpansionState clears afterwards.
	 */
	private void AddVariables(final Debugger debugger, final CompileUnit cu, final BigInteger pc)
	{
		this.variablesLoading = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ShowLoadingGif();
					tree.SetDebuggerInfo(debugger, cu, pc);
					AddVariablesToNode(cu.GetGlobalTreeNodes(debugger, pc), true);
					AddVariablesToNode(cu.GetLocalTreeNodes(debugger, pc), false);
					// The groups were detached by ClearTree, so the root is empty here; only
					// groups that received children are attached. For example, a function with no
					// locals shows only the statics group.
					if(tree.root.getChildCount() == 0)
					{
						if(!tree.statics.isLeaf()) tree.root.add(tree.statics);
						if(!tree.locals.isLeaf()) tree.root.add(tree.locals);
					}
					markNewVariables();
					tree.Reload();
					tree.expandPath(new TreePath(tree.locals.getPath()));
					restoreExpansionState();
					ShowVariableTable();
				}
				catch (final DebuggerException ex)
				{
					System.out.println("ERROR IN VARIABLE VIEW READING VARIABLES!");
					ex.printStackTrace();
					// Any read failure replaces the tree with the error label; the finally block
					// still resets the loading flag and refreshes the UI.
					ShowVariableNotAvailibleMessage("Could not read variable information.");
				}
				finally
				{
					variablesLoading = false;
					Globals.gUIManager.getUserInterface().updateUI();
				}
			}
		}).start();
	}
	
	/**
	 * The same two group nodes are reused: they are detached from the root and emptied, not
	 * replaced.
	 */
	private void ClearTree()
	{
		tree.statics.removeFromParent();
		tree.locals.removeFromParent();
		tree.statics.removeAllChildren();
		tree.locals.removeAllChildren();
		tree.Reload();
	}
	
	/**
	 * Must run before ClearTree, because it queries the expansion of live nodes. The subprogram is
	 * only looked up when a compile unit is set.
	 */
	private void saveExpansionState()
	{
		// clear the maps
		localsExpandedMap.clear();
		globalsExpandedMap.clear();
		// get the current compile unit
		currCU = tree.GetCurrentCompileUnit();
		if(currCU != null) currSP = currCU.getCurrentSubprogram(tree.GetCurrentPC());
		// find the expanded nodes under statics and locals and save the expansion state
		globalsWereExpanded = tree.isExpanded(new TreePath(tree.statics.getPath()));
		saveExpansionStateFirstHelper(tree.statics, true);
		saveExpansionStateFirstHelper(tree.locals, false);
	}
	
	/**
	 * Expanded top-level variables are walked for deeper paths. Collapsed ones still get an empty
	 * entry so that markNewVariables counts them as already seen.
	 */
	private void saveExpansionStateFirstHelper(final DefaultMutableTreeNode root, final boolean globals)
	{
		if(root == null) return;
		for(int i = 0; i < root.getChildCount(); i++)
		{
			final TreeNode tmp = root.getChildAt(i);
			if(tmp instanceof VariableTreeNode)
			{
				final VariableTreeNode varTmp = (VariableTreeNode)tmp;
				if(tree.isExpanded(new TreePath(varTmp.getPath()))) saveExpansionStateSecondHelper(varTmp, "", globals);
				else if(globals) globalsExpandedMap.put(varTmp.GetVariable(), new ArrayList<String>());
				else localsExpandedMap.put(varTmp.GetVariable(), new ArrayList<String>());
			}
		}
	}
	
	/**
	 * Records one path per open node whose children are all closed. Because JTree.expandPath also
	 * opens every ancestor, these leaf paths are enough to rebuild the whole expanded shape.
	 */
	private void saveExpansionStateSecondHelper(final DefaultMutableTreeNode root, final String path, final boolean globals)
	{
		if(tree.isExpanded(new TreePath(root.getPath())))
		{
			boolean someChildrenAreExpanded = false;
			for(int i = 0; i < root.getChildCount(); i++)
			{
				final TreeNode tmp = root.getChildAt(i);
				if(tmp instanceof VariableTreeNode)
				{
					final VariableTreeNode varTmp = (VariableTreeNode)tmp;
					if(tree.isExpanded(new TreePath(varTmp.getPath())))
					{
						someChildrenAreExpanded = true;
						// The path grows by child index; for example, child 2 under child 0 yields
						// "/0/2". Restore therefore depends on children keeping the same order.
						saveExpansionStateSecondHelper(varTmp, path + "/" + Integer.toString(i), globals);
					}
				}
			}
			// if none of our children are expanded, leaf node in terms of expansion, so save the location
			if(!someChildrenAreExpanded && root instanceof VariableTreeNode)
			{
				final VariableTreeNode varTmp = (VariableTreeNode)root.getPath()[2];
				final Variable var = varTmp.GetVariable();
				// The path is kept under the top-level variable it starts from (the tree path runs
				// root, group, top-level variable), and several paths can collect under one key.
				List<String> tmpList = globals ? globalsExpandedMap.get(var) : localsExpandedMap.get(var);
				if(tmpList == null) tmpList = new ArrayList<String>();
				tmpList.add(path);
				if(globals) globalsExpandedMap.put(var, tmpList);
				else localsExpandedMap.put(var, tmpList);
			}
		}
	}
	
	/**
	 * Globals are restored only if their group was open. Locals are restored only when the program
	 * counter is still in the same subprogram, since their indices would not match in another
	 * function. All saved state is then dropped, so each save starts fresh.
	 */
	private void restoreExpansionState()
	{
		if(globalsWereExpanded && tree.statics != null)
		{
			tree.expandPath(new TreePath(tree.statics.getPath()));
			restoreExpansionStateFirstHelper(tree.statics, globalsExpandedMap);
		}
		final CompileUnit newCU = tree.GetCurrentCompileUnit();
		if(newCU != null && currSP != null)
		{
			final SubProgram newSP = newCU.getCurrentSubprogram(tree.GetCurrentPC());
			if(currSP.equals(newSP)) restoreExpansionStateFirstHelper(tree.locals, localsExpandedMap);
		}
		localsExpandedMap.clear();
		globalsExpandedMap.clear();
		currCU = null;
		currSP = null;
	}
	
	private void restoreExpansionStateFirstHelper(final DefaultMutableTreeNode root, final Map<Variable,List<String>> map)
	{
		if(root == null || map == null) return;
		for(int i = 0; i < root.getChildCount(); i++)
		{
			final TreeNode tmp = root.getChildAt(i);
			if(tmp instanceof VariableTreeNode)
			{
				final VariableTreeNode varTmp = (VariableTreeNode)tmp;
				final List<String> paths = map.get(varTmp.GetVariable());
				if(paths != null)
				{
					// The [""] case: the variable itself was open but none of its children were.
					if(paths.size() == 1 && paths.get(0).equals("")) tree.expandPath(new TreePath(varTmp.getPath()));
					else for(final String path : paths)
					{
						// "/0/2" splits into "", "0" and "2"; the leading empty piece is dropped,
						// and the remaining indices are followed from this variable.
						final List<String> split = Arrays.asList(path.split("/"));
						if(split.size() > 1) restoreExpansionStateSecondHelper(varTmp, split.subList(1, split.size()));
					}
				}
			}
		}
	}
	
	private void restoreExpansionStateSecondHelper(final DefaultMutableTreeNode root, final List<String> path)
	{
		if(root == null || path == null || path.size() <= 0) return;
		final int index = Integer.parseInt(path.get(0));
		// Skips indices that no longer exist, for example when a node now has fewer children than
		// when it was saved.
		if(index < 0 || index >= root.getChildCount()) return;
		final TreeNode tmp = root.getChildAt(index);
		if(tmp instanceof DefaultMutableTreeNode)
		{
			if(path.size() == 1) tree.expandPath(new TreePath(((DefaultMutableTreeNode)tmp).getPath()));
			else restoreExpansionStateSecondHelper((DefaultMutableTreeNode)tmp, path.subList(1, path.size()));
		}
	}
	
	/**
	 * Sets isNewVariable on each top-level node. A missing compile unit or subprogram counts as a
	 * change, so every node is then flagged new.
	 */
	private void markNewVariables()
	{
		final CompileUnit newCU = tree.GetCurrentCompileUnit();
		SubProgram newSP = null;
		final boolean inNewCU = newCU == null || !newCU.equals(currCU);
		if(newCU != null) newSP = newCU.getCurrentSubprogram(tree.GetCurrentPC());
		final boolean inNewSP = newSP == null || !newSP.equals(currSP);
		if(tree.statics != null)
		{
			for(int i = 0; i < tree.statics.getChildCount(); i++)
			{
				final TreeNode tmp = tree.statics.getChildAt(i);
				if(tmp instanceof VariableTreeNode)
				{
					final VariableTreeNode varTmp = (VariableTreeNode)tmp;
					// Globals depend only on the compile unit; locals below also become new
					// whenever the subprogram changes.
					varTmp.isNewVariable = (inNewCU || !globalsExpandedMap.containsKey(varTmp.GetVariable()));
				}
			}
		}
		if(tree.locals != null)
		{
			for(int i = 0; i < tree.locals.getChildCount(); i++)
			{
				final TreeNode tmp = tree.locals.getChildAt(i);
				if(tmp instanceof VariableTreeNode)
				{
					final VariableTreeNode varTmp = (VariableTreeNode)tmp;
					varTmp.isNewVariable = (inNewCU || inNewSP || !localsExpandedMap.containsKey(varTmp.GetVariable()));
				}
			}
		}
	}
	
	/**
	 * Saving has to come first, because ClearTree discards the nodes being inspected, and
	 * ClearDebuggerInfo removes the compile unit and program counter that saving looks up.
	 */
	private void ClearTreeAndDebuggerInfo()
	{
		saveExpansionState();
		ClearTree();
		tree.ClearDebuggerInfo();
	}
	
	public void ClearView()
	{
		treeView.setVisible(false);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(false);
	}
	
	private void ShowLoadingGif()
	{
		treeView.setVisible(false);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(true);
	}
	
	private void ShowVariableTable()
	{
		treeView.setVisible(true);
		errorLabel.setVisible(false);
		loadingLabel.setVisible(false);
	}
	
	private void ShowVariableNotAvailibleMessage(String message)
	{
		treeView.setVisible(false);
		errorLabel.setVisible(true);
		loadingLabel.setVisible(false);
		
		// Wrapping the text in html tags makes the label render it as HTML, which lets long
		// messages wrap.
		message = "<html>" + message + "</html>";
		
		errorLabel.setText(message);
	}
	
	/**
	 * Does nothing unless the persisted setting enables source-level debugging. Each missing piece
	 * of the chain (registers or source, a C object dump, a file for the address, a compile unit)
	 * ends in its own message. The closest source-mapped address is used in place of the raw
	 * program counter both for the lookup and for reading variables.
	 */
	private void DebugEnded(final Debugger debugger) throws DebuggerException
	{
		if(Globals.gPersistentData.getBoolean("enable-source-level-debugging"))
		{
			final Registers registers = debugger.getRegisters();
			final SourceCode sc = debugger.getSourceCode();
			if(registers != null && sc != null)
			{
				final BigInteger pc = registers.getValue(registers.getProgramCounter());
				final Objdump od = sc.getObjectDump();
				if(od != null && od instanceof CObjdump)
				{
					final CObjdump cObjectDump = (CObjdump)od;
					final BigInteger closestAddress = cObjectDump.getClosestMappingAddressWithSourceLine(pc);
					final FileLineNumberPair pair = cObjectDump.getFileLineNumberPairFromCurrentPC(closestAddress, true);
					if(pair != null)
					{
						final CompileUnit cu = cObjectDump.GetCompileUnit(pair.file);
						if(cu != null) AddVariables(debugger, cu, closestAddress);
						else ShowVariableNotAvailibleMessage("No variable debugging information availible. Info only availible for O0 optimization level.");
					}
					else ShowVariableNotAvailibleMessage("No variable debugging information availible. File not found for current program counter address.");
				}
				else ShowVariableNotAvailibleMessage("Variable debugging information is only availble for C programs.");
			}
			else ShowVariableNotAvailibleMessage("No variable debugging information availible. Could not find source code or register information.");
		}
	}
	
	/**
	 * Clears the view before the action runs, so stale values are never shown while the target
	 * changes.
	 */
	@Override
	public void onDebugActionStart(final Debugger debugger)
	{
		ClearTreeAndDebuggerInfo();
	}

	/**
	 * Debugger errors here become the error message rather than escaping to the event dispatcher.
	 */
	@Override
	public void onDebugActionEnd(final Debugger debugger)
	{
		try
		{
			DebugEnded(debugger);
		}
		catch (final DebuggerException ex)
		{
			ex.printStackTrace();
			ShowVariableNotAvailibleMessage("No variable debugging information availible. Could not read source code or register information.");
		}
	}

	/**
	 * Only action start and end drive this view; the finer step, continue and reset events are
	 * ignored.
	 */
	@Override
	public void onSingleStepStart(final Debugger debugger){}

	@Override
	public void onSingleStepEnd(final Debugger debugger){}

	@Override
	public void onContinueStart(final Debugger debugger){}

	@Override
	public void onContinueEnd(final Debugger debugger, final boolean forcedHalt){}

	@Override
	public void onStepIntoStart(final Debugger debugger){}

	@Override
	public void onStepIntoEnd(final Debugger debugger){}

	@Override
	public void onStepOverStart(final Debugger debugger){}

	@Override
	public void onStepOverEnd(final Debugger debugger){}

	@Override
	public void onStepOutStart(final Debugger debugger){}

	@Override
	public void onStepOutEnd(final Debugger debugger){}

	@Override
	public void onSystemReset(final Debugger debugger){}

	@Override
	public void onSessionPreStart(){}

	/**
	 * Subscribes to the new session's debugger so that action events reach this view.
	 */
	@Override
	public void onSessionStart()
	{
		final Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		debugger.addDebugEventListener(this);
		ClearTreeAndDebuggerInfo();
	}

	@Override
	public void onSessionPreEnd(){}

	/**
	 * Unsubscribes, empties the tree and hides all three components.
	 */
	@Override
	public void onSessionEnd()
	{
		final Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		debugger.removeDebugEventListener(this);
		ClearTreeAndDebuggerInfo();
		ClearView();
	}

	@Override
	public void onSessionClear(){}
	
	/**
	 * Reports whether the background variable read started by AddVariables is still running.
	 */
	public boolean areVariablesLoading()
	{
		return this.variablesLoading;
	}
}
