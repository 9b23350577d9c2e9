package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A panel with a run-until expression and a button that runs the debugger until it holds.
 */
@SuppressWarnings("serial")
public class RunUntilPanel extends JPanel implements TableModelListener, SessionListener, DebugEventListener
{
	/*
	 *  GUI Components
	 */

	/** The description of this panel. */
	protected JLabel lblDescription;

	/** The expand/collapse button. */
	protected ExpandCollapseButton btnExpandCollapse;

	/** The table. */
	protected Table table;

	/*
	 *  Models
	 */

	/** The table model for the table. */
	protected RunUntilTableModel tableModel;

	/** Whether or not the "Run" button should be enabled. */
	protected boolean allowRun;

	/**
	 * Creates a new panel.
	 */
	public RunUntilPanel()
	{
		// initComponents must run first: it sets the font that initLayout copies into the table,
		// and initLayout then replaces its null layout.
		initComponents();
		initLayout();

		// Table expansion collapse button
		btnExpandCollapse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleTableVisibility();
			}
		});

		// Initialize model stuff
		allowRun = false;
		// The model needs the table, which initLayout creates.
		initTableModel();

		// Listen to session changes so we know when (not) to allow run-untils
		Globals.gDebuggingSessionManager.addSessionListener(this);

		// Listen to the debugger if one already exists
		if (Globals.gDebuggingSessionManager.getDebugger() != null)
		{
			// Sessions started later are picked up in onSessionPreStart; this covers a debugger
			// that already exists.
			Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
		}
	}

	/**
	 * Sets the description shown at the top of the panel.
	 */
	public void setDescription(String description)
	{
		lblDescription.setText(description);
	}

	/**
	 * Initializes the table model.
	 */
	protected void initTableModel()
	{
		// Table model and listeners
		tableModel = new RunUntilTableModel();
		table.setModel(tableModel);
		tableModel.addTableModelListener(this);
		// Run starts disabled until a session starts.
		tableModel.setEnableRun(allowRun);

		// Cell renderers
		table.getColumnModel().getColumn(0).setCellRenderer(
			new ExpressionCellRenderer()
		);
		// One ButtonCell is both renderer and editor of column 1, so its listener fires when the
		// rendered button is clicked.
		ButtonCell btnRun = new ButtonCell();
		btnRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		table.getColumnModel().getColumn(1).setCellRenderer(btnRun);

		// Cell editors
		table.getColumnModel().getColumn(0).setCellEditor(
			new ExpressionCellEditor("Run Until Expression")
		);
		table.getColumnModel().getColumn(1).setCellEditor(btnRun);

		// Size the table's columns
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// With auto-resize off, the columns keep the widths fitted here and in tableChanged.
		table.sizeColumnToFit(0);
		table.sizeColumnToFit(1);
	}

	/*
	 *  TableModelListener
	 */

	public void tableChanged(TableModelEvent e)
	{
		table.sizeColumnToFit(0, false);
		table.sizeColumnToFit(1, false);
	}

	/*
	 *  SessionListener
	 */

	public void onSessionPreStart()
	{
		// Assumes the session manager already holds a debugger when the session is about to start.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
	}

	public void onSessionStart()
	{
		setAllowRun(true);
	}

	public void onSessionPreEnd()
	{
		// empty
	}

	public void onSessionEnd()
	{
		// Stop listening before disabling, so a late action-end event cannot turn Run back on
		// after the session ends.
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
		setAllowRun(false);
	}

	public void onSessionClear()
	{
		// empty
	}

	/*
	 *  DebugEventListener
	 */

	public void onDebugActionStart(Debugger debugger)
	{
		// Run is disabled for the length of any debug action, including a run-until started here,
		// and enabled again when it ends.
		setAllowRun(false);
	}

	public void onDebugActionEnd(Debugger debugger)
	{
		setAllowRun(true);
	}

	public void onSingleStepStart(Debugger debugger)
	{
		// empty
	}

	public void onSingleStepEnd(Debugger debugger)
	{
		// empty
	}

	public void onContinueStart(Debugger debugger)
	{
		// empty
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt)
	{
		// empty
	}

	public void onStepIntoStart(Debugger debugger)
	{
		// empty
	}

	public void onStepIntoEnd(Debugger debugger)
	{
		// empty
	}

	public void onStepOverStart(Debugger debugger)
	{
		// empty
	}

	public void onStepOverEnd(Debugger debugger)
	{
		// empty
	}

	public void onStepOutStart(Debugger debugger)
	{
		// empty
	}

	public void onStepOutEnd(Debugger debugger)
	{
		// empty
	}

	public void onSystemReset(Debugger debugger)
	{
		// empty
	}

	/*
	 *  Extensions
	 */

	/**
	 * Sets whether or not run-until commands are allowed.
	 *
	 * @param  allowRun  <code>true</code> if debugger is running;
	 *                   <code>false</code> if it's not running.
	 */
	private void setAllowRun(boolean allowRun)
	{
		this.allowRun = allowRun;
		tableModel.setEnableRun(allowRun);
	}

	/*
	 *  Initialization
	 */

	/**
	 * Creates the components and lays them out.
	 */
	private void initLayout()
	{
		/*
		 *  Define components and helper methods/objects
		 */

		lblDescription = new JLabel();
		btnExpandCollapse = new ExpandCollapseButton();
		table = new Table();
		JTableHeader tableHeader = table.getTableHeader();

		table.setFont(this.getFont());
		tableHeader.setReorderingAllowed(false);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		// Handy reference
		int height = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 0x01; // forced to be odd

		/*
		 *  Horizontal
		 */

		/* ***********************************************************************************************
		 *  Top: |expandcollapse<gap>description|
		 *  Bot: |<height><gap>table header & table|
		 */
		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup()
			.add(btnExpandCollapse, height, height, height)
			.addPreferredGap(LayoutStyle.RELATED)
			.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		GroupLayout.ParallelGroup horzTableParGroup = layout.createParallelGroup()
			.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
			.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		// The leading gap has the button's width, so the table lines up under the description.
		// height is the label's font height forced odd, e.g. 16 becomes 17 and 17 stays 17.
		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup()
			.add(height, height, height)
			.addPreferredGap(LayoutStyle.RELATED)
			.add(horzTableParGroup);

		layout.setHorizontalGroup(layout.createSequentialGroup()
			.addContainerGap()
			.add(layout.createParallelGroup()
				.add(horzTopSeqGroup)
				.add(horzBotSeqGroup)
			)
			.addContainerGap()
		);

		/*
		 *  Vertical
		 */

		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup()
			.add(btnExpandCollapse, height, height, height);

		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup()
			.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
			.addPreferredGap(LayoutStyle.UNRELATED)
			.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
			.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		layout.setVerticalGroup(layout.createSequentialGroup()
			.addContainerGap()
			.add(layout.createParallelGroup()
				.add(vertLeftSeqGroup)
				.add(vertRightSeqGroup)
			)
			.addContainerGap()
		);
	}

	/**
	 * Toggles whether the table is visible or not.
	 */
	protected void toggleTableVisibility()
	{
		table.setVisible(!table.isVisible());
		// The header follows the table's new visibility, and the button shows "expand" while the
		// table is hidden.
		table.getTableHeader().setVisible(table.isVisible());
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}

	/**
	 * Runs the debugger until the expression holds, on a daemon thread.
	 */
	protected void run()
	{
		// The expression is read from the one cell at row 0, column 0; if it is not parsed,
		// nothing happens.
		final Expression haltCondition = (Expression)tableModel.getValueAt(0, 0);
		if (haltCondition.isParsed())
		{
			// Runs off the event thread so the UI stays responsive during the run; a daemon thread
			// does not hold the JVM open at exit, and a failure is only logged.
			Thread thread = new Thread() {
				public void run() {
					try {
						Globals.gDebuggingSessionManager.getDebugger().runUntilExec(haltCondition);
					}
					catch (DebuggerException e) {
						Logger.error("ERROR: Could not execute run until command. (" + e + ")");
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Sets up the panel's own properties.
	 */
	private void initComponents()
	{
		// This null layout is replaced by the GroupLayout set in initLayout.
		setLayout(null);
		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", 0, 12));
	}
}
