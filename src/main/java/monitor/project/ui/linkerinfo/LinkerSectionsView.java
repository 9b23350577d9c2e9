/*
 * Shows a project's linker sections in an editable table inside a scroll pane, with an Add item on
 * a header pop-up menu, Add, Edit and Remove items on a body pop-up menu, plus the Delete key and
 * double-click. Adding and editing go through one reused dialog, and only an OK result is kept.
 * When the project reports a program type, sample system or processor change, the view loads the
 * program's default sections for the current mode and rebinds the table to them. The list, the
 * table model and the renderer share one list object, and popupMenuPoint carries the row from the
 * moment a pop-up opens to the menu action. setAssociatedProject must run before any edit or
 * delete, because both use the stored project.
 */
package monitor.project.ui.linkerinfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.changelisteners.ProcessorChangeListener;
import monitor.project.changelisteners.ProgramTypeChangeListener;
import monitor.project.changelisteners.SampleSystemChangeListener;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithOptions;
import monitor.ui.EventListenerList;
import monitor.ui.MenuBuilder;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

/**
 * 'Linker Sections' tab content implementation.
 */
public class LinkerSectionsView extends JPanel
        implements SampleSystemChangeListener, TableModelListener, ProcessorChangeListener, ProgramTypeChangeListener {

    /**
     * Mode passed to setDefaultLinkerSections. While it is null the change handlers pick
     * "Exceptions" or "Basic" and store it, so every later change reuses that choice.
     */
    private String linkerSectionMode;


    // *** UI elements ***

    /**
     * A content panel that is put to a scroll pane.
     */
    protected JPanel pnlContent;


    // *** 'Linker Sections' table items ***

    protected Table tblLinkerSections;
    /**
     * Model over the same list as linkerSections once updateView has run. The view listens to it
     * so that every model change refits the columns.
     */
    protected LinkerSectionTableModel tblModel;
    /**
     * Null until the first updateView. After that it is the program's own list object, so adding
     * or removing here changes the program's data directly.
     */
    protected List<LinkerSection> linkerSections;


    // *** Table popup menu items ***

    protected JMenuItem menuItemHeaderAdd;
    /**
     * Body Add inserts below the row under the pointer, while header Add always appends.
     */
    protected JMenuItem menuItemBodyAdd;
    /**
     * Edit and Remove are enabled or disabled each time the body pop-up opens, depending on the
     * row under the pointer.
     */
    protected JMenuItem menuItemEdit;
    protected JMenuItem menuItemRemove;


    // *** Linker section editing dialog ***

    protected LinkerSectionDialog editDlg;


    // *** Connection to root project data model ***

    /**
     * The associated root project data model object used to retreive processor type info.
     */
    private Project associatedProject;


    // *** Miscellaneous fields ***

    /**
     * Currently selected point on pop-up menu.
     * This fiekd holds the point where a mouse cursor was clicked right before pop-up menu was shown.
     * It is used to determine item on a table (row, column) when pop-up menu with some operation is shown.
     */
    protected Point popupMenuPoint;


    /**
     * Default constructor.
     */
    public LinkerSectionsView() {
        // initComponents creates scrollPane and initLayout creates pnlContent and the table, so
        // both must run before the viewport is set and the table is configured.
        initComponents();
        initLayout();
        scrollPane.setViewportView(pnlContent);
        scrollPane.getViewport().setBackground(this.getBackground());

        // The model is registered as listened to before it is set on the table, so the column
        // refit in tableChanged covers every later change.
        tblModel = new LinkerSectionTableModel();
        tblModel.addTableModelListener(this);
        tblLinkerSections.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblLinkerSections.setFont(this.getFont());
        tblLinkerSections.getTableHeader().setReorderingAllowed(false);
        tblLinkerSections.setModel(tblModel);
        // Columns 0 to 2 are configured by index, so the model must expose at least three columns.
        tblLinkerSections.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
        tblLinkerSections.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
        tblLinkerSections.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer());
        tblLinkerSections.sizeColumnToFit(0);
        tblLinkerSections.sizeColumnToFit(1);
        tblLinkerSections.sizeColumnToFit(2);
        tblLinkerSections.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // With no selection getSelectedRow gives -1, which deleteLinkerSectionOnRow
                // ignores by its range check. Required sections stay as well.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteLinkerSectionOnRow(tblLinkerSections.getSelectedRow());
                }
            }
        });
        tblLinkerSections.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click edits the selected section in place (newRegion false) instead of
                // inserting one.
                if (e.getClickCount() == 2) {
                    editLinkerMemoryRegion(tblLinkerSections.getSelectedRow(), false);
                }
            }
        });
        // The items must exist before the pop-up menus are built, because both builders add these
        // fields.
        createMenuItems();
        JPopupMenu tableHeaderPopupMenu = createTableHeaderPopupMenu();
        tblLinkerSections.getTableHeader().setComponentPopupMenu(tableHeaderPopupMenu);
        JPopupMenu tableBodyPopupMenu = createTableBodyPopupMenu();
        tblLinkerSections.setComponentPopupMenu(tableBodyPopupMenu);
        // The panel shares the body pop-up, so a right-click on the empty space below the table
        // also offers Add. It appends through the fallback point set when the menu opens.
        pnlContent.setComponentPopupMenu(tableBodyPopupMenu);

        // Edit is left out here because its state is decided each time the body pop-up opens.
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);

        // The dialog is created once and reused by startEdit for every add and edit.
        editDlg = new LinkerSectionDialog((JFrame) this.getParent(), true, " linker section");
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Refits all three columns after any insert, delete or update, so the widths follow edited
        // content.
        tblLinkerSections.sizeColumnToFit(0, false);
        tblLinkerSections.sizeColumnToFit(1, false);
        tblLinkerSections.sizeColumnToFit(2, false);
    }

    protected void createMenuItems() {
        menuItemHeaderAdd = new JMenuItem("Add");
        menuItemHeaderAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Index size() appends after the last section.
                editLinkerMemoryRegion(linkerSections.size(), true);
            }
        });

        menuItemBodyAdd = new JMenuItem("Add");
        menuItemBodyAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Inserts below the row saved when the pop-up opened. Over empty space that point
                // was moved to the last row, so the new section is appended, and an empty table
                // gives index 0.
                int row = tblLinkerSections.rowAtPoint(popupMenuPoint) + 1;
                editLinkerMemoryRegion(row, true);
            }
        });

        menuItemEdit = new JMenuItem("Edit");
        menuItemEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the row saved at pop-up time, not the current selection. Edit is enabled
                // only when that row was 0 or more.
                int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
                editLinkerMemoryRegion(row, false);
            }
        });

        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // deleteLinkerSectionOnRow refuses required sections again even when this item was
                // enabled.
                int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
                deleteLinkerSectionOnRow(row);
            }
        });
    }

    /**
     * The header pop-up has no listener, so showing it leaves popupMenuPoint unchanged.
     */
    protected JPopupMenu createTableHeaderPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

        menuBuilder.addMenuItem(menuItemHeaderAdd);
        return popupMenu;
    }

    protected JPopupMenu createTableBodyPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

        menuBuilder.addMenuItem(menuItemBodyAdd);
        menuBuilder.addMenuItem(menuItemEdit);
        menuBuilder.addMenuItem(menuItemRemove);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The pointer is read in screen coordinates and converted to table coordinates so
                // that rowAtPoint works. The point is kept for the menu action chosen later.
                popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(popupMenuPoint, tblLinkerSections);

                int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
                if (row >= 0) {
                    // The two calls select the row under the pointer, so the user sees which
                    // section the menu item will act on.
                    tblLinkerSections.changeSelection(row, 0, false, false);
                    tblLinkerSections.changeSelection(row, tblModel.getColumnCount(), true, true);
                    LinkerSection linkerSection = linkerSections.get(row);
                    menuItemEdit.setEnabled(true);
                    // Required sections can be edited but not removed.
                    menuItemRemove.setEnabled(!linkerSection.isRequiredSection());
                } else {
                    menuItemEdit.setEnabled(false);
                    menuItemRemove.setEnabled(false);
                    int row_count = tblLinkerSections.getRowCount();
                    int row_height = tblLinkerSections.getRowHeight();
                    // With no row under the pointer, aim at the middle of the last row so that
                    // body 'Add' (rowAtPoint + 1) appends. For example, with 3 rows of height 16
                    // (the height includes the margin), y = 2 * 16 + 8 = 40, which is row 2, so the
                    // insert goes at 3. With an empty table y is negative, rowAtPoint gives -1,
                    // and the insert goes at 0.
                    int n = row_count - 1;
                    int x = tblLinkerSections.getWidth() / 2;
                    int y = n * row_height + row_height / 2;
                    popupMenuPoint = new Point(x, y);
                }
            }
        });
        return popupMenu;
    }

    /**
     * Sets the associated root project data model object.
     *
     * @param associatedProject the root ptoject data model object to set.
     */
    public void setAssociatedProject(final Project associatedProject) {
        // Registers for all three project events. Edits, deletes and startEdit use this project,
        // so this call must happen before the user can change the table.
        this.associatedProject = associatedProject;

        this.associatedProject.addProgramTypeChangeListener(this);
        this.associatedProject.addSampleSystemChangeListener(this);
        this.associatedProject.addProcessorChangeListener(this);
    }

    /**
     * Sets necessary linker sections set mode.
     *
     * @param linkerSectionMode the mode to set.
     */
    public void setLinkerSectionsMode(final String linkerSectionMode) {
        // Takes effect only on the next change event, and because it is set, the handlers skip
        // their own default choice.
        this.linkerSectionMode = linkerSectionMode;
    }

    /**
     * Called on program type change in the data model class.
     * This sets default linker sections for the selected program.
     */
    @Override
    public void onProgramTypeChange(final Project proj) {
        Program program = proj.getProgram();
        if (program != null && program instanceof ProgramWithOptions) {
            if (linkerSections != null) {
                // Deletes from the end so that the remaining indices stay valid.
                // deleteLinkerSectionOnRow skips required sections, and each removal marks the
                // program modified and notifies listeners.
                for (int i = linkerSections.size() - 1; i >= 0; i--) {
                    deleteLinkerSectionOnRow(i);
                }
            }
            ProgramWithOptions programWithOptions = (ProgramWithOptions) program;
            if (linkerSectionMode == null) {
                linkerSectionMode = "Exceptions";
            }
            // The program builds its sections for the mode, and updateView then rebinds to
            // program.linkerSections in case that field now holds a new list.
            programWithOptions.setDefaultLinkerSections(proj, linkerSectionMode);
            updateView(programWithOptions);
            // sortRegion runs on indices 0 to size minus 2, so with 4 sections it runs on 0, 1 and
            // 2. An insert event is then fired per row so the table and column widths refresh.
            for (int i = 0; i < linkerSections.size() - 1; i++) {
                tblModel.sortRegion(i);
            }
            for (int i = 0; i < linkerSections.size(); i++) {
                tblModel.fireTableRowsInserted(i, i);
            }
        }
    }

    /**
     * Called on sample system changes in data model class.
     * This sets default linker sections for the selected sample system.
     */
    @Override
    public void onSampleSystemChange(final Project proj) {
        Program program = proj.getProgram();
        if (program != null && program instanceof ProgramWithOptions) {
            boolean isBasic = false;
            if (linkerSections != null && !linkerSections.isEmpty()) {
                // A first section named ".text" marks the current set as basic. For example, with
                // no mode set, a list starting with ".text" gives "Basic" and any other list gives
                // "Exceptions".
                if (linkerSections.get(0).getName().equals(".text")) {
                    isBasic = true;
                }
                for (int i = linkerSections.size() - 1; i >= 0; i--) {
                    deleteLinkerSectionOnRow(i);
                }
            }
            ProgramWithOptions programWithOptions = (ProgramWithOptions) program;
            if (linkerSectionMode == null) {
                if (isBasic) {
                    linkerSectionMode = "Basic";
                } else {
                    linkerSectionMode = "Exceptions";
                }
            }
            programWithOptions.setDefaultLinkerSections(proj, linkerSectionMode);
            updateView(programWithOptions);
            for (int i = 0; i < linkerSections.size() - 1; i++) {
                tblModel.sortRegion(i);
            }
            for (int i = 0; i < linkerSections.size(); i++) {
                tblModel.fireTableRowsInserted(i, i);
            }
        }
    }

    /**
     * Reaction on entire processor slection.
     */
    @Override
    public void onProcessorChange(final Project proj) {
        // A processor change is handled as a sample system change, but only when a CPU is set,
        // which startEdit also needs for its memory connections.
        if (proj.getCPU() != null) {
            onSampleSystemChange(proj);
        }
    }

    /**
     * Updates linker sections table view for specified linker sections implementation.
     *
     * @param program the program to use as a linker sections implementor
     */
    public void updateView(final ProgramWithOptions program) {
        // The program's list object itself is taken, not a copy, so later adds and removes here
        // write straight into the program.
        linkerSections = program.linkerSections;
        tblModel.setLinkerSectionsList(linkerSections);
        tblLinkerSections.invalidate();
        tblLinkerSections.repaint();
    }

    /**
     * Always returns false, because the dialog result is applied later on the event thread. For a
     * new region a blank LinkerSection is inserted at row first, so the table shows the row being
     * added, and it is removed again on cancel.
     */
    protected boolean editLinkerMemoryRegion(final int row, final boolean newRegion) {
        if (newRegion) {
            linkerSections.add(row, new LinkerSection());
            tblModel.fireTableRowsInserted(row, row);
            editDlg.setTile("Add");
        } else {
            editDlg.setTile("Edit");
        }

        // Runs after the current event has finished, so the dialog opens only once the click or
        // menu action that triggered it is done.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tblLinkerSections.requestFocusInWindow();
                tblLinkerSections.editCellAt(row, 0);
                tblLinkerSections.invalidate();
                tblLinkerSections.repaint();
                // On OK the edited row is re-sorted, all regions are revalidated, the program is
                // marked modified and listeners are notified.
                if (startEdit(linkerSections.get(row))) {
                    tblModel.sortRegion(row);
                    tblModel.validateRegions();
                    tblModel.fireTableCellUpdated(row, row);
                    tblLinkerSections.repaint();
                    associatedProject.getProgram().setModifiedFlag();
                    onLinkerSectionChange();
                } else {
                    // On cancel a new placeholder is removed. For an existing section the view
                    // does nothing more.
                    if (newRegion) {
                        deleteLinkerSectionOnRow(row);
                    }
                }
            }
        });
        return false;
    }

    /**
     * Fills the dialog with the section and the CPU's text-section memory connections, places it
     * at the pointer and shows it. It returns true only for OK, and any other action gives false.
     */
    public boolean startEdit(LinkerSection memoryRegion) {

        // Open edit dialog
        editDlg.initializeDialog(memoryRegion, associatedProject.getCPU().getTextSectionMemoryConnections());
        editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
        editDlg.setVisible(true);

        // Save changes
        switch (editDlg.getAction()) {
            case OK:
                return true;
            case CANCEL:
                return false;
        }

        return false;
    }

    protected void deleteLinkerSectionOnRow(final int row) {
        // Out-of-range rows, including -1 from rowAtPoint or an empty selection, are ignored, and
        // required sections are never removed. A removal updates the table, revalidates the
        // regions, marks the program modified and notifies listeners, in that order.
        if (row >= 0 && row < linkerSections.size()) {
            LinkerSection linkerSection = linkerSections.get(row);
            if (!linkerSection.isRequiredSection()) {
                linkerSections.remove(row);
                tblModel.fireTableRowsDeleted(row, row);
                tblModel.validateRegions();
                associatedProject.getProgram().setModifiedFlag();
                onLinkerSectionChange();
            }
        }
    }

    protected void initLayout() {
        pnlContent = new JPanel();
        pnlContent.setOpaque(false);

        // Reads linkerSections by view row, so the table rows must stay in list order. An invalid
        // name turns column 0 red and an invalid address range turns column 2 red; otherwise the
        // text is white on selected rows and black elsewhere.
        tblLinkerSections = new Table() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component c = super.prepareRenderer(renderer, row, col);
                LinkerSection linkerSection = linkerSections.get(row);

                if (col == 0 && !linkerSection.hasValidName()) {
                    c.setForeground(Color.RED);
                } else if (col == 2 && !linkerSection.hasValidAddressRange()) {
                    c.setForeground(Color.RED);
                } else {
                    if (isRowSelected(row)) {
                        c.setForeground(Color.WHITE);
                    } else {
                        c.setForeground(Color.BLACK);
                    }
                }

                return c;
            }
        };

        // The table is not in a scroll pane of its own (pnlContent is the viewport view), so its
        // header is laid out here explicitly above it. Both stretch horizontally and keep their
        // preferred heights.
        GroupLayout layout = new GroupLayout(pnlContent);
        pnlContent.setLayout(layout);
        layout
                .setHorizontalGroup(layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .add(layout
                                .createParallelGroup()
                                .add(tblLinkerSections.getTableHeader(), 0,
                                        GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).add(tblLinkerSections,
                                        0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        ).addContainerGap());
        layout
                .setVerticalGroup(layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .add(tblLinkerSections.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .add(tblLinkerSections, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
        );
    }

    /**
     * Listeners are notified after each successful edit and each removal.
     */
    public void addLinkerSectionChangeListener(LinkerSectionChangeListener listener) {
        linkerSectionChangeListenerList.addListener(listener);
    }

    protected void onLinkerSectionChange() {
        try {
            // Calls the listener interface's no-argument method by reflection. A missing method is
            // rethrown unchecked.
            linkerSectionChangeListenerList.invoke(LinkerSectionChangeListener.class.getMethod("onLinkerSectionChange"));
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Field initializers run before the constructor body, so this list exists before any listener
     * can be added.
     */
    private EventListenerList<LinkerSectionChangeListener> linkerSectionChangeListenerList = new EventListenerList<>();


    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Sets the white background and the 12-point monospaced font that the constructor copies
        // to the table. The scroll pane fills the panel with a preferred size of 473 by 66.
        scrollPane = new javax.swing.JScrollPane();

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N

        scrollPane.setBackground(new java.awt.Color(255, 255, 255));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 66, Short.MAX_VALUE)
        );
    }// </editor-fold>
    // Variables declaration - do not modify
    //GEN-END:initComponents
    javax.swing.JScrollPane scrollPane;

    // End of variables declaration//GEN-END:variables
}
