/*
 * Displays target memory as a scrollable grid and lets the user browse, select and edit it during
 * a debugging session. The panel holds the display settings (element size, words per line, number
 * format, display order, equivalent characters) and pushes them into a ContentView before each
 * render. A content iterator and a diff iterator supply the values and changes for the visible
 * address window. Reads from the target run on a background MemMapThread: callers post a range
 * with startMapping and can block on the thread's monitor until it notifies them. Session and
 * debugger callbacks switch actions, listeners and editing on and off, while the scroll, mouse and
 * key handlers move the top address and the selection before each redraw.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The user interface component used to visualize and interactively browse memory.
 */
public class MemoryView extends JPanel implements AdjustmentListener, DebugEventListener, SessionListener, MemoryListener,
                                                  MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
                                                  EditingNotification, MemoryDisplay {

    boolean test;

    /**
     * The rendering surface. After it applies the settings pushed by
     * setContentViewRenderParameters, its top address, words per line and element size are the
     * values the query and scroll code read back.
     */
    protected ContentView contentView;

    /**
     * First address of the top line, kept at a multiple of the line span (words per line times
     * word size). It is pushed to the content view and copied back whenever the content view moves
     * it.
     */
    protected BigInteger topAddress;

    /**
     * Bytes per displayed element. It stays 0 until updateViewAsMenu picks a size at session
     * start, which is why setContentViewRenderParameters passes 1 while it is 0.
     */
    protected int memElemSize;

    /**
     * Words shown on each line. The value -1 means Auto and lets the content view choose the
     * count, so code that needs the real count reads contentView.getNumWordsPerLine() instead of
     * this field.
     */
    protected int numWordsPerLine;

    protected NumberFormat numberFormat;

    protected boolean showEquivChars;

    /**
     * Horizontal pixel offset of the grid. It always holds the negated value of the horizontal
     * scroll bar.
     */
    protected int horzOffset;

    /**
     * true for left-to-right display, which is index 0 of the display order menu.
     */
    protected boolean leftToRight;

    /**
     * Iterator over memory values for the visible window. It is null outside a session, and every
     * query and render path checks it together with diffIter before use.
     */
    protected Memory.ContentIterator contentIter;

    /**
     * Companion iterator that reports changed values over the same window as contentIter; it is
     * created and reset alongside it.
     */
    protected Memory.DiffIterator diffIter;

    /**
     * Unlike a normal scroll bar, its value is a signed line distance. It rests at 0 within
     * -4096..4096, and adjustmentValueChanged turns each movement into a line scroll before
     * snapping it back.
     */
    protected JScrollBar vertScrollBar;

    /**
     * Its value is in pixels, and its negation becomes horzOffset.
     */
    protected JScrollBar horzScrollBar;

    protected JMenu menuViewAs;

    /**
     * One item per element size of the architecture, in the order returned by
     * getMemoryElementSizes. The array is rebuilt by updateViewAsMenu at each session start.
     */
    protected JRadioButtonMenuItem[] menuItemsViewAs;

    protected JMenu menuNumWordsPerLine;

    /**
     * Eight items: the counts 1 through 64 at indices 0..6, and Auto at index 7.
     */
    protected JRadioButtonMenuItem[] menuItemsNumWordsPerLine;

    protected JMenu menuNumberFormat;

    protected NumberFormatPopupMenu numberFormatPopupMenu;

    protected JMenu menuDisplayOrder;

    protected JRadioButtonMenuItem[] menuItemsDisplayOrder;

    protected JCheckBoxMenuItem menuItemShowEquivChars;

    protected JMenuItem menuItemCharMode;

    /**
     * Set while character mode is on. The three charModeCache fields below hold the settings that
     * are restored when the mode is turned off again.
     */
    protected boolean inCharMode;

    protected int charModeCache_memElemSize;

    protected boolean charModeCache_leftToRight;

    protected boolean charModeCache_showEquivChars;

    protected GotoAddressPanel gotoAddressPnl;

    protected MemoryFillPanel memFillPnl;

    protected LoadFilePanel loadFilePnl;

    /**
     * Gates double-click editing. It is cleared while debug actions run and after the session
     * ends, and set again once memory has been re-read.
     */
    protected boolean allowEdits;

    /**
     * History of displayed addresses, walked with Alt+Left and Alt+Right.
     */
    protected NodeLinkedList<BigInteger> visitedAddresses;

    /**
     * Current position in visitedAddresses; it is null while the history is empty.
     */
    protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;

    /**
     * Pixel width of a space and pixel height of a line in the panel's monospaced font. They keep
     * horizontal steps on character boundaries and convert the grid height into lines.
     */
    protected final int charWidth, charHeight;

    /**
     * The exact address the user asked to see; topAddress is this address rounded down to a line
     * boundary.
     */
    protected BigInteger userTopAddress; // for scrolling

    /**
     * Vertical scroll bar value seen at the previous event of an ongoing drag, so that each event
     * scrolls only by the change since then.
     */
    protected int lastVertScrollValue; // for scrolling

    /**
     * Started once in the constructor and kept for the view's lifetime. Its own monitor is also
     * the signal that callers wait on for a mapping to finish.
     */
    protected MemMapThread memMapThread; // for mapping memory ranges asynchronously

    /**
     * These four objects are identity tokens: they are registered with the UI manager as event
     * ids, and the handlers compare them by reference.
     */
    public final Object EVENT_GOTO_ADDRESS;

    public final Object EVENT_READ_ADDR_RANGE;

    public final Object EVENT_FILL;

    public final Object EVENT_LOAD_FILE;

    /**
     * Cell info from the last press, release, drag or double-click. After a write, the editing
     * callbacks use it to re-read a non-memory device.
     */
    ContentView.MemoryAddrInfo clickedMemAddrInfo;

    /**
     * Shared with MemMapThread. When set, the next mapping enables reading of non-memory devices
     * and uses fine-grain mapping, and the thread clears the flag once that read is done.
     */
    boolean requestToTemporarilyReadNonMemAddrs;

    /**
     * Address where the left button was pressed, or null when nothing is selected.
     */
    public BigInteger highlightedStartAddr;

    /**
     * Address where the drag or release ended. It may be below highlightedStartAddr, so code that
     * uses the pair orders the two ends first.
     */
    public BigInteger highlightedEndAddr;

    /**
     * Creates a new MemoryView object.
     */
    public MemoryView() {

        // The monospaced font must be set first, because charWidth and charHeight are taken from
        // this font's metrics further down.
        initComponents();

        allowEdits = false;

        // Creates the scroll bars, content view and panels; every later step refers to them.
        initLayout();

        // The goto panel stays visible but disabled until a session starts, while the fill and
        // load panels are also hidden.
        gotoAddressPnl.setEnabled(false);

        memFillPnl.setEnabled(false);
        memFillPnl.setVisible(false);

        loadFilePnl.setEnabled(false);
        loadFilePnl.setVisible(false);

        // add listeners
        contentView.addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                contentViewResized(e);
            }
        });
        // This object is the single handler for the mouse, key, wheel and adjustment events of all
        // three child components, and each handler tells the sources apart with getSource().
        this.addMouseListener(this);
        contentView.addMouseListener(this);
        contentView.addMouseMotionListener(this);
        horzScrollBar.addMouseListener(this);
        vertScrollBar.addMouseListener(this);
        contentView.addKeyListener(this);
        horzScrollBar.addKeyListener(this);
        vertScrollBar.addKeyListener(this);
        contentView.addMouseWheelListener(this);
        vertScrollBar.addMouseWheelListener(this);
        horzScrollBar.addAdjustmentListener(this);
        vertScrollBar.addAdjustmentListener(this);

        // initialize coordinate-oriented members
        FontMetrics fm = getFontMetrics(getFont());
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        // Horizontal arrow steps move the grid by exactly one character width.
        horzScrollBar.setUnitIncrement(charWidth);
        // Value 0 is the resting position. The wide symmetric range lets a drag or the wheel
        // produce a signed line delta in either direction, and adjustmentValueChanged returns the
        // bar to 0 after each movement.
        vertScrollBar.setValues(0, 1, -4096, 4096);

        // initialize events
        EVENT_READ_ADDR_RANGE = new Object();
        EVENT_GOTO_ADDRESS = new Object();
        EVENT_FILL = new Object();
        EVENT_LOAD_FILE = new Object();
        registerAndInitEvents();

        // create popup menu
        JPopupMenu popupMenu = createPopupMenu();
        contentView.setComponentPopupMenu(popupMenu);

        // initialize variables
        numWordsPerLine = 4;
        // Index 2 holds 1 << 2 = 4 words, matching numWordsPerLine.
        menuItemsNumWordsPerLine[2].setSelected(true);
        numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
        numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
        leftToRight = true;
        menuItemsDisplayOrder[0].setSelected(true);
        showEquivChars = false;
        menuItemShowEquivChars.setSelected(false);
        contentIter = null;
        diffIter = null;
        horzOffset = 0;

        topAddress = BigInteger.ZERO;

        // The session callbacks are what enable the view once a debugger connects.
        Globals.gDebuggingSessionManager.addSessionListener(this);

        // A daemon thread, so it does not keep the JVM alive. It blocks until the first
        // startMapping call.
        memMapThread = new MemMapThread();
        memMapThread.setDaemon(true);
        memMapThread.start();

        // disable popup menu options
        menuViewAs.setEnabled(false);
        menuNumWordsPerLine.setEnabled(false);
        menuNumberFormat.setEnabled(false);
        menuDisplayOrder.setEnabled(false);
        menuItemCharMode.setEnabled(false);
        menuItemShowEquivChars.setEnabled(false);

        // Pushes the defaults to the content view. memElemSize is still 0 at this point, so the
        // content view receives element size 1.
        setContentViewRenderParameters();

        visitedAddresses = new NodeLinkedList<BigInteger>();
        currentVisitedAddressNode = null;

        highlightedEndAddr = null;
        highlightedStartAddr = null;

    }

    /**
     * Shows the address, moves focus to the grid and records the address in the history like a
     * browser. Entries after the current one are dropped before the new address is appended, so
     * going back and then jumping elsewhere discards the forward entries.
     */
    @Override
    public void displayAddress(BigInteger address) {
        showAddressAtTop(address);
        contentView.requestFocusInWindow();
        // Unlinks the forward part of the history, from the node after the current one through the
        // tail.
        if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null)
            visitedAddresses.unlink(currentVisitedAddressNode.getNext(), visitedAddresses.getTail());
        currentVisitedAddressNode = visitedAddresses.addToTail(address);
        updateDisplay();
    }

    public ContentView getContentView() {
        return contentView;
    }

    /**
     * Rounds the address down to the start of its line, makes the requested address visible and
     * queries the new window, waiting for the read. For example, 4 words of 4 bytes give a span of
     * 16, so 0x1037 leaves a remainder of 7 and the top becomes 0x1030.
     */
    public void showAddressAtTop(BigInteger address) {
        // Reads the count from the content view because the field may hold -1 for Auto.
        int currentNumWordsPerLine = contentView.getNumWordsPerLine();
        BigInteger addressMultiple = BigInteger.valueOf(currentNumWordsPerLine
                * Globals.gProject.getArch().getMemoryWordSize());
        userTopAddress = address;
        topAddress = userTopAddress.subtract(userTopAddress.remainder(addressMultiple));
        setContentViewRenderParameters();
        // Passes the unrounded address. ensureAddressIsVisible then copies back whatever top
        // address and offset the content view settles on.
        ensureAddressIsVisible(userTopAddress);
        queryVisibleMemoryRegion(false);
    }

    /**
     * Re-reads the visible window and waits for the result, with editing switched off and any open
     * edit closed in the meantime.
     */
    public void updateMemoryDisplay() {
        allowEdits = false;
        stopEditing();
        queryVisibleMemoryRegion(false);
        allowEdits = true;
    }

    public void ensureAddressIsVisible(BigInteger address) {
        // Lets the content view scroll to the address, then copies its top address and horizontal
        // offset into the fields and the scroll bar. Without this copy, the next
        // setContentViewRenderParameters would push the old position back.
        contentView.ensureAddressIsVisible(address);
        topAddress = contentView.getTopAddress();
        horzOffset = contentView.getHorzOffset();
        horzScrollBar.setValue(-horzOffset);
    }

    //
    // EditingNotification
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: editingComplete()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when the content view editing is complete.
     *
     * @param editedAddress The address whose memory value was edited.
     *
     * @param editedValue The actual edited value as a string.
     *
     * @param isValue true if the value being edited was for the main memory value, false if it was for the equivalent character string.
     *
     * @return true to allow the editing to commit or false to cancel it. An error message should be provided to the user if this method returns false.
     */
    @Override
    public boolean editingComplete(BigInteger editedAddress, String editedValue, boolean isValue) {

        // Value edits are parsed as numbers in the current format, while character edits take one
        // character per byte of the element.
        if (isValue) {
            return valueEditingComplete(editedAddress, editedValue);
        } else {
            return charEditingComplete(editedAddress, editedValue);
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: valueEditingComplete()
     *
     **************************************************************************************************************************************************/
    protected boolean valueEditingComplete(BigInteger editedAddress, String editedValue) {

        // verify value
        BigInteger value;
        // Parses the text using the current number format and element size. A parse failure shows
        // an error and returns false, which cancels the edit.
        try {
            value = Util.convertFromString(editedValue, memElemSize, numberFormat);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Invalid memory value.",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Signed formats accept -2^(8n-1) through 2^(8n-1)-1 for an n-byte element; for n = 1 that
        // is -128 to 127.
        if (numberFormat.isSigned()) {

            // check for too large a negative number
            BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * 8 - 1).negate();
            if (value.compareTo(bound) < 0) {
                // The bound is formatted in the same number format the user typed in, so the
                // message can be compared directly with the input.
                String boundStr = Util.convertToString(bound, memElemSize, numberFormat, (numberFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue
                                                            + "' exceeds the lowest possible value (" + boundStr + ").",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // check for too large a positive number
            bound = bound.negate().subtract(BigInteger.ONE);
            if (value.compareTo(bound) > 0) {
                String boundStr;
                boundStr = Util.convertToString(bound, memElemSize, numberFormat, (numberFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue
                                                            + "' exceeds the highest possible value (" + boundStr + ").",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

        } else {

            // check for too large a positive number
            BigInteger bound = BigInteger.ONE.shiftLeft(memElemSize * 8).subtract(BigInteger.ONE);
            if (value.compareTo(bound) > 0) {
                String boundStr = Util.convertToString(bound, memElemSize, numberFormat, (numberFormat.getRadix() != 10), true);
                JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + editedValue
                                                            + "' exceeds the highest possible value (" + boundStr + ").",
                        Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // set the new value
        try {
            // Writes the value through the debugger's memory object. Any failure is logged and the
            // edit is rejected by returning false.
            Globals.gDebuggingSessionManager.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
        } catch (Exception e) {
            Logger.error("ERROR: Could not set memory value @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(
                    editedAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + e + ")");
            return false;
        }

        // update the memory value if a non-memory device
        if (clickedMemAddrInfo.isValid && clickedMemAddrInfo.isNonMemoryDevice) {

            try {
                // Blocks until MemMapThread has read the word back.
                readSingleAddressAndUpdateView(clickedMemAddrInfo.addr);
            } catch (MemoryAddressException ex) {
                java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return true;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: charEditingComplete()
     *
     **************************************************************************************************************************************************/
    protected boolean charEditingComplete(BigInteger editedAddress, String editedValue) {

        // verify value
        if (editedValue.length() != memElemSize) {
            // Rejected when the text length differs from the element size, since each character
            // supplies one byte; a 4-byte element needs exactly 4 characters.
            JOptionPane.showMessageDialog(this, "The string '" + editedValue + "' must have exactly " + memElemSize
                                                        + " character" + (memElemSize == 1 ? "" : "s") + ".",
                    Globals.gUIManager.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // ContentView packs the characters into a single value of the element's width.
        BigInteger value = ContentView.convertFromCharacters(editedValue);

        // set the new value
        try {
            // Written the same way as a numeric edit, followed by the same read-back for
            // non-memory devices.
            Globals.gDebuggingSessionManager.getDebugger().getMemory().setValue(editedAddress, value, memElemSize);
        } catch (Exception e) {
            Logger.error("ERROR: Could not set memory value @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(
                    editedAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + e + ")");
            return false;
        }

        // update the memory value if a non-memory device
        if (clickedMemAddrInfo.isValid && clickedMemAddrInfo.isNonMemoryDevice) {
            try {
                readSingleAddressAndUpdateView(clickedMemAddrInfo.addr);
            } catch (MemoryAddressException ex) {
                java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return true;

    }

    /**
     * Cancelling is always accepted. Values are written only in editingComplete, so there is
     * nothing to undo.
     */
    @Override
    public boolean editingCancelled(BigInteger editedAddress, boolean isValue) {
        return true;
    }

    //
    // SessionListener
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: onSessionPreStart()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when a session to a target is in the process of starting.
     */
    @Override
    public void onSessionPreStart() {
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: onSessionStart()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when a session to a target has just started.
     */
    @Override
    public void onSessionStart() {

        // Enables the goto, fill and load panels together with their actions; the same action
        // objects back the popup menu items.
        gotoAddressPnl.setEnabled(true);
        Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(true);

        memFillPnl.setEnabled(true);
        Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(true);

        loadFilePnl.setEnabled(true);
        Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(true);

        // Listens for debug actions and memory changes only for the length of the session;
        // onSessionEnd removes both listeners.
        Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);

        Globals.gDebuggingSessionManager.getDebugger().getMemory().addMemoryListener(this);

        // Must run before the iterators are created. It rebuilds the View as menu and, when
        // memElemSize matches none of the sizes (as with the initial 0), sets it to the last size
        // in the list.
        updatePopupMenu();

        userTopAddress = BigInteger.ZERO;
        topAddress = BigInteger.ZERO;
        // The content view needs the new element size and top address before
        // createContentIterators reads them back from it.
        setContentViewRenderParameters();
        createContentIterators();
        showAddressAtTop(userTopAddress);

        // Editing is enabled last, after the first window has been read.
        allowEdits = true;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: onSessionPreEnd()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when a debugging session is in the process of ending.
     */
    @Override
    public void onSessionPreEnd() {
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: onSessionEnd()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when a debugging session has just ended.
     */
    @Override
    public void onSessionEnd() {

        // Disables fill and load, but the goto panel and its action stay enabled, and the
        // iterators are kept, until onSessionClear.
        memFillPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(false);

        loadFilePnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(false);

        // Removes the two listeners added in onSessionStart.
        Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);

        Globals.gDebuggingSessionManager.getDebugger().getMemory().removeMemoryListener(this);

        // Closes any open edit so that no edit can commit after the session has ended.
        allowEdits = false;
        stopEditing();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: onSessionClear()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when a session has just ended and the session resources are being cleaned up.
     */
    @Override
    public void onSessionClear() {

        // Resets the history and the selection, then nulls both iterators. From then on,
        // updateDisplay skips the iterator resets and the content view receives null iterators.
        visitedAddresses.clear();
        currentVisitedAddressNode = null;

        highlightedStartAddr = null;
        highlightedEndAddr = null;

        gotoAddressPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(false);
        // The read-range action is disabled here as well, because the selection it depends on has
        // just been cleared.
        Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
        contentIter = null;
        diffIter = null;
        updateDisplay();

        // The menus return to the disabled state they had in the constructor.
        menuViewAs.setEnabled(false);
        menuNumWordsPerLine.setEnabled(false);
        menuNumberFormat.setEnabled(false);
        menuDisplayOrder.setEnabled(false);
        menuItemCharMode.setEnabled(false);
        menuItemShowEquivChars.setEnabled(false);

    }

    //
    // DebugEventListener
    //

    @Override
    public void onDebugActionStart(Debugger debugger) {

        // While the target runs, editing is blocked and any open edit is closed.
        allowEdits = false;
        stopEditing();

    }

    /**
     * Re-reads the visible window and waits for it before editing is allowed again, so that new
     * edits start from the current values.
     */
    @Override
    public void onDebugActionEnd(Debugger debugger) {
        queryVisibleMemoryRegion(false);
        allowEdits = true;
    }

    @Override
    public void onSingleStepStart(Debugger debugger) {
    }

    @Override
    public void onSingleStepEnd(Debugger debugger) {
    }

    @Override
    public void onContinueStart(Debugger debugger) {
    }

    @Override
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
    }

    @Override
    public void onStepIntoStart(Debugger debugger) {
    }

    @Override
    public void onStepIntoEnd(Debugger debugger) {
    }

    @Override
    public void onStepOverStart(Debugger debugger) {
    }

    @Override
    public void onStepOverEnd(Debugger debugger) {
    }

    @Override
    public void onStepOutStart(Debugger debugger) {
    }

    @Override
    public void onStepOutEnd(Debugger debugger) {
    }

    /**
     * After a reset the window is re-read without waiting; MemMapThread redraws when the read
     * completes.
     */
    @Override
    public void onSystemReset(Debugger debugger) {
        queryVisibleMemoryRegion(true);
    }

    //
    // MemoryListener
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: onMemoryValueChanged()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when the user has changed the value at an address (for example using the simulator UI or an instruction).
     *
     * @param startAddress The address of the memory region that changed.
     *
     * @param endAddress The upper address of the memory region that changed. This address is inclusive.
     */
    @Override
    public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress) {

        // Redraws the whole visible window from the iterators without querying the target. The
        // changed range is not used to limit the redraw.
        updateDisplay();

    }

    //
    // AdjustmentListener
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: adjustmentValueChanged()
     *
     **************************************************************************************************************************************************/
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {

        // A horizontal move sets the pixel offset to the negated scroll bar value and redraws.
        if (e.getSource() == horzScrollBar) {
            horzOffset = -e.getValue();
            updateDisplay();
        } else if (e.getSource() == vertScrollBar) {

            // The vertical bar reports a signed line distance from its rest value 0. During a drag
            // each event scrolls only by the change since the previous event, so values 2 and then
            // 5 scroll 2 lines and then 3 more.
            int newValue = e.getValue();
            scrollContentViewByLines(newValue - lastVertScrollValue);
            // Once the adjustment is over, the bar snaps back to 0. The event fired by that
            // setValue has a delta of 0 - 0, which scrollContentViewByLines ignores.
            if (!e.getValueIsAdjusting()) {
                lastVertScrollValue = 0;
                vertScrollBar.setValue(0);
            } else {
                lastVertScrollValue = newValue;
            }

        }

    }

    //
    // MouseListener
    //

    @Override
    public void mouseClicked(MouseEvent e) {

        // A left double-click on the grid starts editing the cell under the pointer, but only
        // while allowEdits is set.
        Object src = e.getSource();
        if (src == contentView) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (allowEdits) {
                    if (e.getClickCount() == 2) {
                        // Saved for the editing callbacks, which re-read the cell if it belongs to
                        // a non-memory device.
                        clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());
                        boolean isEditing = contentView.beginEdit(e.getX(), e.getY());
                        if (isEditing) {
                            // The content view's top address and offset are copied back after
                            // beginEdit, so the fields and the scroll bar match whatever position
                            // editing left the grid at.
                            topAddress = contentView.getTopAddress();
                            horzScrollBar.setValue(-contentView.getHorzOffset());
                            updateDisplay();
                            queryVisibleMemoryRegion(false);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {

        // A left press focuses the grid for key navigation and starts a new selection at the
        // pressed cell, with no end yet. A press outside any cell clears the selection.
        if (e.getButton() == MouseEvent.BUTTON1) {
            contentView.requestFocusInWindow();

            clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());

            if (clickedMemAddrInfo.isValid) {
                highlightedStartAddr = clickedMemAddrInfo.addr;
                highlightedEndAddr = null;
            } else {
                highlightedStartAddr = null;
                highlightedEndAddr = null;
            }
        }

        // A right press prepares for the popup menu. A complete selection is kept when the click
        // lands inside it; otherwise the selection becomes just the clicked address.
        if (e.getButton() == MouseEvent.BUTTON3) {

            clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());

            if (clickedMemAddrInfo.isValid) {

                if ((highlightedStartAddr != null) && (highlightedEndAddr != null)) {

                    // True only when the address lies outside the span between the two ends,
                    // whichever end is larger. With start 0x10 and end 0x20, 0x18 keeps the
                    // selection and 0x30 replaces it. With start 0x20 and end 0x10, 0x18 fails the
                    // second clause, so the selection is kept.
                    if (((clickedMemAddrInfo.addr.compareTo(highlightedStartAddr) < 0)
                            || (clickedMemAddrInfo.addr.compareTo(highlightedEndAddr) > 0))
                            && ((clickedMemAddrInfo.addr.compareTo(highlightedStartAddr) > 0)
                            || (clickedMemAddrInfo.addr.compareTo(highlightedEndAddr) < 0))) {
                        highlightedStartAddr = clickedMemAddrInfo.addr;
                        highlightedEndAddr = clickedMemAddrInfo.addr;
                    }

                } else {

                    highlightedStartAddr = clickedMemAddrInfo.addr;
                    highlightedEndAddr = clickedMemAddrInfo.addr;

                }

            }

            // Reading a range needs both ends of the selection and a target with no debug action
            // in progress.
            if ((highlightedStartAddr != null) && (highlightedEndAddr != null)
                    && (!Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())) {
                Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(true);
            } else {
                Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
            }

        }

        // Every press redraws, so the highlight follows the new selection.
        updateDisplay();

    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        // only button 1 held down
        if ((e.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK))
                == MouseEvent.BUTTON1_DOWN_MASK
                && (clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY())).isValid) {

            // Redraws only when the end moves to a different cell, not on every pixel of movement.
            if ((highlightedEndAddr == null) || (!highlightedEndAddr.equals(clickedMemAddrInfo.addr))) {
                highlightedEndAddr = clickedMemAddrInfo.addr;
                updateDisplay();
            }
        }

    }

    @Override
    public void mouseReleased(MouseEvent e) {

        // After a click without a drag the end is still unset, so the release address completes
        // the selection; for a plain click, start and end are then the same cell. A release
        // outside any cell leaves the end null.
        clickedMemAddrInfo = contentView.getClickedMemoryAddrInfo(e.getX(), e.getY());

        if ((highlightedEndAddr == null) && (clickedMemAddrInfo.isValid)) {
            highlightedEndAddr = clickedMemAddrInfo.addr;
        }

        // Same enabling rule for the read-range action as for a right press.
        if ((highlightedStartAddr != null) && (highlightedEndAddr != null)
                && (!Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())) {
            Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(true);
        } else {
            Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE).setEnabled(false);
        }

        updateDisplay();

    }

    //
    // MouseWheelListener
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: mouseWheelMoved()
     *
     **************************************************************************************************************************************************/
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        Object src = e.getSource();
        // The wheel drives the vertical scroll bar instead of scrolling directly. Setting the bar
        // to the unit count, such as 3 or -3, makes adjustmentValueChanged scroll that many lines
        // and then reset the bar to 0.
        if ((src == contentView) || (src == vertScrollBar)) {
            vertScrollBar.setValue(e.getUnitsToScroll());
        }

    }

    //
    // KeyListener
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: keyPressed()
     *
     **************************************************************************************************************************************************/
    @Override
    public void keyPressed(KeyEvent e) {

        Object src = e.getSource();
        if (src == contentView) {

            // Up and Down move by one unit increment, and Page Up and Page Down by one block
            // increment, through the same snap-back scroll bar. The block increment is the number
            // of whole lines that fit in the grid, set by updateScrollBarExtents.
            switch (e.getKeyCode()) {

                case KeyEvent.VK_UP:
                    vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
                    break;
                case KeyEvent.VK_PAGE_UP:
                    vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
                    break;
                case KeyEvent.VK_DOWN:
                    vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
                    break;

                case KeyEvent.VK_LEFT:

                    // Alt+Left steps back through the address history without changing it; plain
                    // Left scrolls one character width to the left.
                    if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {

                        if ((currentVisitedAddressNode != null)
                                && (currentVisitedAddressNode.getPrev() != null)) {

                            currentVisitedAddressNode = currentVisitedAddressNode.getPrev();

                            // Only brings the history address into view. Calling displayAddress
                            // here would append the address to the history again.
                            ensureAddressIsVisible(currentVisitedAddressNode.value);
                            queryVisibleMemoryRegion(false);
                        }

                    } else {
                        horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
                    }

                    break;

                case KeyEvent.VK_RIGHT:

                    // Alt+Right steps forward through the history when a later entry exists; plain
                    // Right scrolls one character width to the right.
                    if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {

                        if ((currentVisitedAddressNode != null)
                                && (currentVisitedAddressNode.getNext() != null)) {

                            currentVisitedAddressNode = currentVisitedAddressNode.getNext();

                            ensureAddressIsVisible(currentVisitedAddressNode.value);
                            queryVisibleMemoryRegion(false);
                        }

                    } else {
                        horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
                    }
                    break;

            }

        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: keyReleased()
     *
     **************************************************************************************************************************************************/
    @Override
    public void keyReleased(KeyEvent e) {
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: keyTyped()
     *
     **************************************************************************************************************************************************/
    @Override
    public void keyTyped(KeyEvent e) {
    }

    //
    // Events
    //

    /***************************************************************************************************************************************************
     *
     * METHOD: handleGotoAddressEvent()
     *
     **************************************************************************************************************************************************/
    public void handleGotoAddressEvent(Object eventId, ActionEvent event) {

        // Invoked by the UI manager through the method name registered in registerAndInitEvents,
        // with the event id compared by reference. If the view is hosted in a dockable window,
        // that window is shown first so the panel is visible when activated.
        if (eventId == EVENT_GOTO_ADDRESS) {
            DockableWindow dockableWnd = UIManager.getDockableWindow(this);
            if (dockableWnd != null) {
                dockableWnd.display();
            }
            showGotoAddress();
        }

    }

    public void handleReadAddrRangeEvent(Object eventId, ActionEvent event) {

        // Reads the selected range and blocks until the read is done. An address error is logged
        // through java.util.logging, not shown in a dialog.
        if (eventId == EVENT_READ_ADDR_RANGE) {
            try {
                readHighlightedAddressRangeAndUpdateView();
            } catch (MemoryAddressException ex) {
                java.util.logging.Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: showGotoAddress()
     *
     **************************************************************************************************************************************************/
    /**
     * Shows the "goto" address UI.
     */
    public void showGotoAddress() {
        gotoAddressPnl.activate();
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: handleFillEvent()
     *
     **************************************************************************************************************************************************/
    /**
     * @param eventId
     *
     * @param event
     */
    public void handleFillEvent(Object eventId, ActionEvent event) {

        // Same pattern as the goto handler: the hosting window is shown, then the fill panel is
        // activated.
        if (eventId == EVENT_FILL) {
            DockableWindow dockableWnd = UIManager.getDockableWindow(this);
            if (dockableWnd != null) {
                dockableWnd.display();
            }
            showMemoryFill();
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: showMemoryFill()
     *
     **************************************************************************************************************************************************/
    /**
     * Shows the memory fill UI.
     */
    public void showMemoryFill() {
        memFillPnl.activate();
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: handleLoadFileEvent()
     *
     **************************************************************************************************************************************************/
    /**
     * @param eventId
     *
     * @param event
     */
    public void handleLoadFileEvent(Object eventId, ActionEvent event) {

        // Same pattern again, this time for the load-file panel.
        if (eventId == EVENT_LOAD_FILE) {
            DockableWindow dockableWnd = UIManager.getDockableWindow(this);
            if (dockableWnd != null) {
                dockableWnd.display();
            }
            showLoadFile();
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: showLoadFile()
     *
     **************************************************************************************************************************************************/
    public void showLoadFile() {
        loadFilePnl.activate();
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: getHighlightedAddress()
     *
     **************************************************************************************************************************************************/
    protected BigInteger getHighlightedAddress(int memElemSize) {

        // Returns the current history address aligned down to the element size, or null when there
        // is no history. The mask assumes a power-of-two size; for example, 0x1007 with size 4
        // becomes 0x1004.
        if (currentVisitedAddressNode != null) {
            BigInteger highlightedAddress = currentVisitedAddressNode.value;
            return highlightedAddress.andNot(BigInteger.valueOf(memElemSize - 1));
        }

        return null;

    }

    protected BigInteger[] getHighlightedAddresses(int memElemSize) {

        // Lists the element addresses of the selection starting from its lower end, or returns
        // null when the selection is incomplete.
        if ((highlightedStartAddr != null) && (highlightedEndAddr != null)) {

            // Counts elements including both ends: start 0x10, end 0x1C and size 4 give (12 + 4) /
            // 4 = 4 addresses, 0x10 through 0x1C.
            int numAddressesHighlighted = ((highlightedEndAddr.subtract(highlightedStartAddr).abs().intValue()) + memElemSize)
                    / memElemSize;

            BigInteger addresses[] = new BigInteger[numAddressesHighlighted + 1];

            for (int i = 0; i < numAddressesHighlighted; i++) {
                addresses[i] = highlightedStartAddr.min(highlightedEndAddr).add(BigInteger.valueOf(i * memElemSize));
            }

            return addresses;

        }

        return null;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createPopupMenu()
     *
     **************************************************************************************************************************************************/
    protected JPopupMenu createPopupMenu() {

        // Builds the grid's context menu. The event actions come from the UI manager, so enabling
        // or disabling an action also updates its menu item; this method must therefore run after
        // registerAndInitEvents.
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

        menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE));
        menuBuilder.addSeparator();
        // The create methods fill the menu-item arrays in which the constructor later selects the
        // default items.
        menuViewAs = createViewAsMenu(menuBuilder);
        menuNumWordsPerLine = createNumWordsPerLineMenu(menuBuilder);
        menuNumberFormat = createNumberFormatMenu(menuBuilder);
        menuDisplayOrder = createDisplayOrderMenu(menuBuilder);
        menuBuilder.addSeparator();
        menuItemCharMode = new JMenuItem();
        menuItemCharMode.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                toggleCharMode();
            }
        });
        menuBuilder.addMenuItem(menuItemCharMode);
        // Sets the initial label before the item is first shown.
        updateToggleCharModeMenuItem();
        menuBuilder.addSeparator();
        menuItemShowEquivChars = new JCheckBoxMenuItem("Show equivalent ASCII characters");
        menuItemShowEquivChars.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Toggling the checkbox leaves character mode without restoring the cached
                // settings; the menu label switches back to the mode's entry text.
                showEquivChars = menuItemShowEquivChars.isSelected();
                updateDisplay();
                inCharMode = false;
                updateToggleCharModeMenuItem();
            }
        });
        menuBuilder.addMenuItem(menuItemShowEquivChars);

        menuBuilder.addSeparator();
        menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS));
        menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_FILL));
        menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_LOAD_FILE));

        return popupMenu;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: updatePopupMenu()
     *
     **************************************************************************************************************************************************/
    protected void updatePopupMenu() {

        // Called at each session start, because the element sizes come from the project's
        // architecture.
        this.updateViewAsMenu();

        menuViewAs.setEnabled(true);
        menuNumWordsPerLine.setEnabled(true);
        menuNumberFormat.setEnabled(true);
        menuDisplayOrder.setEnabled(true);
        menuItemShowEquivChars.setEnabled(true);

        // check for the presence of memory elements sized at 8-bit, in which case, enable the "Character mode" menu item
        int memElemSizes[] = Globals.gProject.getArch().getMemoryElementSizes();
        // Character mode needs 1-byte elements, and only the first listed size is checked;
        // toggleCharMode likewise selects the first View as item.
        if (memElemSizes[0] == 1) {
            menuItemCharMode.setEnabled(true);
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createViewAsMenu()
     *
     **************************************************************************************************************************************************/
    protected JMenu createViewAsMenu(MenuBuilder menuBuilder) {

        // Created empty; updateViewAsMenu fills it once the architecture is known.
        JMenu menu = menuBuilder.beginMenu("View as");

        menuBuilder.endMenu();

        return menu;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: updateViewAsMenu()
     *
     **************************************************************************************************************************************************/
    protected void updateViewAsMenu() {

        // Rebuilds the items from the architecture's element sizes each session and preselects the
        // current size when it is offered.
        menuViewAs.removeAll();

        int memElemSizes[] = Globals.gProject.getArch().getMemoryElementSizes();

        menuItemsViewAs = new JRadioButtonMenuItem[memElemSizes.length];

        int itemToPreselect = -1;

        for (int i = 0; i < memElemSizes.length; i++) {

            final int currentMemElemSize = memElemSizes[i];

            if (memElemSize == currentMemElemSize) {
                itemToPreselect = i;
            }

            String sizeName = Globals.gProject.getArch().getMemoryElementSizeName(currentMemElemSize);
            // Capitalizes the first letter, so a size named word with 4 bytes would be labelled
            // Word (4-bytes).
            sizeName = sizeName.substring(0, 1).toUpperCase() + sizeName.substring(1);
            menuItemsViewAs[i] = new JRadioButtonMenuItem(sizeName + " (" + currentMemElemSize + "-byte"
                                                                  + (currentMemElemSize != 1 ? "s" : "") + ")");

            final int index = i;

            final MemoryView memView = this;

            menuItemsViewAs[i].addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    for (int j = 0; j < menuItemsViewAs.length; j++) {
                        menuItemsViewAs[j].setSelected(j == index);
                    }

                    // The iterators are created for one element size, so both are dropped and
                    // recreated after the content view receives the new size.
                    memView.memElemSize = currentMemElemSize;

                    contentIter = null;
                    diffIter = null;

                    setContentViewRenderParameters();
                    createContentIterators();
                    // Re-reads the window without waiting, then leaves character mode without
                    // restoring its cached settings.
                    queryVisibleMemoryRegion(true);

                    inCharMode = false;
                    updateToggleCharModeMenuItem();

                }
            });

            menuViewAs.add(menuItemsViewAs[i]);

        }

        // When the current size is not offered, as with the initial 0, the last size is selected
        // and adopted.
        if (itemToPreselect == -1) {
            menuItemsViewAs[menuItemsViewAs.length - 1].setSelected(true);
            memElemSize = memElemSizes[memElemSizes.length - 1];
        } else {
            menuItemsViewAs[itemToPreselect].setSelected(true);
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createNumWordsPerLineMenu()
     *
     **************************************************************************************************************************************************/
    protected JMenu createNumWordsPerLineMenu(MenuBuilder menuBuilder) {

        JMenu menu = menuBuilder.beginMenu("Number of words per line");

        menuItemsNumWordsPerLine = new JRadioButtonMenuItem[8];
        // Items 0..6 offer 1 << i words: 1, 2, 4, 8, 16, 32 and 64.
        for (int i = 0; i < 7; i++) {

            final int index = i;

            final MemoryView memView = this;

            final int currentNumWordsPerLine = 1 << i;

            menuItemsNumWordsPerLine[i] = new JRadioButtonMenuItem(String.valueOf(currentNumWordsPerLine));

            menuItemsNumWordsPerLine[i].addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // The radio state is kept by hand rather than by a ButtonGroup, clearing every
                    // other item including Auto.
                    for (int j = 0; j < menuItemsNumWordsPerLine.length; j++) {
                        menuItemsNumWordsPerLine[j].setSelected(j == index);
                    }

                    memView.numWordsPerLine = currentNumWordsPerLine;

                    // Only the layout changes, so the iterators are kept and the new window is
                    // queried without waiting.
                    setContentViewRenderParameters();

                    queryVisibleMemoryRegion(true);

                }
            });

            menuBuilder.addMenuItem(menuItemsNumWordsPerLine[i]);

        }

        // add 'Auto' option
        menuBuilder.addSeparator();

        final int autoIndex = 7;

        final MemoryView memView = this;

        menuItemsNumWordsPerLine[autoIndex] = new JRadioButtonMenuItem("Auto");
        menuItemsNumWordsPerLine[autoIndex].addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                for (int i = 0; i < menuItemsNumWordsPerLine.length; i++) {
                    menuItemsNumWordsPerLine[i].setSelected(i == autoIndex);
                }

                // -1 asks the content view to choose the count. The newly visible range is then
                // queried.
                memView.numWordsPerLine = -1;

                setContentViewRenderParameters();

                queryVisibleMemoryRegion(true);

            }
        });
        menuBuilder.addMenuItem(menuItemsNumWordsPerLine[autoIndex]);

        menuBuilder.endMenu();

        return menu;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createNumberFormatMenu()
     *
     **************************************************************************************************************************************************/
    protected JMenu createNumberFormatMenu(MenuBuilder menuBuilder) {

        final MemoryView memView = this;
        JMenu menu = menuBuilder.beginMenu("Number format");
        // NumberFormatPopupMenu fills the submenu's popup. The override turns the chosen radix and
        // signedness into the view's format, then redraws and re-reads the window.
        numberFormatPopupMenu = new NumberFormatPopupMenu(menu.getPopupMenu()) {

            protected void numberFormatSelected(int radix, boolean signed) {
                memView.numberFormat = NumberFormat.fromParameters(radix, signed);
                setContentViewRenderParameters();
                queryVisibleMemoryRegion(true);
            }
        };
        menuBuilder.endMenu();

        return menu;

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createDisplayOrderMenu()
     *
     **************************************************************************************************************************************************/
    protected JMenu createDisplayOrderMenu(MenuBuilder menuBuilder) {

        JMenu menu = menuBuilder.beginMenu("Display order");

        final String DESCRIPTIONS[] = { "Left-to-right", "Right-to-left" };

        menuItemsDisplayOrder = new JRadioButtonMenuItem[DESCRIPTIONS.length];

        // Index 0 is left-to-right. Only a redraw is needed, since the same values are shown in a
        // different order.
        for (int i = 0; i < menuItemsDisplayOrder.length; i++) {

            final int index = i;

            final MemoryView memView = this;

            menuItemsDisplayOrder[i] = new JRadioButtonMenuItem(DESCRIPTIONS[i]);
            menuItemsDisplayOrder[i].addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    for (int j = 0; j < menuItemsDisplayOrder.length; j++) {
                        menuItemsDisplayOrder[j].setSelected(j == index);
                    }

                    memView.leftToRight = (index == 0);

                    updateDisplay();

                    inCharMode = false;
                    updateToggleCharModeMenuItem();

                }
            });

            menuBuilder.addMenuItem(menuItemsDisplayOrder[i]);

        }

        menuBuilder.endMenu();

        return menu;

    }

    public void readSingleAddressAndUpdateView(BigInteger addr) throws MemoryAddressException {

        // Forces one word to be read, even from a non-memory device: the flag makes MemMapThread
        // enable such reads and use fine-grain mapping for this request only.
        requestToTemporarilyReadNonMemAddrs = true;

        if ((contentIter != null) && (diffIter != null)) {

            // Aligns down to a multiple of 4 by clearing the two low bits, then reads one memory
            // word from there. For example, 0x1007 becomes 0x1004 and, with a 4-byte word, the end
            // is 0x1008.
            BigInteger startAddress = addr.and(BigInteger.valueOf(-4));
            BigInteger endAddress = startAddress.add(BigInteger.valueOf(Globals.gProject.getArch().getMemoryWordSize()));

            Logger.info("Reading: " + Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress,
                    NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "-" + Globals.gProject.getArch().convertMemoryAddressValueToString(
                    endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

            // clip the ending address to the maximum possible address in the architecture
            BigInteger maxAddress = Globals.gProject.getArch().getMaxMemoryAddress();
            // The end address is exclusive, so it is clipped to one past the highest address of
            // the architecture.
            if (endAddress.compareTo(maxAddress) > 0) {
                endAddress = maxAddress.add(BigInteger.ONE);
            }

            // Flags the range for requery in the memory object before it is mapped.
            Globals.gDebuggingSessionManager.getDebugger().getMemory().setRequeryFlags(startAddress, endAddress, true);

            // Holding the thread's monitor across startMapping and wait() means MemMapThread
            // cannot reach its notifyAll before this thread is waiting, so the wake-up is not
            // missed. wait() releases the monitor while it blocks.
            synchronized (memMapThread) {
                memMapThread.startMapping(startAddress, endAddress);

                try {
                    memMapThread.wait();
                } catch (InterruptedException e) {
                }
            }

        }

        // update the display
        updateDisplay();

    }

    public void readHighlightedAddressRangeAndUpdateView() throws MemoryAddressException {

        // Does nothing without a complete selection.
        if ((highlightedStartAddr == null) || (highlightedEndAddr == null)) {
            return;
        }

        requestToTemporarilyReadNonMemAddrs = true;

        if ((contentIter != null) && (diffIter != null)) {

            BigInteger startAddress;
            BigInteger endAddress;

            // Orders the two ends and aligns both down to multiples of 4. For example, a selection
            // from 0x1016 back to 0x1003 becomes 0x1000 to 0x1014.
            if (highlightedStartAddr.compareTo(highlightedEndAddr) < 0) {
                startAddress = highlightedStartAddr.and(BigInteger.valueOf(-4));
                endAddress = highlightedEndAddr.and(BigInteger.valueOf(-4));
            } else {
                startAddress = highlightedEndAddr.and(BigInteger.valueOf(-4));
                endAddress = highlightedStartAddr.and(BigInteger.valueOf(-4));
            }

            if (!(highlightedEndAddr.and(BigInteger.valueOf(3))).equals(0)) {
                // Extends the end by one memory word so that the word holding the last selected
                // address is read; in the example this gives 0x1018 with 4-byte words.
                endAddress = endAddress.add(BigInteger.valueOf(Globals.gProject.getArch().getMemoryWordSize()));
            }

            Logger.info("Reading: " + Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress,
                    NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "-" + Globals.gProject.getArch().convertMemoryAddressValueToString(
                    endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));

            // clip the ending address to the maximum possible address in the architecture
            BigInteger maxAddress = Globals.gProject.getArch().getMaxMemoryAddress();
            if (endAddress.compareTo(maxAddress) > 0) {
                endAddress = maxAddress.add(BigInteger.ONE);
            }

            // Uses the same flag, requery marking and blocking handshake as
            // readSingleAddressAndUpdateView.
            Globals.gDebuggingSessionManager.getDebugger().getMemory().setRequeryFlags(startAddress, endAddress, true);

            synchronized (memMapThread) {

                memMapThread.startMapping(startAddress, endAddress);

                try {
                    memMapThread.wait();
                } catch (InterruptedException e) {
                }
            }

        }

        // update the display
        updateDisplay();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: queryVisibleMemoryRegion()
     *
     **************************************************************************************************************************************************/
    /**
     * Queries the visible memory region.
     *
     * @param noWait If true, does not wait for the results, otherwise, waits until the results have returned.
     */
    protected void queryVisibleMemoryRegion(boolean noWait) {

        // only query if the iterators are initialized and no debug action is in progress
        if ((contentIter != null) && (diffIter != null)
                && (!Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())) {

            // The window starts at the content view's top address and covers lines × words per
            // line × word size bytes. For example, 20 lines of 4 four-byte words span 320 bytes,
            // so a top of 0x1000 gives an end of 0x1140.
            BigInteger startAddress = contentView.getTopAddress();
            BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow()
                    * contentView.getNumWordsPerLine() * Globals.gProject.getArch().getMemoryWordSize()));

            // clip the ending address to the maximum possible address in the architecture
            BigInteger maxAddress = Globals.gProject.getArch().getMaxMemoryAddress();
            // Clipped as an exclusive end, so a maximum address of 0xFFFFFFFF gives 0x100000000.
            if (endAddress.compareTo(maxAddress) > 0) {
                endAddress = maxAddress.add(BigInteger.ONE);
            }

            // With noWait set, the request is posted and the call returns at once. Otherwise the
            // handshake on the thread's monitor blocks until the read finishes.
            synchronized (memMapThread) {
                memMapThread.startMapping(startAddress, endAddress);
                if (!noWait) {
                    try {
                        memMapThread.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

        }

        // update the display
        updateDisplay();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: updateDisplay()
     *
     **************************************************************************************************************************************************/
    /**
     * Updates the display based on the last memory and device query.
     */
    protected void updateDisplay() {

        // Holds the content view's render lock while the settings and iterator windows change, so
        // other holders of the lock, such as MemMapThread, never see them half-updated. The
        // repaint is requested after the lock is released.
        Lock renderLock = contentView.getRenderLock();
        renderLock.lock();
        try {

            // Pushed first so that the top address, line count and words per line read below are
            // current.
            setContentViewRenderParameters();

            updateScrollBarExtents();

            if ((contentIter != null) && (diffIter != null)) {

                BigInteger startAddress = contentView.getTopAddress();
                BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow()
                        * contentView.getNumWordsPerLine() * Globals.gProject.getArch().getMemoryWordSize()));

                // clip the ending address to the maximum possible address in the architecture
                BigInteger maxAddress = Globals.gProject.getArch().getMaxMemoryAddress();
                if (endAddress.compareTo(maxAddress) > 0) {
                    endAddress = maxAddress.add(BigInteger.ONE);
                }

                try {
                    // Moves both iterators to the current window; an address error here is
                    // rethrown as an unchecked exception.
                    contentIter.reset(startAddress, endAddress);
                    diffIter.reset(startAddress, endAddress);
                } catch (MemoryAddressException e) {
                    throw new RuntimeException(e);
                }

            }
        } finally {
            renderLock.unlock();
        }

        contentView.repaint();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: setContentViewRenderParameters()
     *
     **************************************************************************************************************************************************/
    protected void setContentViewRenderParameters() {

        // Before a session has chosen an element size, memElemSize is 0 and 1 is passed instead.
        // All other settings pass through unchanged, including -1 for Auto words per line.
        if (memElemSize == 0) {

            contentView.setRenderParameters(contentIter, diffIter, 1, numWordsPerLine, numberFormat, showEquivChars, leftToRight, horzOffset,
                    topAddress);

        } else {

            contentView.setRenderParameters(contentIter, diffIter, memElemSize, numWordsPerLine, numberFormat, showEquivChars, leftToRight,
                    horzOffset, topAddress);

        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: initLayout()
     *
     **************************************************************************************************************************************************/
    /**
     * Initializes the layout.
     */
    protected void initLayout() {

        // create components
        vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
        // The scroll bars start with an empty range; the constructor and updateScrollBarExtents
        // give them their real values.
        horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
        contentView = new ContentView(this, this);
        gotoAddressPnl = new GotoAddressPanel(this);
        memFillPnl = new MemoryFillPanel(this);
        loadFilePnl = new LoadFilePanel(this);

        // set layout manager
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        // The vertical bar's width and the horizontal bar's height size the empty bottom-right
        // corner.
        int rightColWidth = vertScrollBar.getPreferredSize().width;
        int bottomRowHeight = horzScrollBar.getPreferredSize().height;

        // create horizontal group (left-to-right)
        GroupLayout.SequentialGroup horzTopGroup = layout.createSequentialGroup();
        // Columns: the goto panel spans the top. The middle row holds the fill and load panels at
        // preferred width, then the grid, which takes the spare width, then the vertical bar. At
        // the bottom, the horizontal bar is followed by a gap as wide as the vertical bar.
        horzTopGroup.add(gotoAddressPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        GroupLayout.SequentialGroup horzMidGroup = layout.createSequentialGroup();
        horzMidGroup.add(memFillPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        horzMidGroup.add(loadFilePnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        horzMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzMidGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        GroupLayout.SequentialGroup horzBotGroup = layout.createSequentialGroup();
        horzBotGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzBotGroup.add(rightColWidth, rightColWidth, rightColWidth);
        layout.setHorizontalGroup(layout.createParallelGroup().add(horzTopGroup).add(horzMidGroup).add(horzBotGroup));

        // create vertical group (top-to-bottom)
        GroupLayout.SequentialGroup vertTopGroup = layout.createSequentialGroup();
        // Rows: the goto panel at its preferred height, then the middle row stretching to fill,
        // then the horizontal bar beside a fixed gap of its own height.
        vertTopGroup.add(gotoAddressPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        GroupLayout.ParallelGroup vertMidGroup = layout.createParallelGroup();
        vertMidGroup.add(memFillPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertMidGroup.add(loadFilePnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertMidGroup.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertMidGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        GroupLayout.ParallelGroup vertBotGroup = layout.createParallelGroup();
        vertBotGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
        layout.setVerticalGroup(layout.createSequentialGroup().add(vertTopGroup).add(vertMidGroup).add(vertBotGroup));

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: registerAndInitEvents()
     *
     **************************************************************************************************************************************************/
    protected void registerAndInitEvents() {

        // register
        try {
            // Handlers are registered by method name. A NoSuchMethodException for a name without a
            // matching method is rethrown unchecked, so renaming a handle*Event method also
            // requires changing its string here.
            Globals.gUIManager.registerEventHandler(EVENT_READ_ADDR_RANGE, this, "handleReadAddrRangeEvent");
            Globals.gUIManager.registerEventHandler(EVENT_GOTO_ADDRESS, this, "handleGotoAddressEvent");
            Globals.gUIManager.registerEventHandler(EVENT_FILL, this, "handleFillEvent");
            Globals.gUIManager.registerEventHandler(EVENT_LOAD_FILE, this, "handleLoadFileEvent");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        // initialize
        Action action;
        // Each action gets its menu text and tooltip and starts disabled; the session callbacks
        // and selection changes enable the actions later.
        action = Globals.gUIManager.getEventAction(EVENT_READ_ADDR_RANGE);
        action.putValue(Action.NAME, "Read Selected Address Range");
        action.putValue(Action.SHORT_DESCRIPTION, "Read the value of an address that corresponds to a non-memory device.");
        action.setEnabled(false);
        action = Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS);
        action.putValue(Action.NAME, "Goto memory address...");
        action.putValue(Action.SHORT_DESCRIPTION, "Specify a memory address to display in the memory view.");
        action.setEnabled(false);
        action = Globals.gUIManager.getEventAction(EVENT_FILL);
        action.putValue(Action.NAME, "Memory fill...");
        action.putValue(Action.SHORT_DESCRIPTION, "Specify a memory region to fill with a value.");
        action.setEnabled(false);
        action = Globals.gUIManager.getEventAction(EVENT_LOAD_FILE);
        action.putValue(Action.NAME, "Load file into memory...");
        action.putValue(Action.SHORT_DESCRIPTION, "Specify a file containing data to load into memory.");
        action.setEnabled(false);

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: toggleCharMode()
     *
     **************************************************************************************************************************************************/
    protected void toggleCharMode() {

        // Entering character mode saves the element size, display order and equivalent-characters
        // flag, then forces 1-byte elements, left-to-right order and character display, updating
        // the matching menu items.
        if (!inCharMode) {

            inCharMode = true;

            // cache state
            charModeCache_memElemSize = memElemSize;
            charModeCache_leftToRight = leftToRight;
            charModeCache_showEquivChars = showEquivChars;

            // set state for character mode
            memElemSize = 1;
            for (int i = 0; i < menuItemsViewAs.length; i++) {
                menuItemsViewAs[i].setSelected(i == 0); // select first element in menu which should be 1-byte elements
            }
            leftToRight = true;
            menuItemsDisplayOrder[0].setSelected(true);
            menuItemsDisplayOrder[1].setSelected(false);
            showEquivChars = true;
            menuItemShowEquivChars.setSelected(true);

        } else {

            // Leaving the mode restores the cached settings. menuItemsViewAs was built from this
            // same size array, so index i of both refers to the same size.
            int memElemSizes[] = Globals.gProject.getArch().getMemoryElementSizes();

            inCharMode = false;

            // restore cached state
            memElemSize = charModeCache_memElemSize;
            for (int i = 0; i < menuItemsViewAs.length; i++) {
                menuItemsViewAs[i].setSelected(memElemSizes[i] == memElemSize);
            }
            leftToRight = charModeCache_leftToRight;
            menuItemsDisplayOrder[0].setSelected(leftToRight);
            menuItemsDisplayOrder[1].setSelected(!leftToRight);
            showEquivChars = charModeCache_showEquivChars;
            menuItemShowEquivChars.setSelected(showEquivChars);

        }

        updateToggleCharModeMenuItem();

        setContentViewRenderParameters();
        // New iterators are needed because the element size may have changed.
        createContentIterators();
        updateDisplay();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: updateToggleCharModeMenuItem()
     *
     **************************************************************************************************************************************************/
    protected void updateToggleCharModeMenuItem() {
        menuItemCharMode.setText(inCharMode ? "Revert to previous mode" : "Switch to character mode");
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: stopEditing()
     *
     **************************************************************************************************************************************************/
    /**
     * Stops editing the table.
     */
    protected void stopEditing() {

        contentView.stopEditing();

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: contentViewResized()
     *
     **************************************************************************************************************************************************/
    /**
     * Called when the content view is resized.
     *
     * @param e The event parameters.
     */
    protected void contentViewResized(ComponentEvent e) {

        // Redraws first so the content view recomputes how many lines fit. Then, only inside a
        // session with no debug action running, the new window is read without waiting so the
        // resize is not blocked.
        updateDisplay();

        if ((Globals.gDebuggingSessionManager.getDebugger() != null)
                && (Globals.gDebuggingSessionManager.getDebugger().isInSession())
                && (!Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())) {
            queryVisibleMemoryRegion(true);
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: createContentIterators()
     *
     **************************************************************************************************************************************************/
    /**
     * Updates the memory and diff iterators.
     */
    protected void createContentIterators() {

        // Creates both iterators over the current visible window with the content view's element
        // size. updateDisplay later moves their window with reset, while a change of element size
        // calls this method again, as updateViewAsMenu and toggleCharMode do.
        BigInteger startAddress = contentView.getTopAddress();
        BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow() * contentView.getNumWordsPerLine()
                * Globals.gProject.getArch().getMemoryWordSize()));

        Memory memory = Globals.gDebuggingSessionManager.getDebugger().getMemory();
        try {
            contentIter = memory.getContentIterator(startAddress, endAddress, contentView.getMemoryElementSize());
            diffIter = memory.getDiffIterator(startAddress, endAddress, contentView.getMemoryElementSize());
        } catch (MemoryAddressException e) {
            throw new RuntimeException(e);
        }

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: updateScrollBarExtents()
     *
     **************************************************************************************************************************************************/
    /**
     * Update the scroll bar extents.
     */
    protected void updateScrollBarExtents() {

        // Sizes the horizontal bar to the rendered width and keeps its value inside that width.
        // For example, with a render width of 800 and 500 visible pixels, a value of 400 is pulled
        // back to 300.
        Dimension size = contentView.getSize();

        int horzVisible = size.width;
        int horzValue = horzScrollBar.getValue();
        int horzMax = contentView.getRenderWidth();
        if (horzValue + horzVisible > horzMax) {
            horzScrollBar.setValue(horzMax - horzVisible);
        }
        horzScrollBar.setMaximum(horzMax);
        horzScrollBar.setVisibleAmount(horzVisible);
        // For example, 505 pixels at 7 pixels per character give 72 × 7 = 504.
        horzScrollBar.setBlockIncrement((size.width / charWidth) * charWidth); // make sure the increment is on a character boundary

        // The vertical block increment is counted in lines, because this bar's value is a line
        // delta: a 300-pixel grid with 15-pixel lines pages by 20.
        vertScrollBar.setBlockIncrement(size.height / charHeight);

    }

    /***************************************************************************************************************************************************
     *
     * METHOD: getGotoAddressPanel()
     *
     **************************************************************************************************************************************************/
    public GotoAddressPanel getGotoAddressPanel() {
        return gotoAddressPnl;
    }

    /***************************************************************************************************************************************************
     *
     * METHOD: scrollContentViewByLines()
     *
     **************************************************************************************************************************************************/
    /**
     * Scrolls the content view by the given number of lines. If the number of lines is negative, scrolls up, otherwise, scrolls down.
     *
     * @param lines The number of lines to scroll.
     */
    private void scrollContentViewByLines(int lines) {

        // A delta of zero does nothing, which also absorbs the event fired when the vertical bar
        // is reset to 0.
        if (lines == 0) {
            return;
        }

        // Without iterators there is no session, so scrolling is ignored.
        if (contentIter == null) {
            return;
        }

        // topAddress changes under the render lock so that painting and MemMapThread do not see it
        // mid-update.
        Lock renderLock = contentView.getRenderLock();
        renderLock.lock();
        try {

            // get the current number of words per line
            int currentNumWordsPerLine = contentView.getNumWordsPerLine();

            // compute the number of addresses per line
            BigInteger addressSpanPerLine = BigInteger.valueOf(currentNumWordsPerLine * Globals.gProject.getArch().getMemoryWordSize());

            // compute the last allowed top address
            BigInteger lastAllowedTopAddress = Globals.gProject.getArch().getMaxMemoryAddress().divide(addressSpanPerLine).multiply(
                    addressSpanPerLine);

            // add the number of lines to the current top address to yield the new top address
            topAddress = topAddress.add(addressSpanPerLine.multiply(BigInteger.valueOf(lines)));

            // adjust the top address if it is below the minimum or above the maximum
            if (topAddress.signum() < 0) {
                // Scrolling up past address 0 stops at 0.
                topAddress = BigInteger.ZERO;
            } else if (topAddress.compareTo(lastAllowedTopAddress) > 0) {
                // The last allowed top is the maximum address rounded down to a line boundary: a
                // maximum of 0xFFFFFFFF with a 16-byte line gives 0xFFFFFFF0.
                topAddress = lastAllowedTopAddress;
            }

            // Keeps the requested address in step with the scrolled top.
            userTopAddress = topAddress;

        } finally {
            renderLock.unlock();
        }

        // update the display
        updateDisplay();

        // query the new visible window
        queryVisibleMemoryRegion(false);

    }

    /***************************************************************************************************************************************************
     * CLASS: MemMapThread
     *
     **************************************************************************************************************************************************/
    /**
     * Thread that does asynchronous requests to the memory object.
     */
    protected class MemMapThread extends Thread {

        /**
         * The request fields are written by startMapping and copied out by run, both while holding
         * memMapStartObj.
         */
        private volatile BigInteger startAddress;

        private volatile BigInteger endAddress;

        /**
         * Set by startMapping and cleared by run when it takes the request. Several requests
         * posted before run wakes collapse into the latest range.
         */
        private volatile boolean memMapStart;

        /**
         * Guards the request fields. It is separate from the thread object's own monitor, which
         * signals completion to waiting callers.
         */
        private final Object memMapStartObj = new Object();

        /***************************************************************************************************************************************************
         *
         * CONSTRUCTOR: MemMapThread()
         *
         **************************************************************************************************************************************************/
        /**
         * Creates a new MemMapThread object.
         */
        public MemMapThread() {
            super("MemoryView.MemMapThread");
        }

        /***************************************************************************************************************************************************
         *
         * METHOD: run()
         *
         **************************************************************************************************************************************************/
        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            // Serves requests in an endless loop: wait for a posted range, read it from the target
            // under the render lock, restore non-memory reading, wake any waiting caller, then
            // redraw.
            while (true) {

                BigInteger l_startAddress;
                BigInteger l_endAddress;
                synchronized (memMapStartObj) {
                    // Looping on the flag handles spurious wake-ups, as well as a request posted
                    // before this thread began waiting.
                    while (!memMapStart) {
                        try {
                            memMapStartObj.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    memMapStart = false;
                    l_startAddress = startAddress;
                    l_endAddress = endAddress;
                }

                // The render lock is held for the whole read, so updateDisplay and other holders
                // of the lock wait until the range is mapped.
                Lock renderLock = contentView.getRenderLock();
                renderLock.lock();
                // A single-address or selection read enables non-memory devices for the read and
                // maps at fine grain; ordinary window reads use mapAddressRange.
                if (requestToTemporarilyReadNonMemAddrs) {
                    Globals.gDebuggingSessionManager.getDebugger().getMemory().setEnableReadingNonMemoryDevices(true);
                }
                try {
                    if (requestToTemporarilyReadNonMemAddrs)
                    {
                        Globals.gDebuggingSessionManager.getDebugger().getMemory().mapAddressRangeFineGrain(l_startAddress, l_endAddress);
                    } else
                    {
                        Globals.gDebuggingSessionManager.getDebugger().getMemory().mapAddressRange(l_startAddress, l_endAddress);
                    }
                } catch (DebuggerException e) {
                    // Mapping errors are logged and the loop continues, so waiting callers are
                    // still notified.
                    Logger.error("ERROR: Could not map memory range. (" + e + ")");
                } catch (MemoryAddressException e) {
                    Logger.error("ERROR: Could not map memory range. (" + e + ")");
                } finally {
                    renderLock.unlock();
                }

                if (requestToTemporarilyReadNonMemAddrs)
                {
                    requestToTemporarilyReadNonMemAddrs = false;
                    // Reading from non-memory devices is switched off again, unless the goto
                    // panel's query-all-devices checkbox asks for it to stay on.
                    if (!gotoAddressPnl.chkQueryAllDevices.isSelected()) {
                        Globals.gDebuggingSessionManager.getDebugger().getMemory().setEnableReadingNonMemoryDevices(false);
                    }
                }

                // Wakes callers blocked in wait() on this thread; they have held or waited on this
                // monitor since before their request was posted.
                synchronized (this) {
                    notifyAll();
                }

                // update the display
                updateDisplay();

                try {
                    // A short pause between requests.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }

            }

        }

        /***************************************************************************************************************************************************
         *
         * METHOD: startMapping()
         *
         **************************************************************************************************************************************************/
        /**
         * Starts an asynchronous memory mapping.
         *
         * @param startAddress Lower memory address to be mapped.
         *
         * @param endAddress Upper memory address to be mapped.
         */
        public void startMapping(BigInteger startAddress, BigInteger endAddress) {
            // Overwrites any request not yet taken and wakes run. Callers that want to wait must
            // already hold this thread's monitor when they call, as queryVisibleMemoryRegion does.
            synchronized (memMapStartObj) {
                this.startAddress = startAddress;
                this.endAddress = endAddress;
                memMapStart = true;
                memMapStartObj.notifyAll();
            }
        }

    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The null layout is replaced by the GroupLayout in initLayout. The constructor derives
        // charWidth and charHeight from the 12-point monospaced font set here.
        setLayout(null);
        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));
    }// </editor-fold>//GEN-END:initComponents

}
