/*
 * Draws a narrow gutter beside the disassembly listing that marks breakpoints on each visible
 * instruction line and lets the user change them with the mouse. The owner passes in the first
 * visible line node through syncWithLineList. Both paint and mouseClicked walk the linked list
 * from that node, one lineHeight per row, and treat only type-2 lines as instructions. Left clicks
 * and the popup menu change breakpoints through the global debugger's Breakpoints, whose listener
 * callbacks then cause repaints. Session and debug-action events enable or disable the four popup
 * items, and mouseClicked reads menuItemAdd's enabled state to decide whether a left click does
 * anything.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

import org.jdesktop.layout.GroupLayout;

public class LeftBar extends JPanel implements MouseListener, BreakpointListener, SessionListener, DebugEventListener {
    /**
     * Side length of each breakpoint marker in pixels, derived from the font in getPreferredSize.
     */
    protected int circleDiameter;
    /**
     * lineHeight maps a y coordinate to a row and must match the row height of the listing. Both
     * values are set only in getPreferredSize, so they stay zero until layout has asked for the
     * preferred size.
     */
    protected int lineHeight, vertOffset;
    /**
     * First visible line of the listing, kept by reference from syncWithLineList. While it is
     * null, paint draws only the background and clicks are ignored.
     */
    protected NodeLinkedList.Node<CodeView.LineInformation> topLineNode;
    /**
     * Instruction address under the last click. The popup item actions read it later, so the right
     * click that opens the menu must have set it first.
     */
    protected BigInteger mouseAtInstrAddress;
    protected JPopupMenu breakpointPopupMenu;
    /**
     * Assigned in createBreakpointPopupMenu; their enabled state is toggled as a group by session
     * and debug-action events.
     */
    protected JMenuItem menuItemAdd, menuItemRemove, menuItemEnable, menuItemDisable;

    /**
     * Listens to its own mouse events and to the session manager. All items start disabled, so
     * left clicks are ignored until onSessionStart enables them.
     */
    public LeftBar() {
        initComponents(); 
        addMouseListener(this);
        Globals.gDebuggingSessionManager.addSessionListener(this);
        // Must run before the setEnabled calls below, because createBreakpointPopupMenu is what
        // assigns the four menu item fields.
        breakpointPopupMenu = createBreakpointPopupMenu();
        menuItemAdd.setEnabled(false);
        menuItemEnable.setEnabled(false);
        menuItemDisable.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }
    
    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        lineHeight = fm.getHeight();
        circleDiameter = Math.min(fm.getAscent(), lineHeight - 2);
        vertOffset = (lineHeight - circleDiameter)/2;
        Dimension dimen = super.getPreferredSize();
        // One pixel of margin on each side of the marker, matching the x of 1 used in paint.
        dimen.width = circleDiameter + 2;
        return dimen;
    }

    /**
     * Shared by all three marker shapes drawn in paint.
     */
    public static final Color BREAKPOINT_CIRCLE_COLOR = new Color(0xc0, 0x00, 0x00);
    
    // START MouseListener
    @Override
    public void mouseClicked(MouseEvent e) {
        boolean changed;

        // No listing has been synced, or the session was cleared, so there is no row to map the
        // click to.
        if (topLineNode == null) { return; }

        // Reset so that a click on a non-instruction row, or past the end of the list, leaves it
        // null and the rest of the method does nothing.
        mouseAtInstrAddress = null;
        // assumes all lines have the same height
        int y = e.getY();
        // Integer division picks the row: with lineHeight 15, y = 47 gives row 3, so the loop
        // below advances three nodes from topLineNode.
        int lineClicked = y/lineHeight;
        NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
        int line = 0;
        // Stops early if the list has fewer rows than the click position, leaving curNode null.
        while (curNode != null && line < lineClicked) {
            curNode = curNode.getNext();
            line++;
        }
        // line type 2 holds an instruction
        if (curNode != null && curNode.value.type == 2) {
            Instruction instr = (Instruction)curNode.value.obj;
            mouseAtInstrAddress = instr.getAddress();
        }
        if (mouseAtInstrAddress != null) {
            changed = false;
            // menuItemAdd doubles as the gate: it is enabled only during a session and outside
            // debug actions, so left clicks are ignored at other times.
            if (e.getButton() == MouseEvent.BUTTON1 && menuItemAdd.isEnabled()) { // left button
                // breakpoint type 0 is an instruction breakpoint, type 4 a source-level one
                Breakpoints breakpoints = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints();
                Breakpoint breakpoint = breakpoints.getBreakpoint(0, mouseAtInstrAddress);
                Breakpoint sourceBreakpoint = breakpoints.getBreakpoint(4, mouseAtInstrAddress);
                try {
					// A source-level breakpoint takes precedence. A left click on it removes it
					// through the source breakpoint manager, not through Breakpoints, and any
					// type-0 breakpoint at the same address is left untouched.
					if (sourceBreakpoint != null) {
					    SourceLevelBreakpointManager sourceBreaks = Globals.gDebuggingSessionManager.getSourceBreakpointManager();
					    sourceBreaks.removeBreakpoint(mouseAtInstrAddress);
					    changed = true;
					} else if (breakpoint != null) {	// if there is already a breakpoint at the address we just clicked...
					    // For a type-0 breakpoint, repeated left clicks cycle through no
					    // breakpoint, then enabled, then removed. A disabled one becomes enabled
					    // rather than removed.
					    if (breakpoint.isEnabled()) {	// if the breakpoint is enabled, remove it. otherwise (if it's disabled), enable it.
					        breakpoints.removeBreakpoint(breakpoint);
					        changed = true;
					    } else {
					        breakpoint.setEnabled(true);
					        changed = true;
					    }
					} else {							// if there is no breakpoint at the address we just clicked, add a new one.
						try {
							breakpoints.addBreakpoint(0, mouseAtInstrAddress);
							changed = true;
						} catch (BreakpointAddressException ex) {
							// An address rejected by addBreakpoint is rethrown unchecked and
							// propagates out of the Swing event handler instead of being logged.
							throw new RuntimeException(ex);
						}
					}
				} catch (DebuggerException ex) {
					// Returning here skips the repaint, since the breakpoint state may not have
					// changed.
					Logger.error("ERROR: Could not set breakpoint state. (" + ex + ")");
					return;
				} 
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                Breakpoint breakpoint = null;
                // Outside a session the debugger or its breakpoints may be absent; the menu is
                // then shown with only Add visible, which is disabled at that point.
                if (Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().getBreakpoints() != null) {
                    breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
                }
                if (breakpoint == null) {
                    menuItemAdd.setVisible(true);
                    menuItemEnable.setVisible(false);
                    menuItemDisable.setVisible(false);
                    menuItemRemove.setVisible(false);
                } else {
                    menuItemAdd.setVisible(false);
                    menuItemRemove.setVisible(true);
                    menuItemEnable.setVisible(!breakpoint.isEnabled());
                    menuItemDisable.setVisible(breakpoint.isEnabled());
                }
                // Only shows the menu; the chosen item acts later on the mouseAtInstrAddress set
                // above.
                breakpointPopupMenu.show(LeftBar.this, e.getX(), e.getY());
            }
            // Repaints at once; the BreakpointListener callbacks may also repaint for type-0
            // changes.
            if (changed) {
                repaint();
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
    }
    @Override
    public void mouseReleased(MouseEvent e) {
    }
    // END MouseListener
    
    // START SessionListener
    @Override
    public void onSessionPreStart() {}
    @Override
    public void onSessionStart() {
        // Registration here is paired with removal in onSessionEnd, so the bar receives debugger
        // and breakpoint events only for the running session.
        Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpointListener(this);
        menuItemAdd.setEnabled(true);
        menuItemEnable.setEnabled(true);
        menuItemDisable.setEnabled(true);
        menuItemRemove.setEnabled(true);
    }
    @Override
    public void onSessionPreEnd() {}
    @Override
    public void onSessionEnd() {
        Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpointListener(this);
        menuItemAdd.setEnabled(false);
        menuItemEnable.setEnabled(false);
        menuItemDisable.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }
    @Override
    public void onSessionClear() {
        // Dropping the node stops paint and mouseClicked from walking a listing that belongs to
        // the cleared session.
        topLineNode = null;
        repaint();
    }
    // END SessionListener
    
    // START BreakpointListener
    @Override
    public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint) {
        // Only instruction breakpoints (type 0) trigger a repaint from these callbacks.
        if (breakpoint.getType() == 0) {
            repaint();
        }
    }
    @Override
    public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint) {
        if (breakpoint.getType() == 0) {
            repaint();
        }
    }
    @Override
    public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint) {
        if (breakpoint.getType() == 0) {
            repaint();
        }
    }
    // END BreakpointListener

    // START DebugEventListener

    @Override
    public void onDebugActionStart(Debugger debugger) {
        // Disabling the items during a debug action also blocks left-click toggling, because
        // mouseClicked checks menuItemAdd.
        menuItemAdd.setEnabled(false);
        menuItemEnable.setEnabled(false);
        menuItemDisable.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }
    @Override
    public void onDebugActionEnd(Debugger debugger) {
        // Re-enabled together when the action finishes, which restores the state set by
        // onSessionStart.
        menuItemAdd.setEnabled(true);
        menuItemEnable.setEnabled(true);
        menuItemDisable.setEnabled(true);
        menuItemRemove.setEnabled(true);
    }
    
    @Override
    public void onSingleStepStart(Debugger debugger) {}
    @Override
    public void onSingleStepEnd(Debugger debugger) {}
    
    @Override
    public void onStepIntoStart(Debugger debugger) {}
    @Override
    public void onStepIntoEnd(Debugger debugger) {}

    @Override
    public void onContinueStart(Debugger debugger) {}
    @Override
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {}

    @Override
    public void onStepOverStart(Debugger debugger) {}
    @Override
    public void onStepOverEnd(Debugger debugger) {}

    @Override
    public void onStepOutStart(Debugger debugger) {}
    @Override
    public void onStepOutEnd(Debugger debugger) {}

    @Override
    public void onSystemReset(Debugger debugger) {}
    
    // END DebugEventListener

    public void syncWithLineList(NodeLinkedList.Node<CodeView.LineInformation> topLineNode) {
        // Repainting at once keeps the markers aligned with the listing after it scrolls or
        // changes.
        this.topLineNode = topLineNode;
        repaint();
    }
    
    @Override
    public void paint(Graphics g) {
        Dimension size = getSize();

        g.setColor(getBackground());
        // The whole area is filled first, so markers from the previous scroll position do not
        // remain on screen.
        g.fillRect(0, 0, size.width, size.height);

        if (topLineNode == null) {
            return;
        }
        int topY = 0;
        NodeLinkedList.Node<CodeView.LineInformation> curNode = topLineNode;
        Instruction instr;
        Breakpoint breakpoint, sourceBreakpoint;
        // Stops at the bottom edge: with a height of 300 and lineHeight 15, at most 20 rows are
        // examined even if the list is longer.
        while (curNode != null && topY < size.height) {
            if (curNode.value.type == 2) {
                instr = (Instruction)curNode.value.obj;
                breakpoint = null;
                sourceBreakpoint = null;
                // Both breakpoint types are looked up for each visible instruction on every paint.
                if (Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().getBreakpoints() != null) {
                    breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(0, instr.getAddress());
                    sourceBreakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(4, instr.getAddress());
                }
                // filled circle: enabled, outlined circle: disabled, square: source-level breakpoint
                if (breakpoint != null) {
                    if (breakpoint.isEnabled()) {
                        g.setColor(BREAKPOINT_CIRCLE_COLOR);
                        // Centred vertically in the row: with topY 30, lineHeight 15 and diameter
                        // 12, the top is at 31.
                        g.fillOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
                    } else {
                        g.setColor(BREAKPOINT_CIRCLE_COLOR);
                        g.drawOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
                    }
                } else if (sourceBreakpoint != null) {
                    g.setColor(BREAKPOINT_CIRCLE_COLOR);
                    g.fillRect(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
                }
            }
            // topY advances for every row, including non-instruction rows, so the markers stay
            // aligned with the listing's lines.
            curNode = curNode.getNext();
            topY += lineHeight;
        }
    }
    /**
     * Each item action works on mouseAtInstrAddress and looks up only the type-0 breakpoint there,
     * so a menu opened over a source-level breakpoint acts on instruction breakpoints only.
     */
    protected JPopupMenu createBreakpointPopupMenu()
    {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);
        menuItemAdd = new JMenuItem("Add");
        menuItemAdd.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Adds a new enabled-state instruction breakpoint, which then triggers
                        // onBreakpointAdded and a repaint.
                        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().addBreakpoint(0, mouseAtInstrAddress);
                    } catch (BreakpointAddressException ex) {
                        throw new RuntimeException(ex);
                    } catch (DebuggerException ex) {
                        // Failures are logged with the address formatted as unsigned hexadecimal
                        // by the project's architecture.
                        Logger.error("ERROR: Could not add breakpoint @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
                    }
                }
            });
        menuBuilder.addMenuItem(menuItemAdd);
        menuItemEnable = new JMenuItem("Enable");
        menuItemEnable.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The breakpoint is looked up again when the item is chosen, not taken from
                    // the moment the menu opened.
                    Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
                    try {
                        breakpoint.setEnabled(true);
                    } catch (DebuggerException ex) {
                        Logger.error("ERROR: Could not enable breakpoint @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
                    }
                }
            });
        menuBuilder.addMenuItem(menuItemEnable);
        menuItemDisable = new JMenuItem("Disable");
        menuItemDisable.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same lookup as Enable, but clears the enabled flag;
                    // onBreakpointEnableChanged then repaints.
                    Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
                    try {
						breakpoint.setEnabled(false);
					} catch (DebuggerException ex) {
						Logger.error("ERROR: Could not djsable breakpoint @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
					}
                }
            });
        menuBuilder.addMenuItem(menuItemDisable);
        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Looked up at action time; removal goes through Breakpoints, which notifies
                    // onBreakpointRemoved.
                    Breakpoint breakpoint = Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().getBreakpoint(0, mouseAtInstrAddress);
                    try {
						Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
					} catch (DebuggerException ex) {
						Logger.error("ERROR: Could not remove breakpoint @ " + Globals.gProject.getArch().convertMemoryAddressValueToString(mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ". (" + ex + ")");
					}
                }
            });
        menuBuilder.addMenuItem(menuItemRemove);
        // The returned menu is the one mouseClicked shows on a right click.
        return popupMenu;
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        mnuBreakpoint = new javax.swing.JPopupMenu();
        mnuBreakpoint_Add = new javax.swing.JMenuItem();
        mnuBreakpoint_Enable = new javax.swing.JMenuItem();
        mnuBreakpoint_Disable = new javax.swing.JMenuItem();
        mnuBreakpoint_Remove = new javax.swing.JMenuItem();

        mnuBreakpoint_Add.setMnemonic('A');
        mnuBreakpoint_Add.setText("Add breakpoint");
        mnuBreakpoint_Add.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuBreakpoint_AddActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Add);

        mnuBreakpoint_Enable.setMnemonic('E');
        mnuBreakpoint_Enable.setText("Enable breakpoint");
        mnuBreakpoint_Enable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuBreakpoint_EnableActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Enable);

        mnuBreakpoint_Disable.setMnemonic('D');
        mnuBreakpoint_Disable.setText("Disable breakpoint");
        mnuBreakpoint_Disable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuBreakpoint_DisableActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Disable);

        mnuBreakpoint_Remove.setMnemonic('R');
        mnuBreakpoint_Remove.setText("Remove breakpoint");
        mnuBreakpoint_Remove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuBreakpoint_RemoveActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Remove);

        // This font drives the metrics read in getPreferredSize, so changing it changes the row
        // height used to map clicks.
        setBackground(new java.awt.Color(225, 225, 225));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setFont(new Font("Monospaced", 0, 12));

        // The layout holds no child components; getPreferredSize keeps its height but replaces the
        // width of 26 with circleDiameter + 2.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 26, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 298, Short.MAX_VALUE)
        );
    }// </editor-fold>                        

    private void mnuBreakpoint_DisableActionPerformed(java.awt.event.ActionEvent evt) {                                                      
    }                                                     

    private void mnuBreakpoint_EnableActionPerformed(java.awt.event.ActionEvent evt) {                                                     
    }                                                    

    private void mnuBreakpoint_RemoveActionPerformed(java.awt.event.ActionEvent evt) {                                                     
    }                                                    

    private void mnuBreakpoint_AddActionPerformed(java.awt.event.ActionEvent evt) {                                                  
    }                                                 
    // Variables declaration - do not modify                     
    javax.swing.JPopupMenu mnuBreakpoint;
    javax.swing.JMenuItem mnuBreakpoint_Add;
    javax.swing.JMenuItem mnuBreakpoint_Disable;
    javax.swing.JMenuItem mnuBreakpoint_Enable;
    javax.swing.JMenuItem mnuBreakpoint_Remove;
    // End of variables declaration                   
    
}
