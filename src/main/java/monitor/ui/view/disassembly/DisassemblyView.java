package monitor.ui.view.disassembly;

import java.awt.Color;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.CodeView.LineInformation;

import org.jdesktop.layout.GroupLayout;

/**
 * A disassembly view window, to disassemble and display instructions from the system under test.
 */
public class DisassemblyView
    extends JPanel
    implements DebugEventListener, SessionListener, RegisterListener,
               AdjustmentListener, MouseWheelListener, MouseListener, KeyListener, InstructionDisplay
{
    /** Address of the topmost visible instruction. */
    protected BigInteger topVisibleInstructionAddress;

    /** Address of the instruction for the current system under test state. */
    protected BigInteger currentInstructionAddress;

    /** Whether to show source code information. */
    protected boolean showSourceCode;

    /** The vertical scroll bar. */
    protected JScrollBar vertScrollBar;
    /** The horizontal scroll bar. */
    protected JScrollBar horzScrollBar;

    /** The code view. */
    protected CodeView codeView;

    /** The left bar. */
    protected LeftBar leftBar;

    /** The character width, in pixels. (Assumes a non-proportional font.) */
    protected int charWidth;
    /** The character height, in pixels. (Assumes a non-proportional font.) */
    protected int charHeight;

    /** Last vertical scroll bar position. */
    protected int lastVertScrollValue;

    /** the 'Show instruction words' context menu item. */
    protected JCheckBoxMenuItem menuItemShowInstrWords;
    /** the 'Show source code' context menu item. */
    protected JCheckBoxMenuItem menuItemShowSourceCode;

    /** The 'Goto instruction...' panel. */
    protected GotoInstructionPanel gotoInstrPnl;

    /** List of visited instruction addresses. */
    protected NodeLinkedList<BigInteger> visitedAddresses;

    /** The current visited instruction address. */
    protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;

    /**
     * Event: goto instruction.
     */
    public final Object EVENT_GOTO_INSTRUCTION;
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructor/destructor.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public DisassemblyView()
    {
        // Initialize UI components.
        initComponents();
        
        // Initialize the layout of the various components.
        initLayout();

        // Register session listener.
        Globals.gDebuggingSessionManager.addSessionListener(this);

        // Register component listeners.
        codeView.addComponentListener(new ComponentAdapter()
                        {
                            public void componentResized(ComponentEvent e)
                            {
                                codeViewResized(e);
                            }
                        });
        codeView.addMouseWheelListener(this);
        leftBar.addMouseWheelListener(this);
        vertScrollBar.addMouseWheelListener(this);
        horzScrollBar.addAdjustmentListener(this);
        vertScrollBar.addAdjustmentListener(this);
        addMouseListener(this);
        codeView.addMouseListener(this);
        leftBar.addMouseListener(this);
        vertScrollBar.addMouseListener(this);
        horzScrollBar.addMouseListener(this);
        codeView.addKeyListener(this);
        horzScrollBar.addKeyListener(this);
        vertScrollBar.addKeyListener(this);

        // Set the scroll bars' increments and ranges.
        FontMetrics fm = getFontMetrics(getFont());
        // Measured from the monospaced font set in initComponents; the width of a space stands for
        // every character.
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        // Horizontal scroll bar values are pixels, so one unit is one character width.
        horzScrollBar.setUnitIncrement(charWidth);
        // The vertical scroll bar is a relative control, not a position. Its value rests at 0, and
        // each change scrolls by the difference from the previous value (see
        // adjustmentValueChanged). The range of -4096 to 4096 limits one drag to about 4096 lines
        // either way. The extent of 1 makes 4095 the highest value.
        vertScrollBar.setValues(0, 1, -4096, 4096);

        // Default: show source code.
        showSourceCode = true;
        
        // Disable the left bar until a debugging session begins.
        leftBar.setEnabled(false);
        
        // Register and initialize events.
        EVENT_GOTO_INSTRUCTION = new Object();
        // EVENT_GOTO_INSTRUCTION must be assigned before this call and before the pop-up menu is
        // built. Both use it as the key for the UI manager's action.
        registerAndInitEvents();
        
        // Create code view pop-up menu.
        JPopupMenu codeViewPopupMenu = createCodeViewPopupMenu();
        codeView.setComponentPopupMenu(codeViewPopupMenu);
        // The menu items are created by the call above, so they can only be disabled after it.
        // They stay disabled until onSessionStart.
        menuItemShowInstrWords.setEnabled(false);
        menuItemShowSourceCode.setEnabled(false);
        gotoInstrPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);

        // (Re)create History lists.
        visitedAddresses = new NodeLinkedList<BigInteger>();
        // A null history node means there is no highlighted instruction.
        currentVisitedAddressNode = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface implementations.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void displayInstruction(BigInteger address)
    {
        // Works like a browser history. Entries after the current one are dropped, then the new
        // address is appended and becomes current. Showing the same address twice adds two
        // entries.
        try
        {
            // Show the instruction at the top of the code view.
            showInstructionAtTop(address, true);

            // Give the focus to codeView.
            codeView.requestFocusInWindow();

            // Adjust the visited addresses list:
            // 1) unlink the addresses in the Next chain.
            if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null)
                this.visitedAddresses.unlink(currentVisitedAddressNode.getNext(),
                                             this.visitedAddresses.getTail());
            // 2) Add address.
            currentVisitedAddressNode = visitedAddresses.addToTail(address);
            
            updateDisplay(); // Display immediately.

            // Make the disassembly view visible (not hidden) if necessary.
            DockableWindow dockableWnd = UIManager.getDockableWindow(DisassemblyView.this);
            if (dockableWnd != null)
                dockableWnd.display();
        }
        catch (InstructionAddressException e)
        {
            // Rethrown unchecked, so an invalid address surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSessionPreStart()
    {
        // Nothing to do yet.
    }

    @Override
    public void onSessionStart()
    {
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        Registers registers = debugger.getRegisters();

        // Register with debug events and register events.
        debugger.addDebugEventListener(this);
        registers.addRegisterListener(this);

        // Enable the left bar now that a debugging session has begun.
        leftBar.setEnabled(true);

        // Enable the 'Goto instruction...' panel.
        gotoInstrPnl.setEnabled(true);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(true);

        // Enable context menu items.
        menuItemShowInstrWords.setEnabled(true);
        menuItemShowSourceCode.setEnabled(true);

        // Empty the line list, so that we start loading from scratch.
        NodeLinkedList<LineInformation> lineList = codeView.getLineList();
        lineList.clear();

        // Get the address from the program counter register.
        currentInstructionAddress = registers.getValue(registers.getProgramCounter());

        // Show the instruction.
        try
        {
            showInstructionAtTop(currentInstructionAddress, true);
        }
        catch (InstructionAddressException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSessionPreEnd()
    {
        // Nothing to do.
    }

    /**
     * Only the listeners and the left bar change here. The history, line list and menu items stay
     * as they are until onSessionClear.
     */
    @Override
    public void onSessionEnd()
    {
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        Registers registers = debugger.getRegisters();

        // Unregister from debugger events and register events.
        debugger.removeDebugEventListener(this);
        registers.removeRegisterListener(this);

        // The left bar is disabled until a debugging session begins.
        leftBar.setEnabled(false);
    }

    @Override
    public void onSessionClear()
    {
        // Erase instruction history.
        visitedAddresses.clear();
        currentVisitedAddressNode = null;

        // Disable context menu items.
        menuItemShowInstrWords.setEnabled(false);
        menuItemShowSourceCode.setEnabled(false);

        // Disable the 'Goto instruction...' panel.
        gotoInstrPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);

        // Clear code view's line list.
        codeView.getLineList().clear();

        // Redraw text panels and left bar.
        updateDisplay();
    }

    @Override
    public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue,
                                       BigInteger newValue)
    {
        // Update when program counter changes.
        if (regId == registers.getProgramCounter())
        {
            // Only the program counter matters here. This repaints the highlight but does not
            // scroll; onDebugActionEnd does the scrolling.
            currentInstructionAddress = newValue;
            // Redraw code view as it highlights the current instruction.
            codeView.repaint();
        }
    }

    /**
     * The horizontal value is negated into the offset: scrolling right by x pixels shifts the text
     * left by x.
     */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        Object src = e.getSource();

        // Update text & graphics horizontal offset when scrolling horizontally.
        if (src == horzScrollBar)
        {
            // Change horizontal offset.
            codeView.setHorizontalOffset(-e.getValue());
            // Update display immediately.
            updateDisplay();
        }
        // Update display when scrolling vertically.
        else if (src == vertScrollBar)
        {
            int newValue = e.getValue();
            // While the thumb is dragged, each event scrolls only by the change since the last
            // event. For example, values 3 then 5 scroll 3 lines, then 2 more.
            scrollCodeViewByLines(newValue - lastVertScrollValue);

            if (!e.getValueIsAdjusting())
            {
                // This must be zeroed before setValue(0). setValue fires a nested adjustment event
                // whose delta is computed against this field, and with 0 that nested event scrolls
                // by 0 lines.
                lastVertScrollValue = 0;
                // Not adjusting anymore: reset the slider.
                vertScrollBar.setValue(0);
                // Trim source code line list.
                trimLineList();
            }
            else
                lastVertScrollValue = newValue;
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // Scroll vertically.
        Object src = e.getSource();
        if (    src == codeView
             || src == leftBar
             || src == vertScrollBar
           )
        {
            // The wheel sets the relative scroll value directly. For example, 3 units scroll 3
            // lines down and -3 scroll 3 lines up.
            vertScrollBar.setValue(e.getUnitsToScroll());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Nothing to do.
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        // Nothing to do.
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        // Nothing to do.
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Request focus.
        if (e.getButton() == MouseEvent.BUTTON1)
            codeView.requestFocusInWindow();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Nothing to do.
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Handle keys.
        switch (e.getKeyCode())
        {
            // These keys set the relative scroll value. Up and down scroll by the unit increment
            // in lines; the page keys scroll by the block increment, one screen of lines.
            case KeyEvent.VK_UP :
                vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
                break;
            case KeyEvent.VK_DOWN :
                vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
                break;
            case KeyEvent.VK_PAGE_UP :
                vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
                break;
            case KeyEvent.VK_PAGE_DOWN :
                vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
                break;
            case KeyEvent.VK_LEFT :
                // Alt+Left and Alt+Right step through the visited addresses without changing the
                // history. The view scrolls only if that entry is out of sight. Without Alt, these
                // keys scroll horizontally by one character.
                if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
                {
                    if (currentVisitedAddressNode != null
                        && currentVisitedAddressNode.getPrev() != null)
                    {
                        currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
                        try
                        {
                            if (!ensureInstructionIsVisible(currentVisitedAddressNode.value))
                                updateDisplay();
                        }
                        catch (InstructionAddressException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                }
                else
                    horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
                break;
            case KeyEvent.VK_RIGHT :
                if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
                {
                    if (currentVisitedAddressNode != null
                        && currentVisitedAddressNode.getNext() != null)
                    {
                        currentVisitedAddressNode = currentVisitedAddressNode.getNext();
                        try
                        {
                            if (!ensureInstructionIsVisible(currentVisitedAddressNode.value))
                                updateDisplay();
                        }
                        catch (InstructionAddressException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                }
                else
                    horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Nothing to do.
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
        // Nothing to do.
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDebugActionStart(Debugger debugger)
    {
        // Disable the left bar while the debug action runs.
        leftBar.setEnabled(false);
    }

    /**
     * Refresh the address of the current instruction pointed by the program counter.
     */
    public void refreshCurrentInstructionAddress()
    {
        // Update the current instruction address.
        Registers registers = Globals.gDebuggingSessionManager.getDebugger().getRegisters();
        try
        {
            currentInstructionAddress = Globals.gDebuggingSessionManager.getDebugger()               
                                                                        .readRegisterValue(
                                                                             registers.getProgramCounter()
                                                                                      );
            // Also refresh all register values.
            Globals.gDebuggingSessionManager.getDebugger().registers.refreshAllValues();
        }
        catch (Exception e)
        {
            // If the program counter read fails, currentInstructionAddress keeps its previous
            // value.
            Logger.error("Could not read register values: " + e);
        }
    }
    
    @Override
    public void onDebugActionEnd(Debugger debugger)
    {
        Registers registers = debugger.getRegisters();

        // Current instruction = pointed by program counter.
        currentInstructionAddress = registers.getValue(registers.getProgramCounter());
        
        // Ensure instruction is visible and update display.
        boolean requireUpdate;
        try
        {
            // ensureInstructionIsVisible already redraws when it scrolls, so the display is
            // redrawn here only when it did not.
            requireUpdate = !ensureInstructionIsVisible(currentInstructionAddress);
        }
        catch (InstructionAddressException e)
        {
            throw new RuntimeException(e);
        }
        
        // Redraw display and left bar if necessary.
        if (requireUpdate)
            updateDisplay();

        // Re-enable the left bar.
        leftBar.setEnabled(true);
    }

    @Override
    public void onSingleStepStart(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onSingleStepEnd(Debugger debugger)
    {
        // Nothing to do.
    }

    /**
     * A null current instruction means nothing is highlighted while the target runs.
     * getCurrentInstructionAddress returns null until the next update.
     */
    @Override
    public void onContinueStart(Debugger debugger)
    {
        // Clear current instruction.
        currentInstructionAddress = null;

        // Update display.
        updateDisplay();
    }

    @Override
    public void onContinueEnd(Debugger debugger,
                              boolean forcedHalt)
    {
        // Nothing to do.
    }

    @Override
    public void onStepIntoStart(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onStepIntoEnd(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onStepOverStart(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onStepOverEnd(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onStepOutStart(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onStepOutEnd(Debugger debugger)
    {
        // Nothing to do.
    }

    @Override
    public void onSystemReset(Debugger debugger)
    {
        // Nothing to do.
    }

    public void showGotoInstructionPanel()
    {
        // Activate 'Goto instruction...' panel.
        gotoInstrPnl.activate();
    }

    /**
     * Invoked by name through the UI manager; any event ID other than EVENT_GOTO_INSTRUCTION is
     * ignored.
     */
    public void handleGotoInstrEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_GOTO_INSTRUCTION)
        {
            // Show the disassembly view if it isn't visible.
            DockableWindow dockableWnd = UIManager.getDockableWindow(DisassemblyView.this);
            if (dockableWnd != null)
                dockableWnd.display();
            
            // Call goto instruction panel.
            showGotoInstructionPanel();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Getters/setters.
    ///////////////////////////////////////////////////////////////////////////

    protected void setMaxCodeViewWidth(int maxWidth)
    {
        // The maximum is in pixels. The extents are re-applied so the current value stays in
        // range.
        horzScrollBar.setMaximum(maxWidth);
        updateScrollBarExtents();
    }

    /**
     * Get the instruction address of the current instruction.
     *
     * The current instruction is defined as the address pointed by the program counter register.
     *
     * @return the current instruction address.
     */
    public BigInteger getCurrentInstructionAddress()
    {
        return currentInstructionAddress;
    }

    /**
     * Get the instruction address of the top visible instruction.
     *
     * @return the top visible instruction address.
     */
    protected BigInteger getTopVisibleInstructionAddress()
    {
        return topVisibleInstructionAddress;
    }

    /**
     * Get the highlighted instruction address.
     *
     * The highlighted instruction is the current entry in the visited addresses history.
     *
     * @return the highlighted instruction address. Can be {@code null} if there is no valid
     *         highlighted instruction.
     */
    protected BigInteger getHighlightedInstructionAddress()
    {
        // Null when the history is empty.
        return (currentVisitedAddressNode != null) ? currentVisitedAddressNode.value : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Show the specified instruction at the top of the code view.
     *
     * @param address                the instruction address.
     * @param showSourceAtTop        if {@code true}, then symbol and source code lines will be
     *                               shown above the instruction at the top of the code view.
     *                               If {@code false}, then the instruction itself is the top
     *                               line of the code view.
     * @throws InstructionAddressException if an invalid instruction address is specified.
     */
    public void showInstructionAtTop(BigInteger address,
                                     boolean showSourceAtTop)
        throws InstructionAddressException
    {
        // Clear any existing entries in the line list, so that all shown instructions are
        // disassembled anew.
        NodeLinkedList<LineInformation> lineList = codeView.getLineList();
        // The end address below is exclusive and allows one instruction per visible line, at least
        // one, capped at the architecture's maximum end address. For example, address 0x1000, 20
        // lines and size 4 give 0x1000 to 0x1050, which is 20 instructions. Source and symbol
        // lines take some of those lines, so fewer instructions may fit than were fetched.
        lineList.clear();

        // Instruction to disassemble within the disassembly view window.
        BigInteger endAddress = address.add(BigInteger.valueOf(Math.max(1, codeView.getLinesToShow())
                                                               * Globals.gProject.getArch().getInstructionSize()))
                                       .min(Globals.gProject.getArch().getMaxEndAddress());

        // Add the instructions.
        addLines(lineList, address, endAddress, Where.HEAD);

        // The instruction at the top of the panel is visible.
        topVisibleInstructionAddress = address;

        // If no source code is to appear above that instruction then find the instruction.
        if (!showSourceAtTop)
        {
            // Look for the instruction.
            NodeLinkedList.Node<LineInformation> curNode = lineList.getHead();
            // Relies on the list holding at least one instruction line; the search skips the
            // symbol and source lines of the first instruction.
            while (curNode.value.type != 2)
                curNode = curNode.getNext();
            
            // Set this instruction as the first instruction at the top of the displayed
            // instructions.
            codeView.setTopLineNode(curNode);
        }
        else
            codeView.setTopLineNode(lineList.getHead());

        // Update display so we see the updated instructions.
        updateDisplay();
    }

    /**
     * Scroll the code view by the specified number of lines.
     *
     * @param lines                 the number of lines. if positive, then scrolling down.
     *                              Otherwise, scrolling up.
     */
    void scrollCodeViewByLines(int lines)
    {
        // Nothing to do if no lines scrolled.
        if (lines == 0)
            return;
        
        // Get variables.
        NodeLinkedList<LineInformation> lineList = codeView.getLineList();
        // Moves the top line by lines, loading more disassembly at the head or tail first when too
        // few lines are held. Does nothing when no line list has been loaded. When the list runs
        // out, the move stops at its first or last line.
        NodeLinkedList.Node<LineInformation> topLineNode = codeView.getTopLineNode();

        if (topLineNode == null)
            return;

        // Scrolling up.
        if (lines < 0)
        {
            lines = -lines;

            // Look for how many lines before the topmost line node.
            NodeLinkedList.Node<LineInformation> curNode;
            // Counts the lines already loaded above the top line. More are disassembled only when
            // these fall short and the first instruction is above address 0.
            int linesAbove = 0;
            for (curNode = lineList.getHead() ; curNode != topLineNode ; curNode = curNode.getNext())
                linesAbove++;

            // Find top instruction address.
            curNode = lineList.getHead();
            while (curNode.value.type != 2)
                curNode = curNode.getNext();
            BigInteger topInstructionAddress = ((Instruction)curNode.value.obj).getAddress();

            // If not enough lines above, then add more.
            if (linesAbove < lines && topInstructionAddress.signum() > 0)
            {
                // Add lines.
                BigInteger startAddress
                    = BigInteger.ZERO.max(topInstructionAddress
                                          .subtract(BigInteger.valueOf(  (lines - linesAbove)
                                                                       * Globals.gProject.getArch()
                                                                                           .getInstructionSize()
                                                                      )
                                                   )
                                         );
                // With the start address above, the new range ends exactly at the old first
                // instruction, so addresses stay contiguous. For example, first instruction
                // 0x1000, 3 missing lines and size 4 give 0xFF4 to 0x1000. The start is clamped at
                // zero, so fewer lines may come back near address 0.
                BigInteger endAddress = topInstructionAddress;

                // Disassemble.
                try
                {
                    addLines(lineList, startAddress, endAddress, Where.HEAD);
                }
                catch (InstructionAddressException e)
                {
                    throw new RuntimeException(e);
                }
            }

            // Move backward.
            while (lines-- > 0 && topLineNode.getPrev() != null)
            {
                // topVisibleInstructionAddress changes only on instruction lines. When moving up
                // onto source lines, it still names the instruction they precede, which is the
                // first instruction at or below the top line.
                topLineNode = topLineNode.getPrev();
                if (topLineNode.value.type == 2)
                    topVisibleInstructionAddress = ((Instruction)topLineNode.value.obj).getAddress();
            }
        }
        // Scrolling down.
        else
        {
            // Look for how many lines after the bottom line node.
            NodeLinkedList.Node<LineInformation> curNode;
            // Starts at minus the visible line count, so after the loop it holds the number of
            // lines past the bottom of the view. For example, 30 lines after the top line with 20
            // visible gives 10.
            int linesBelow = -codeView.getLinesToShow();
            for (curNode = lineList.getTail() ; curNode != topLineNode ; curNode = curNode.getPrev())
                linesBelow++;

            // Find bottom instruction address.
            curNode = lineList.getTail();
            while (curNode.value.type != 2)
                curNode = curNode.getPrev();
            BigInteger bottomInstructionAddress = ((Instruction)curNode.value.obj).getAddress();
            
            // If not enough lines below, then add more.
            if (linesBelow < lines && bottomInstructionAddress.compareTo(Globals.gProject.getArch().getMaxEndAddress()) < 0)
            {
                // Add lines.
                BigInteger startAddress = bottomInstructionAddress
                							.add(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()));
                // Fetches one instruction per missing line, starting right after the last
                // instruction and capped at the maximum end address. For example, last instruction
                // 0x2000, size 4 and 3 missing lines give 0x2004 to 0x2010.
                BigInteger endAddress   = Globals.gProject.getArch()
                							.getMaxEndAddress()
                							.min(
                							   startAddress.add(
                								  BigInteger.valueOf(
                									(lines - linesBelow) * Globals.gProject.getArch().getInstructionSize()
                								  )
                								 )
                                            );

                // Disassemble.
                try
                {
                    addLines(lineList, startAddress, endAddress, Where.TAIL);
                }
                catch (InstructionAddressException e)
                {
                    throw new RuntimeException(e);
                }
            }

            // Move forward.
            while (lines-- > 0 && topLineNode.getNext() != null)
            {
                topLineNode = topLineNode.getNext();
                if (topLineNode.value.type == 2)
                    topVisibleInstructionAddress = ((Instruction)topLineNode.value.obj).getAddress();
            }
            // Moving down can leave the top on a symbol or source line whose instruction lies
            // below it. The address tracked in the loop would then name an instruction above the
            // view, so look forward for the next instruction. One always exists, because the tail
            // is an instruction line.
            if (topLineNode.value.type != 2)
            {
                NodeLinkedList.Node<LineInformation> topInstrNode = topLineNode.getNext();
                while (topInstrNode.value.type != 2)
                    topInstrNode = topInstrNode.getNext();
                topVisibleInstructionAddress = ((Instruction)topInstrNode.value.obj).getAddress();
            }
        }

        // Change top line node.
        codeView.setTopLineNode(topLineNode);

        // Update display.
        updateDisplay();
    }

    /**
     * Ensure that a specific instruction is visible.
     * Scroll the code view, if necessary, so that the specified instruction becomes a visible
     * instruction in documents lines list.
     *
     * @param address                the instruction address.
     * @return {@code true} if the instruction wasn't visible and we had to update the display
     *         so that it is now visible, {@code false} if it was already visible and the
     *         display wasn't updated.
     * @throws InstructionAddressException if an invalid instruction address is specified.
     */
    protected boolean ensureInstructionIsVisible(BigInteger address)
        throws InstructionAddressException
    {
        // Maybe must scroll up; this requires showing the disassembly from that instruction.
        if (address.compareTo(topVisibleInstructionAddress) < 0)
        {
            // An address above the top cannot be reached by scrolling the held lines. The view is
            // rebuilt with that instruction as the top line, without its source lines.
            showInstructionAtTop(address, false);
            return true;
        }

        // Find the last instruction on the completely visible lines, starting from the
        // top visible instruction.
        BigInteger bottomInstructionAddress = topVisibleInstructionAddress;
        LineInformation lineInfo;
        NodeLinkedList.Node<LineInformation> curNode = codeView.getTopLineNode();
        int line = 0;
        // Only completely visible lines count, so an instruction on a partly shown bottom line is
        // treated as not visible.
        while (curNode != null && line < codeView.getCompleteLinesToShow())
        {
            lineInfo = curNode.value;
            if (lineInfo.type == 2)
                bottomInstructionAddress = ((Instruction)lineInfo.obj).getAddress();

            // Next line.
            curNode = curNode.getNext();
            line++;
        }

        // Maybe must scroll down; this requires showing the disassembly from that instruction.
        if (address.compareTo(bottomInstructionAddress) > 0)
        {
            // Number of lines to scroll if the current line holds the instruction.
            int curLine = 1;
            // On the first pass, curLine is 1 and curNode is the first line below the completely
            // visible ones. Scrolling by curLine puts the matching line on the last complete line.
            // For example, with 20 complete lines and the target on the third line below them, the
            // view scrolls by 3.
            do
            {
                if (   curNode != null
                    && curNode.value.type == 2
                    && ((Instruction)curNode.value.obj).getAddress().equals(address) )
                {
                    // Scroll
                    scrollCodeViewByLines(curLine);

                    // Clear semi-invalid lines at the bottom of the screen.
                    trimLineList();

                    // Display was updated.
                    return true;
                }

                // Next line.
                curLine++;
                curNode = (curNode != null) ? curNode.getNext() : null;
            }
            while (curNode != null);

            // Could not find the instruction to scroll to, show it as the topmost
            // instruction.
            showInstructionAtTop(address, false);
            
            // Then scroll up so it is not the top instruction, but the bottom one (unless
            // it is also the top instruction, i.e. the code view can only display one
            // instruction at a time).
            scrollCodeViewByLines(-(codeView.getCompleteLinesToShow() - 1));

            // Clear semi-invalid lines at the bottom of the screen.
            trimLineList();

            // Display was updated.
            return true;
        }
        
        // Display wasn't updated.
        return false;
    }

    /**
     * Update scroll bars (visible extent and block increment).
     */
    private void updateScrollBarExtents()
    {
        // Horizontal scroll bar.
        int horzVisibleWidth = codeView.getSize().width;
        int horzMax          = horzScrollBar.getMaximum();
        int horzValue        = horzScrollBar.getValue();
        // Pulls the value back so the visible window does not run past the maximum after the view
        // grows.
        if (horzValue + horzVisibleWidth > horzMax)
            horzScrollBar.setValue(horzMax - horzVisibleWidth);
        horzScrollBar.setVisibleAmount(horzVisibleWidth);
        // Horizontal values are pixels. A page is the visible width rounded down to whole
        // characters; for example, 305 pixels at 7 per character gives 301.
        horzScrollBar.setBlockIncrement(Math.max(1, (horzVisibleWidth / charWidth) * charWidth));
        // Vertical scroll bar.
        int vertVisibleWidth = codeView.getSize().height;
        // The vertical block increment is in lines, since the vertical bar scrolls by lines. For
        // example, 300 pixels high at 15 per line pages by 20 lines.
        vertScrollBar.setBlockIncrement(Math.max(1, vertVisibleWidth / charHeight));
    }
    
    /**
     * Invoked when the code view is resized.
     *
     * @param e                     the component event.
     */
    private void codeViewResized(ComponentEvent e)
    {
        // Update scroll bars.
        updateScrollBarExtents();

        // Let the code view handle its own resizing.
        codeView.componentResized(e);

        // Check whether more lines must be shown below. If so, then add lines.
        NodeLinkedList<LineInformation> lineList = codeView.getLineList();
        // getLinesToShow is read only after codeView.componentResized has run. When the view now
        // has more lines than the list holds from the top line down, more instructions are added
        // at the tail.
        NodeLinkedList.Node<LineInformation> topLineNode = codeView.getTopLineNode();
        
        int linesToShow                        = codeView.getLinesToShow();
        int linesAvailable = 1;
        NodeLinkedList.Node<LineInformation> curNode;
        // linesAvailable starts at 1 so the top line itself is counted; it ends as the number of
        // lines from the top to the tail.
        for (curNode = lineList.getTail() ; curNode != topLineNode ; curNode = curNode.getPrev())
            linesAvailable++;
        
        if (linesAvailable < linesToShow)
        {
            curNode = lineList.getTail();
            // An empty list, before any session is loaded, gets nothing added.
            if (curNode != null)
            {
                while (curNode.value.type != 2)
                    curNode = curNode.getPrev();
                BigInteger bottomInstructionAddress = ((Instruction)curNode.value.obj).getAddress();
                // There is room for another instruction only when the bottom instruction is below
                // the maximum end address minus one instruction. For example, with maximum 0x10000
                // and size 4, the bottom must be below 0xFFFC.
                if (bottomInstructionAddress.compareTo(
                		   Globals.gProject.getArch().getMaxEndAddress()
                		   .subtract(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()))
                		) < 0)
                {
                    // Add lines.
                    BigInteger startAddress =
                        bottomInstructionAddress.add(BigInteger.valueOf(Globals.gProject.getArch()
                        												                .getInstructionSize()));

                    // One instruction per missing line. For example, 25 lines to show with 18 held
                    // fetch 7 instructions.
                    BigInteger endAddress =
                        Globals.gProject.getArch().getMaxEndAddress()
                                .min(startAddress.add(
                                		BigInteger.valueOf((  linesToShow
                                				            - linesAvailable
                                				           )*Globals.gProject.getArch()
                                				            			   .getInstructionSize()
                                				          )
                                		));

                    // Disassemble.
                    try
                    {
                        addLines(lineList, startAddress, endAddress, Where.TAIL);
                    }
                    catch (InstructionAddressException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        
        // Update display.
        updateDisplay();
    }

    /**
     * Register and initialize event handlers.
     */
    protected void registerAndInitEvents()
    {
        // Register 'show goto instruction...' panel for specified event ID.
        try
        {
            // The handler is looked up by this method name, so renaming handleGotoInstrEvent makes
            // construction fail with a RuntimeException.
            Globals.gUIManager.registerEventHandler(EVENT_GOTO_INSTRUCTION,
                                                    this,
                                                    "handleGotoInstrEvent");
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        
        // This action should be disabled by default.
        Action action = Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION);

        // Set action text & description.
        action.putValue(Action.NAME,
                        "Goto instruction...");
        action.putValue(Action.SHORT_DESCRIPTION,
                        "Specify an instruction address or label to display in the disassembly view.");
        
        // Stays disabled until onSessionStart enables it.
        action.setEnabled(false);
    }
    
    /**
     * Create the context pop-up menu for the code view.
     */
    protected JPopupMenu createCodeViewPopupMenu()
    {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

        // 'Show instruction words' menu item.
        menuItemShowInstrWords = new JCheckBoxMenuItem("Show instruction words", true);
        menuItemShowInstrWords.addActionListener(
                          new ActionListener()
                              {
                                  @Override
                                  public void actionPerformed(ActionEvent e)
                                  {
                                      // Only the drawing changes, so a repaint is enough and the
                                      // line list is kept.
                                      codeView.setShowInstructionWords(menuItemShowInstrWords.isSelected());
                                      updateDisplay();
                                  }
                              }
                                                );
        menuBuilder.addMenuItem(menuItemShowInstrWords);

        // 'Show source code' menu item.
        menuItemShowSourceCode = new JCheckBoxMenuItem("Show source code", true);
        menuItemShowSourceCode.addActionListener(
                          new ActionListener()
                              {
                                  @Override
                                  public void actionPerformed(ActionEvent e)
                                  {
                                      // Update showSourceCode flag.
                                      showSourceCode = menuItemShowSourceCode.isSelected();
                                      // Update top instruction and line nodes.
                                      NodeLinkedList.Node<LineInformation> curNode = codeView.getTopLineNode();
                                      if (curNode == null) // If document is empty or hasn't been loaded.
                                          return;

                                      // Counts the lines above the first instruction at or below
                                      // the top line, so the same number can be restored after the
                                      // rebuild.
                                      int linesDiff = 0;
                                      while (curNode.value.type != 2)
                                      {
                                          curNode = curNode.getNext();
                                          ++linesDiff;
                                      }
                                      try
                                      {
                                          // Loaded lines keep the source lines they were built
                                          // with, so the list is rebuilt from this instruction
                                          // under the new setting.
                                          showInstructionAtTop(((Instruction)curNode.value.obj).getAddress(), false);
                                      }
                                      catch (InstructionAddressException ex)
                                      {
                                          throw new RuntimeException(ex);
                                      }
                                      // If more lines were above that first instruction,
                                      // adjust top line node accordingly.
                                      scrollCodeViewByLines(-linesDiff);
                                  }
                              }
                                             );
        menuBuilder.addMenuItem(menuItemShowSourceCode);

        // Separator.
        menuBuilder.addSeparator();

        // 'Goto instruction...' menu item.
        menuBuilder.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION)); 

        return popupMenu;
    }

    /**
     * Update the code view and the left bar to reflect changes
     * (e.g. when another instruction is highlighted).
     */
    protected void updateDisplay()
    {
        // Redraw code view panel.
        codeView.repaint();

        // Synchronize bars with new top line node in code view panel.
        leftBar.syncWithLineList(codeView.getTopLineNode());
    }

    /**
     * Which end of the line list addLines adds to.
     */
    protected enum Where
    {
        HEAD,
        TAIL
    }

    protected NodeLinkedList.Node<LineInformation> addLines(NodeLinkedList<LineInformation> lineList,
                                                            BigInteger startAddress,
                                                            BigInteger endAddress,
                                                            Where where)
        throws InstructionAddressException
    {
        // Disassemble the specified range of addresses.
        Disassembler disassembler = Globals.gDebuggingSessionManager.getDebugger().getDisassembler();
        Instruction[] instrs = null;
        try
        {
            instrs = disassembler.disassemble(startAddress, endAddress);
        }
        catch (DebuggerException e)
        {
            // Nothing to do.
        }
        catch (MemoryAddressException e)
        {
            // A MemoryAddressException is not absorbed; it propagates unchecked.
            throw new RuntimeException(e);
        }
        // When the disassembler fails with a DebuggerException, an empty array with one slot per
        // instruction is used instead. For example, 0x100 to 0x110 with size 4 gives 4 slots. The
        // range length must fit in an int.
        if (instrs == null)
            instrs = new Instruction[endAddress.subtract(startAddress).intValue()
                                     / Globals.gProject.getArch().getInstructionSize()];

        // Pad empty instructions & set missing instruction addresses'.
        BigInteger curAddress = startAddress;
        BigInteger addressIncrement = BigInteger.valueOf(Globals.gProject.getArch()
        																              .getInstructionSize());
        // Slot i stands for startAddress + i * instruction size. Any null slot, from a failed read
        // or a gap in the result, becomes an InvalidInstruction at that address, so the list keeps
        // one instruction line per address.
        for (int i = 0; i < instrs.length; i++)
        {
            // Create invalid instructions when needed.
            if (instrs[i] == null)
                instrs[i] = new InvalidInstruction(curAddress);
            curAddress = curAddress.add(addressIncrement);
        }

        // Add the instructions.
        switch (where)
        {
            case HEAD :
                return addLinesToHead(lineList, instrs);
            case TAIL :
                return addLinesToTail(lineList, instrs);
        }
        
        return null;
    }

    /**
     * The first node goes in with a null predecessor and each later one after the previous
     * instruction node. This keeps the batch in ascending order ahead of the old head, whose own
     * extra lines stay with it. Returns the new head.
     */
    protected NodeLinkedList.Node<LineInformation> addLinesToHead(NodeLinkedList<LineInformation> lineList,
                                                                  Instruction[] instrs)
    {
        NodeLinkedList.Node<LineInformation> nodePrev = null;
        LineInformation lineInfo;
        NodeLinkedList.Node<LineInformation> newNode;
        for (int instrIndex = 0; instrIndex < instrs.length; ++instrIndex)
        {
            // Create new instruction line (type 2) inside the list, after nodePrev.
            lineInfo = new LineInformation(2,
                                           instrs[instrIndex]);
            newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
            lineList.addAfter(nodePrev, newNode);

            // Add additional instruction information (symbol name or source code line).
            addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

            nodePrev = newNode;
        }

        // Return the head of the line list.
        return lineList.getHead();
    }
        
    /**
     * Appends in ascending order. Returns the first added instruction node, or null when instrs is
     * empty.
     */
    protected NodeLinkedList.Node<LineInformation> addLinesToTail(NodeLinkedList<LineInformation> lineList,
                                                                 Instruction[] instrs)
    {
        NodeLinkedList.Node<LineInformation> firstAdded = null;
        LineInformation lineInfo;
        NodeLinkedList.Node<LineInformation> newNode;
        for (int instrIndex = 0; instrIndex < instrs.length; ++instrIndex)
        {
            // Create new instruction line (type 2) at the tail of the list.
            lineInfo = new LineInformation(2,
                                           instrs[instrIndex]); 
            newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
            lineList.addToTail(newNode);

            // Add additional instruction information (symbol name or source code line).
            addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

            // Remember the first, returned node.
            if (firstAdded == null)
                firstAdded = newNode;
        }

        // Return first new instruction line node.
        return firstAdded;
    }

    /**
     * Inserts the symbol and source lines that belong to instr directly before its instruction
     * node. This keeps the line list made of groups that each end in an instruction line (type 2).
     * So the tail is always an instruction, and a forward search from any line reaches one.
     * showSourceCode is read only here, so changing it affects only lines added afterwards.
     */
    protected void addAdditionalInstructionLines(NodeLinkedList<LineInformation> lineList,
                                                 Instruction instr,
                                                 NodeLinkedList.Node<LineInformation> instrNode)
    {
        // Sanity check.
        if (instr == null)
            return;

        // Symbol and/or source nodes keep track of additional instructions' lines added to
        // the code view panel. These line information nodes are always added *before* the
        // instruction line that they describe.
        NodeLinkedList.Node<LineInformation> lastNodeAdded = instrNode;

        // Lookup instruction label.
        String symbol = Globals.gDebuggingSessionManager.getDebugger()
        															   .getSymbols()
        															   .lookupSymbol(instr.getAddress());
        if (symbol != null)
        {
            // Add symbol/label line entry (type 0).
            LineInformation lineInfo = new LineInformation(0,
                                                           symbol);
            NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
            lineList.addBefore(lastNodeAdded, newNode);
            lastNodeAdded = newNode;
        }

        // Lookup instruction source code.
        if (showSourceCode)
        {
            String[] sourceCode = Globals.gDebuggingSessionManager.getDebugger().getSourceCode()
                    .getSourceCodeLines(instr.getAddress());
            if (sourceCode != null)
            {
                // Source lines are walked backwards and each is inserted before the previous
                // insertion, so they keep their original order. The symbol line was inserted
                // first, so the final group reads: source lines, symbol, instruction. For example,
                // lines {a, b} with symbol s give a, b, s, instr.
                for (int line = sourceCode.length - 1; line >= 0; --line)
                {
                    // Add source code line entry (type 1).
                    LineInformation lineInfo = new LineInformation(1,
                                                                   sourceCode[line]);
                    NodeLinkedList.Node<LineInformation> newNode = new NodeLinkedList.Node<LineInformation>(lineInfo);
                    lineList.addBefore(lastNodeAdded, newNode);
                    lastNodeAdded = newNode;
                }
            }
        }
    }
    
    /**
     * Remove invalid lines from the line list.
     */
    protected void trimLineList()
    {
        // Find & remove spurious source lines at the top of the list.
        NodeLinkedList<LineInformation> lineList = codeView.getLineList();
        // Runs after scrolling ends, so the list keeps only the top group and the visible lines,
        // up to one instruction past the bottom.
        NodeLinkedList.Node<LineInformation> node = codeView.getTopLineNode();
        NodeLinkedList.Node<LineInformation> nodePrev;
        if (node == null)
            return;
        do
        {
            nodePrev = node.getPrev();
            // Walks up from the top line to the first line after the preceding instruction, so the
            // symbol and source lines of the top group are kept.
            if (nodePrev != null && nodePrev.value.type == 2)
                break;
            node = nodePrev;
        }
        while (node != null);
        // Everything from the head to the instruction above the top group is dropped. If the walk
        // reached the head, there is nothing above to drop.
        if (node != null && node.getPrev() != null)
            lineList.unlink(lineList.getHead(), node.getPrev());

        // Remove invalid entries after the last visible instruction.
        int linesToShow = codeView.getLinesToShow();
        node = codeView.getTopLineNode();
        int line = 0;
        while (node != null && line < linesToShow)
        {
            node = node.getNext();
            ++line;
        }
        // Past the visible lines, the list is kept up to the next instruction line so it still
        // ends on an instruction. Everything after that line is dropped.
        while (node != null && node.value.type != 2)
            node = node.getNext();
        if (node != null && node.getNext() != null)
            lineList.unlink(node.getNext(), lineList.getTail());
    }
    
    /**
     * Initialize the layout of the various components in the form.
     */
    protected void initLayout()
    {
        // Create components.
        vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
        horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
        codeView = new CodeView(this);
        leftBar = new LeftBar();
        gotoInstrPnl = new GotoInstructionPanel(this);

        // Create layout.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // Get the prefered sizes of the various objects (if applicable).
        int leftColWidth  = leftBar.getPreferredSize().width;
        int rightColWidth = vertScrollBar.getPreferredSize().width;
        int bottomRowHeight = horzScrollBar.getPreferredSize().height;
        
        // Initialize horizontal groups.
        GroupLayout.SequentialGroup horzTopGroup;   // For top-most bar (goto instruction panel).
        GroupLayout.SequentialGroup horzMidGroup;   // For middle-portion (left bar, code view, scroll bar).
        GroupLayout.SequentialGroup horzBotGroup;   // For bottom-most bar (horizontal scroll bar).
        horzTopGroup = layout.createSequentialGroup();
        horzTopGroup.add(gotoInstrPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzMidGroup = layout.createSequentialGroup();
        horzMidGroup.add(leftBar   , GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        horzMidGroup.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzMidGroup.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        horzBotGroup = layout.createSequentialGroup();
        // The bottom row pads the horizontal scroll bar with the widths of the left bar and
        // vertical scroll bar, so it spans only the code view.
        horzBotGroup.add(leftColWidth, leftColWidth, leftColWidth);   // Same size as left col in middle portion.
        horzBotGroup.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        horzBotGroup.add(rightColWidth, rightColWidth, rightColWidth);   // Same size as right col in middle portion.
        layout.setHorizontalGroup(layout.createParallelGroup()
                                        .add(horzTopGroup)
                                        .add(horzMidGroup)
                                        .add(horzBotGroup)
                                 );
        
        // Initialize vertical groups.
        GroupLayout.SequentialGroup vertTopGroup;   // For top-most bar (goto instruction panel).
        GroupLayout.ParallelGroup vertMidGroup;   // For middle-portion (left bar, code view, scroll bar).
        GroupLayout.ParallelGroup vertBotGroup;   // For bottom-most bar (horizontal scroll bar).
        vertTopGroup = layout.createSequentialGroup();
        vertTopGroup.add(gotoInstrPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        vertMidGroup = layout.createParallelGroup();
        vertMidGroup.add(leftBar   , 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertMidGroup.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertMidGroup.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vertBotGroup = layout.createParallelGroup();
        // These fixed gaps make the bottom row the horizontal scroll bar's preferred height.
        vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
        vertBotGroup.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        vertBotGroup.add(bottomRowHeight, bottomRowHeight, bottomRowHeight);
        layout.setVerticalGroup(layout.createSequentialGroup()
                                      .add(vertTopGroup)
                                      .add(vertMidGroup)
                                      .add(vertBotGroup)
                               );
    }

	/**
	 * Debug check that logs an error for every instruction line whose address is not exactly one
	 * instruction after the previous one. Requires at least one instruction line in the list.
	 */
	private void _DBG_VERIFY_LINE_LIST()
	{
		// Verify.
		NodeLinkedList.Node<LineInformation> curNode;
		LineInformation lineInfo;
		for (curNode = codeView.getLineList().getHead();
				curNode.value.type != 2;
				curNode = curNode.getNext()) ;
		BigInteger instrAddress = ((Instruction)curNode.value.obj).getAddress();
		curNode = curNode.getNext();
		instrAddress = instrAddress.add(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()));
		while (curNode != null)
		{
			lineInfo = curNode.value;
			if (lineInfo.type == 2)
			{
				BigInteger instrAddress2 = ((Instruction)lineInfo.obj).getAddress();
				if (!instrAddress2.equals(instrAddress))
					Logger.error("DEBUG ERROR: missing instruction address @ "
							+ Globals.gProject.getArch().convertMemoryAddressValueToString(instrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
							+ "; found " + Globals.gProject.getArch().convertMemoryAddressValueToString(instrAddress2, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
							+ "instead.");
				instrAddress = instrAddress.add(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize()));
			}
			curNode = curNode.getNext();
		}
	}

	private void initComponents() {
		// This null layout is replaced by a GroupLayout in initLayout.
		setLayout(null);

		setBackground(new Color(255, 255, 255));
		// The constructor measures character size from this font, so it must be set before that.
		setFont(new Font("Monospaced", 0, 12));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				formMouseClicked(evt);
			}
		});
	}

	private void formMouseClicked(MouseEvent evt) {
	}

}
