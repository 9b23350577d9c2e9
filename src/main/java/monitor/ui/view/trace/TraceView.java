/*
 * Shows the debugger's trace in a scrollable panel, either as the sequence with debug events or as
 * the pure sequence, chosen from a popup menu. The view registers with the session manager when
 * built; on session start, if the debugger has a trace, it also listens for debug actions and
 * trace updates. Each finished trace update rebuilds both SequenceRenderInfo objects and hands the
 * selected one to TraceRenderPanel, keeping the scroll position. Session, trace-update and
 * debug-action callbacks enable and disable the menu items, so the menu is only active between
 * updates and runs. Arrow and page keys scroll the viewport once a mouse press has given this
 * panel focus.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;

/**
 * Session callbacks attach and detach the trace listeners, trace callbacks rebuild the display,
 * and key and mouse callbacks handle scrolling and focus.
 */
public class TraceView extends JPanel
    implements SessionListener, DebugEventListener, TraceListener, KeyListener,
               MouseListener
{
    /**
     * Cell metrics are measured once in the constructor from the 12-point monospaced font set in
     * initComponents; the width is that of a space, and later font changes do not update them.
     */
    protected final int charWidth;
    protected final int charHeight;
    protected final int charAscent;
    /**
     * Both render infos are cached so that toggling "Show debug events" swaps them without
     * regenerating; both are null until the first completed update, and again after a session
     * start, a session clear or "Clear trace sequences".
     */
    protected SequenceRenderInfo debugSeqRenderInfo;
    protected SequenceRenderInfo pureSeqRenderInfo;
    protected TraceRenderPanel traceRenderPanel;
    protected JScrollBar horzScrollBar;
    protected JScrollBar vertScrollBar;
    /**
     * Keeps the user's choice across trace updates, so each update shows the same kind of sequence
     * as before.
     */
    protected boolean showDebugSeq;

    /**
     * These fields are assigned in createPopupMenu, so the constructor must call it before
     * touching them.
     */
    protected JCheckBoxMenuItem menuItemShowDebugEvents;
    protected JMenuItem menuItemEnableTrace;
    protected JMenuItem menuItemDisableTrace;
    protected JMenuItem menuItemClearSequences;

    public TraceView() {
        initComponents();

        // initComponents must run first: it creates scrollPane and sets the font that
        // getFontMetrics measures below.
        traceRenderPanel = new TraceRenderPanel();

        scrollPane.setViewportView(traceRenderPanel);
        // Matching the viewport background to the render panel makes any area outside the panel
        // look the same as the panel.
        scrollPane.getViewport().setBackground(
            traceRenderPanel.getBackground());
        scrollPane.getViewport().setScrollMode(Viewport.SIMPLE_SCROLL_MODE);
        horzScrollBar = scrollPane.getHorizontalScrollBar();
        vertScrollBar = scrollPane.getVerticalScrollBar();

        FontMetrics fm = getFontMetrics(getFont());
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        charAscent = fm.getMaxAscent();

        Globals.gDebuggingSessionManager.addSessionListener(this);

        addKeyListener(this);
        addMouseListener(this);
        // A press on the render panel or the scroll pane also requests focus for this panel, which
        // is the key listener, so keys can scroll.
        traceRenderPanel.addMouseListener(this);
        scrollPane.addMouseListener(this);

        JPopupMenu popupMenu = createPopupMenu();
        traceRenderPanel.setComponentPopupMenu(popupMenu);

        // Start with only "Enable trace" visible and every item disabled until a session with a
        // trace starts.
        showDebugSeq = true;
        menuItemShowDebugEvents.setSelected(showDebugSeq);
        menuItemShowDebugEvents.setEnabled(false);
        menuItemEnableTrace.setEnabled(false);
        menuItemEnableTrace.setVisible(true);
        menuItemDisableTrace.setEnabled(false);
        menuItemDisableTrace.setVisible(false);
        menuItemClearSequences.setEnabled(false);
    }

    public void onSessionPreStart() {
        // Nothing to do
    }

    public void onSessionStart() {
        // Without a trace the view stays inert: no listeners are added and the menu stays
        // disabled.
        if (Globals.gDebuggingSessionManager.getDebugger().getTrace() != null) {
            Globals.gDebuggingSessionManager.getDebugger().
                addDebugEventListener(this);
            Trace trace = Globals.gDebuggingSessionManager.getDebugger().
                getTrace();
            trace.addTraceListener(this);

            menuItemShowDebugEvents.setEnabled(true);
            menuItemEnableTrace.setEnabled(true);
            // Exactly one of the enable and disable items is visible, matching the trace's current
            // state.
            menuItemEnableTrace.setVisible(!trace.isEnabled());
            menuItemDisableTrace.setEnabled(true);
            menuItemDisableTrace.setVisible(trace.isEnabled());
            menuItemClearSequences.setEnabled(true);

            // Discard the previous session's render infos so nothing stale is drawn.
            debugSeqRenderInfo = null;
            pureSeqRenderInfo = null;
            setSequenceRenderingInfo(null);
        }
    }

    public void onSessionPreEnd() {
        // Nothing to do
    }

    public void onSessionEnd() {
        // Only listeners and enabled states change here; item visibility and the last rendering
        // stay as they were.
        if (Globals.gDebuggingSessionManager.getDebugger().getTrace() != null) {
            Globals.gDebuggingSessionManager.getDebugger().
                removeDebugEventListener(this);
            Trace trace = Globals.gDebuggingSessionManager.getDebugger().
                getTrace();
            trace.removeTraceListener(this);

            menuItemShowDebugEvents.setEnabled(false);
            menuItemEnableTrace.setEnabled(false);
            menuItemDisableTrace.setEnabled(false);
            menuItemClearSequences.setEnabled(false);
        }
    }

    public void onSessionClear() {
        debugSeqRenderInfo = null;
        pureSeqRenderInfo = null;
        setSequenceRenderingInfo(null);
    }

    public void onTraceUpdateStart(Trace trace) {
        // The panel is told that an update is running, and the trace-changing items are disabled
        // until onTraceUpdateComplete.
        traceRenderPanel.setUpdateInProgress(true);
        traceRenderPanel.repaint();

        menuItemEnableTrace.setEnabled(false);
        menuItemDisableTrace.setEnabled(false);
        menuItemClearSequences.setEnabled(false);
    }

    public void onTraceUpdateComplete(Trace trace) {
        // Both sequences are rebuilt and measured, each with calculateRenderDimensions, before
        // either is displayed, so a later toggle can show the other one at once.
        debugSeqRenderInfo = generateRenderInfo(
            trace.getSequence(Trace.SequenceType.DEBUG));
        debugSeqRenderInfo.calculateRenderDimensions();
        pureSeqRenderInfo = generateRenderInfo(
            trace.getSequence(Trace.SequenceType.PURE));
        pureSeqRenderInfo.calculateRenderDimensions();

        traceRenderPanel.setUpdateInProgress(false);
        setSequenceRenderingInfo(showDebugSeq
                                 ? debugSeqRenderInfo : pureSeqRenderInfo);

        menuItemEnableTrace.setEnabled(true);
        menuItemDisableTrace.setEnabled(true);
        menuItemClearSequences.setEnabled(true);
    }

    public void onDebugActionStart(Debugger debugger) {
        // Disable trace menu while running
        menuItemEnableTrace.setEnabled(false);
        menuItemDisableTrace.setEnabled(false);
        menuItemClearSequences.setEnabled(false);
    }

    public void onDebugActionEnd(Debugger debugger) {
        // Enable trace menu after run has completed
        menuItemEnableTrace.setEnabled(true);
        menuItemDisableTrace.setEnabled(true);
        menuItemClearSequences.setEnabled(true);
    }

    public void onSingleStepStart(Debugger debugger) {
        // Nothing to do
    }

    public void onSingleStepEnd(Debugger debugger) {
        // Nothing to do
    }

    public void onContinueStart(Debugger debugger) {
        // Nothing to do
    }

    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
        // Nothing to do
    }

    public void onStepIntoStart(Debugger debugger) {
        // Nothing to do
    }

    public void onStepIntoEnd(Debugger debugger) {
        // Nothing to do
    }

    public void onStepOverStart(Debugger debugger) {
        // Nothing to do
    }

    public void onStepOverEnd(Debugger debugger) {
        // Nothing to do
    }

    public void onStepOutStart(Debugger debugger) {
        // Nothing to do
    }

    public void onStepOutEnd(Debugger debugger) {
        // Nothing to do
    }

    public void onSystemReset(Debugger debugger) {
        // Nothing to do
    }

    public void keyPressed(KeyEvent e) {
        // Scrolling starts from the current view position and subtracts the increment for up, left
        // and page up. For example, at y = 100 with a unit increment of 15, VK_UP moves to y = 85.
        // For any other key the position is unchanged and scrollTo is called with it as it is.
        Point viewPos = scrollPane.getViewport().getViewPosition();

        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                viewPos.y -= vertScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_DOWN:
                viewPos.y += vertScrollBar.getUnitIncrement(1);
                break;
            case KeyEvent.VK_LEFT:
                viewPos.x -= horzScrollBar.getUnitIncrement(-1);
                break;
            case KeyEvent.VK_RIGHT:
                viewPos.x += horzScrollBar.getUnitIncrement(1);
                break;
            case KeyEvent.VK_PAGE_UP:
                viewPos.y -= vertScrollBar.getBlockIncrement(-1);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                viewPos.y += vertScrollBar.getBlockIncrement(1);
                break;
        }
        ((Viewport)scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
    }

    public void keyReleased(KeyEvent e) {
        // Nothing to do
    }

    public void keyTyped(KeyEvent e) {
        // Nothing to do
    }

    public void mouseClicked(MouseEvent e) {
        // Nothing to do
    }

    public void mouseEntered(MouseEvent e) {
        // Nothing to do
    }

    public void mouseExited(MouseEvent e) {
        // Nothing to do
    }

    public void mousePressed(MouseEvent e) {
        // Keyboard scrolling depends on this panel having focus, and the panel only asks for it on
        // a mouse press.
        requestFocusInWindow();
    }

    public void mouseReleased(MouseEvent e) {
        // Nothing to do
    }

    /**
     * Builds the popup and assigns all four menu fields. Menu order is show-debug, enable,
     * disable, a separator, then clear.
     */
    protected JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(popupMenu);

        menuItemShowDebugEvents = new JCheckBoxMenuItem("Show debug events");
        menuItemShowDebugEvents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Uses the cached infos, so before any completed update this shows null and the
                // panel draws no sequence.
                showDebugSeq = menuItemShowDebugEvents.isSelected();
                setSequenceRenderingInfo(showDebugSeq
                                         ? debugSeqRenderInfo
                                         : pureSeqRenderInfo);
            }
        });
        menuBuilder.addMenuItem(menuItemShowDebugEvents);

        menuItemEnableTrace = new JMenuItem("Enable trace");
        menuItemEnableTrace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Trace trace = Globals.gDebuggingSessionManager.getDebugger().
                    getTrace();
                if (trace != null) {
                    trace.setEnabled(true);
                    // The visibility swap follows the trace's reported state after setEnabled, so
                    // if the trace stays disabled the menu is left unchanged.
                    if (trace.isEnabled()) {
                        menuItemEnableTrace.setVisible(false);
                        menuItemDisableTrace.setVisible(true);
                    }
                }
            }
        });
        menuBuilder.addMenuItem(menuItemEnableTrace);

        menuItemDisableTrace = new JMenuItem("Disable trace");
        menuItemDisableTrace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Trace trace = Globals.gDebuggingSessionManager.getDebugger().
                    getTrace();
                if (trace != null) {
                    trace.setEnabled(false);
                    // As with enabling, the items swap only if the trace really reports itself
                    // disabled.
                    if (!trace.isEnabled()) {
                        menuItemEnableTrace.setVisible(true);
                        menuItemDisableTrace.setVisible(false);
                    }
                }
            }
        });
        menuBuilder.addMenuItem(menuItemDisableTrace);

        menuItemClearSequences = new JMenuItem("Clear trace sequences");
        menuItemClearSequences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Trace trace = Globals.gDebuggingSessionManager.getDebugger().
                    getTrace();
                if (trace != null) {
                    // Clears the trace, drops both cached infos and empties the display; they are
                    // rebuilt only by the next completed trace update.
                    trace.clear();
                    debugSeqRenderInfo = null;
                    pureSeqRenderInfo = null;
                    setSequenceRenderingInfo(null);
                }
            }
        });
        menuBuilder.addSeparator();
        menuBuilder.addMenuItem(menuItemClearSequences);

        return popupMenu;
    }

    /**
     * The debugger and the cached font metrics are passed along; callers then call
     * calculateRenderDimensions before displaying the result.
     */
    protected SequenceRenderInfo generateRenderInfo(Sequence seq) {
        return new SequenceRenderInfo(
            Globals.gDebuggingSessionManager.getDebugger(), seq,
            charWidth, charHeight, charAscent);
    }

    protected void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo) {
        // The view position is captured before the content is swapped, because the new content can
        // have a different size.
        final Point orgViewPos = scrollPane.getViewport().getViewPosition();

        traceRenderPanel.setSequenceRenderingInfo(seqRenderInfo);
        // revalidate lets the panel's new preferred size reach the scroll pane; that layout runs
        // later on the event thread.
        traceRenderPanel.revalidate();
        traceRenderPanel.repaint();

        // Restoring the position through invokeLater queues it after the pending layout, so the
        // user's place survives the content change instead of being reset by it.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((Viewport)scrollPane.getViewport()).
                        scrollTo(orgViewPos.x, orgViewPos.y);
                }
            });
    }

    private void initComponents() {
        scrollPane = new ScrollPane();

        this.setBackground(new Color(255, 255, 255));
        // This font is what the constructor measures for the character cell sizes.
        this.setFont(new Font("Monospaced", 0, 12));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        // The scroll pane fills the panel in both directions, with a preferred size of 428 by 307
        // and no maximum.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING).
                add(scrollPane, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING).
                add(scrollPane, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
        );
    }

    /**
     * Created in initComponents and assumed to supply the monitor Viewport, which the scrollTo
     * calls cast to.
     */
    JScrollPane scrollPane;
}
