/*
 * Builds the register panel: a scrolled table over a RegisterTableModel, with CellRenderer on both
 * columns, a ValueEditor on the value column and a right-click number-format menu. It follows the
 * debugging session manager. On start it subscribes to the debugger's events and register changes,
 * gives the registers to the model and enables editing. Before the session ends it cancels any
 * edit and disables editing, on end it unsubscribes, and on clear it empties the model and drops
 * the menu. Debug action start and end events turn editing off and back on while the target runs.
 */
package monitor.ui.view.register;

import java.awt.Font;
import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

/**
 * View showing registers. 
 */
@SuppressWarnings("serial")
public class RegisterView extends JPanel
   implements DebugEventListener, RegisterListener, SessionListener,
      TableModelListener
{
   /**
    * Constructor. 
    */
   public RegisterView() {
      initComponents();
      // Painting the viewport in the table's background makes the empty area below the last row
      // match the rows.
      scrollPane.getViewport().setBackground(table.getBackground());

      // Add ourselves to listen for session start/stop
      Globals.gDebuggingSessionManager.addSessionListener(this);

      // Create the table model
      tableModel = createTableModel();
      // Listening to its own model lets tableChanged widen the value column whenever values or the
      // format change.
      tableModel.addTableModelListener(this);

      table.setModel(tableModel);
      table.getTableHeader().setReorderingAllowed(false);
      tableModel.fireTableDataChanged();

      table.sizeColumnToFit(0, true);
      table.sizeColumnToFit(1, true);

      // The same column-1 editor is fetched again by cancelEditing, so it has to be installed
      // here.
      table.getColumnModel().getColumn(1).setCellEditor(new ValueEditor(table));

      // Use a special cell renderer on the value column to show changed
      // registers in a different color.
      TableCellRenderer cellRenderer = new CellRenderer();
      table.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
      table.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);

      createNumberFormatPopupMenu();
      // This runs after createNumberFormatPopupMenu because the popup object must exist first. Its
      // numberFormatSelected override is the only path in this view that sets the model's
      // NumberFormat.
      numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
   }

   public void tableChanged(TableModelEvent e) {
      // Resize value column to fit any wider values
      table.sizeColumnToFit(1, true);
   }

   // SessionListener implementation
   public void onSessionPreStart() {}
   public void onSessionStart() {
      // Listeners are added for each session because the debugger and its Registers are fetched
      // fresh from the manager; onSessionEnd removes these same two.
      Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
      Globals.gDebuggingSessionManager.getDebugger().getRegisters().addRegisterListener(this);

      // setRegisters fires a full data change, which also triggers tableChanged to size the value
      // column.
      tableModel.setRegisters(
            Globals.gDebuggingSessionManager.getDebugger().getRegisters());
      // Names are known only now that registers exist, so the name column is resized here.
      table.sizeColumnToFit(0, true);
      tableModel.setEditingEnabled(true);
      // The format menu is offered only while a session is active; onSessionClear removes it
      // again.
      scrollPane.setComponentPopupMenu(mnuNumberFormat);
      table.setComponentPopupMenu(mnuNumberFormat);
   }
   public void onSessionPreEnd() {
      // Any half-typed value is discarded before editing is switched off, so it is never written
      // to the target.
      cancelEditing();
      tableModel.setEditingEnabled(false);
   }
   public void onSessionEnd() {
      Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
      Globals.gDebuggingSessionManager.getDebugger().getRegisters().removeRegisterListener(this);
   }
   public void onSessionClear() {
      // With null registers the model reports zero rows, so the table empties.
      tableModel.setRegisters(null);
      scrollPane.setComponentPopupMenu(null);
      table.setComponentPopupMenu(null);
   }

   // RegisterListener implementation
   public void onRegisterValueChanged(Registers registers, int regId,
         BigInteger oldValue, BigInteger newValue)
   {
      // The model's index map converts the id to a display row. Updating just that row lets
      // CellRenderer repaint it red when it has changed.
      int row = tableModel.mapRegIdToRowIndex(regId);
      tableModel.fireTableRowsUpdated(row, row);
   }

   // DebugEventListener implementation. We disable editing when the target is
   // running and re-enable it when the target stops.
   public void onDebugActionStart(Debugger debugger) {
      // Editing stops while the target runs; an open editor is cancelled first, so its text is
      // thrown away rather than committed.
      cancelEditing();
      tableModel.setEditingEnabled(false);
   }
   public void onDebugActionEnd(Debugger debugger) {
      // Editing comes back once the action ends and the target is stopped.
      tableModel.setEditingEnabled(true);
   }

   /**
    * Editing is driven only by the action start and end pair, so the step, continue and reset
    * events need no handling.
    */
   public void onSingleStepStart(Debugger debugger) {}
   public void onSingleStepEnd(Debugger debugger) {}
   public void onContinueStart(Debugger debugger) {}
   public void onContinueEnd(Debugger debugger, boolean forcedHalt) {}
   public void onStepIntoStart(Debugger debugger) {}
   public void onStepIntoEnd(Debugger debugger) {}
   public void onStepOverStart(Debugger debugger) {}
   public void onStepOverEnd(Debugger debugger) {}
   public void onStepOutStart(Debugger debugger) {}
   public void onStepOutEnd(Debugger debugger) {}
   public void onSystemReset(Debugger debugger) {}

   /**
    * Creates the table model used by this view. Default implementation creates
    * a standard table model, but architectures that need more flexibility can
    * extend the RegisterTableModel class and create their own subclass.
    */
   protected RegisterTableModel createTableModel() {
      // Called from the constructor before the table is configured, so an override runs before any
      // subclass fields are initialised.
      return new RegisterTableModel();
   }

   protected void createNumberFormatPopupMenu() {
      numberFormatPopupMenu = new NumberFormatPopupMenu(mnuNumberFormat) {
         @Override
         protected void numberFormatSelected(int radix, boolean signed) {
            // Each menu choice builds a NumberFormat from radix and sign and gives it to the
            // model, which refreshes every cell.
            tableModel.setNumberFormat(NumberFormat.fromParameters(radix, signed));
         }
      };
   }

   /**
    * Cancels editing of the value column of the table, if that column is being
    * edited. 
    */
   protected void cancelEditing() {
      // Relies on the ValueEditor set on column 1 in the constructor; a column with no editor set
      // returns null here.
      table.getColumnModel().getColumn(1).getCellEditor().cancelCellEditing();
   }

   // Attributes
   protected RegisterTableModel tableModel;
   protected NumberFormatPopupMenu numberFormatPopupMenu;

   // Layout
   private void initComponents() {
      mnuNumberFormat = new JPopupMenu();
      scrollPane = new JScrollPane();
      table = new Table();

      //======== scrollPane ========
      {

         //---- table ----
         table.setModel(new DefaultTableModel(
            new Object[][] {
            },
            new String[] {

            }
         ));
         // With auto-resize off, column widths come only from sizeColumnToFit, and the scroll pane
         // scrolls sideways when they exceed the view.
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         table.setFont(new Font("Monospaced", Font.PLAIN, 12));
         scrollPane.setViewportView(table);
      }

      // The scroll pane fills the panel, with preferred sizes of 168 by 242 and no maximum in
      // either direction.
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup()
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
      );
      layout.setVerticalGroup(
         layout.createParallelGroup()
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
      );
   }
   JPopupMenu mnuNumberFormat;
   JScrollPane scrollPane;
   /**
    * Package-private so the constructor and session handlers can reach the table after
    * initComponents creates it.
    */
   Table table;
}
