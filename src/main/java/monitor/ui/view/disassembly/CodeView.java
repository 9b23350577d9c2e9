/*
 * Paints a window of disassembly lines, starting at a chosen node of a linked list. Each line is
 * drawn as an address column, an optional instruction-word column and a body drawn by a renderer
 * picked by the line's type code. While painting, a nested rendering context records hoverable
 * spans for each screen row in a shared map. Mouse movement and clicks read that map, so hover and
 * click results reflect the most recent paint. A double left click on an instruction line writes
 * its address into the program counter. Session start widens the columns to the architecture's
 * sizes, and session clear drops every line and span.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.Clickable;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

import org.jdesktop.layout.GroupLayout;

public class CodeView extends JPanel implements SessionListener, ComponentListener, MouseMotionListener, MouseListener {

  /**
   * Holds every known line. topLineNode is a node inside this list that marks the first visible
   * row, and onSessionClear resets the two together.
   */
  protected NodeLinkedList<LineInformation> lineList;
  protected NodeLinkedList.Node<LineInformation> topLineNode;
  /**
   * Counts a partly visible bottom row, while completeLinesToShow counts only rows that fit fully.
   * Both stay 0 until the first resize event.
   */
  protected int linesToShow;
  protected int completeLinesToShow;
  /**
   * Widths in pixels, gap included. They hold an 8-character default until a session starts.
   */
  protected int addressColWidth;
  protected int instrWordColWidth;
  /**
   * Measured once from a space character, so every x position assumes the monospaced font set in
   * initComponents.
   */
  protected final int charWidth;
  protected final int charHeight;
  protected final int charAscent;
  protected boolean showInstructionWords;
  /**
   * Pixel shift applied to the instruction area only. paint translates by it and the mouse
   * handlers subtract it, so the two must keep using the same sign.
   */
  protected int horzOffset;
  /**
   * Keys are screen row indexes counted from 0, not list positions. The map is cleared and
   * refilled on every paint.
   */
  protected Map<Integer, List<Hoverable>> lineHoverables;
  protected final DisassemblyView disassemblyView;

  /** Creates new form CodeView */
  public CodeView(DisassemblyView disassemblyView) {
    this.disassemblyView = disassemblyView;
    // Must run before the font metrics are read below, because it sets the monospaced font that
    // the character sizes come from.
    initComponents();
    lineList = new NodeLinkedList<LineInformation>();
    lineHoverables = new HashMap<Integer, List<Hoverable>>();

    showInstructionWords = true;
    horzOffset = 0;

    FontMetrics fm = getFontMetrics(getFont());
    charWidth = fm.charWidth(' ');
    charHeight = fm.getHeight();
    charAscent = fm.getMaxAscent();
    // For example, with charWidth 7 this is 3*7 + 8*7 = 77 pixels.
    addressColWidth = (ADDRESS_COL_GAP * charWidth) + (8 * charWidth);
    instrWordColWidth = (INSTRUCTION_WORD_COL_GAP * charWidth) + (8 * charWidth);

    addComponentListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);

    Globals.gDebuggingSessionManager.addSessionListener(this);

  }

  public void onSessionPreStart() {
  }

  public void onSessionStart() {
    // Two hex digits per address byte, plus the hex prefix, plus 3 characters that match the gap.
    // For example, 4-byte addresses with a two-character prefix give 8+2+3 = 13 characters.
    int numAddressColChars = (Globals.gProject.getArch().getMemoryAddressSize() * 2) + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + 3;
    addressColWidth = numAddressColChars * charWidth;

    // For example, a 4-byte instruction gives 8+3 = 11 characters. No repaint is requested here,
    // so the new widths show on the next paint.
    int numInstrWordColChars = (Globals.gProject.getArch().getInstructionSize() * 2) + 3;
    instrWordColWidth = numInstrWordColChars * charWidth;
  }

  public void onSessionPreEnd() {
  }

  public void onSessionEnd() {
  }

  public void onSessionClear() {
    lineHoverables.clear();
    // Nulling the top node makes paint draw no lines, so it never walks nodes of the cleared list.
    topLineNode = null;
    lineList.clear();
  }

  public int getLinesToShow() {
    return linesToShow;
  }

  public int getCompleteLinesToShow() {
    return completeLinesToShow;
  }

  public NodeLinkedList<LineInformation> getLineList() {
    return lineList;
  }

  public NodeLinkedList.Node<LineInformation> getTopLineNode() {
    return topLineNode;
  }

  public void setTopLineNode(NodeLinkedList.Node<LineInformation> topLineNode) {
    this.topLineNode = topLineNode;
  }

  public void componentHidden(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentResized(ComponentEvent e) {
    // Row counts change only here. A view that has not been resized yet paints no lines.
    calculateLinesToShow();
  }

  public void componentShown(ComponentEvent e) {
  }

  public static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);

  public void mouseMoved(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    // Find the correct span
    boolean found = false;
    // Left edge of the instruction area, computed the same way paint computes it.
    int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);
    if (x >= leftClip) {
      // Converts the pointer to the coordinates the hoverable bounds use. For example, with
      // leftClip 154 and horzOffset -20, x 200 becomes 200+20-154 = 66.
      x = x - horzOffset - leftClip;

      // For example, y 40 with charHeight 15 gives row 2, which matches the row keys written
      // during paint.
      int lineNum = y / charHeight;
      List<Hoverable> hoverables = lineHoverables.get(lineNum);

      if (hoverables != null) {

        Iterator<Hoverable> iter = hoverables.iterator();
        while (iter.hasNext() && !found) {
          Hoverable hoverable = iter.next();
          // Only an IN result selects a span. Any other result moves on to the next span, and the
          // first match wins.
          switch (hoverable.testInSpan(x)) {
            case IN:
              setToolTipText(hoverable.getToolTipText());
              if (hoverable instanceof Clickable) {
                setCursor(HAND_CURSOR);
              }
              else {
                setCursor(null);
              }
              found = true;
              break;
          }
        }

      }
    }

    // Also reached when the pointer is over the address or word columns, or over a row that has no
    // spans.
    if (!found) {
      setCursor(null);
      setToolTipText(null);
    }
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {

    // The program counter is changed only on a double left click, and only while a debugger is in
    // session and not busy with debug actions.
    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
      // This will change the program counter register
      int x = e.getX();
      int y = e.getY();

      boolean check = Globals.gDebuggingSessionManager.getDebugger() != null && Globals.gDebuggingSessionManager.getDebugger().isInSession() &&
              !Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress();

      if (check) {
        int lineNum = y / charHeight;
        NodeLinkedList.Node<LineInformation> curNode = topLineNode;
        // Walks lineNum nodes from the top visible node. It stops early at the end of the list,
        // which leaves curNode null.
        for (int j = 0; j < lineNum && curNode != null; j++) {
          curNode = curNode.getNext();
        }

        // Clicks below the last line have no instruction to jump to
        if (curNode != null) {
          LineInformation lineInfo = curNode.value;

          // Type 2 lines carry an Instruction, as the cast shows; paint treats the same type as an
          // instruction.
          if (lineInfo.type == 2) {
            Instruction instr = (Instruction) lineInfo.obj;
            try {
              // A failed write is only logged, and the refresh and repaint below run either way.
              Globals.gDebuggingSessionManager.getDebugger().writeRegisterValue(Globals.gDebuggingSessionManager.getDebugger().registers.getProgramCounter(), instr.getAddress());
            }
            catch (Exception exception) {
              Logger.error("Could not change program counter value: " + exception);
            }
            disassemblyView.refreshCurrentInstructionAddress();
            repaint();
          }
        }

      }

    }

    // Now handle any clicks on the hoverables
    int x = e.getX();
    int y = e.getY();

    // Find the correct span
    boolean found = false;
    // Runs for every click, double or single and any button. It uses the same coordinate mapping
    // as mouseMoved, fires only the first Clickable span hit, and resets the cursor after it
    // fires.
    int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);
    if (x >= leftClip) {
      x = x - horzOffset - leftClip;

      int lineNum = y / charHeight;
      List<Hoverable> hoverables = lineHoverables.get(lineNum);

      if (hoverables != null) {

        Iterator<Hoverable> iter = hoverables.iterator();
        Hoverable hoverable = null;
        while (iter.hasNext() && !found) {
          hoverable = iter.next();
          if (hoverable instanceof Clickable && hoverable.testInSpan(x) == Hoverable.SpanTestResult.IN) {
            ((Clickable) hoverable).clicked();
            setCursor(null);
            break;
          }
        }
      }
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public static final int ADDRESS_COL_GAP = 3;
  public static final int INSTRUCTION_WORD_COL_GAP = 3;
  public static final Color CURRENT_INSTRUCTION_HIGHLIGHT_COLOR = new Color(0xFF,0xFF,0xAC);
  public static final Color INSTRUCTION_HIGHLIGHT_COLOR = new Color(0xFF,0xE1,0xFF);
  public static final Color INSTRUCTION_ADDRESS_COL_LINE_COLOR = new Color(0xE1,0xE1,0xFF);
  public static final Color INSTRUCTION_WORD_COL_LINE_COLOR = new Color(0xE1,0xE1,0xE1);
  public static final Color ADDRESS_COLOR = new Color(0,0,0x80);
  public static final Color WORD_COLOR = new Color(0xA0,0xA0,0xA0);


  @Override
  public void paint(java.awt.Graphics g) {

    g.setFont(getFont());

    Dimension size = getSize();

    g.setColor(getBackground());

    g.fillRect(0, 0, size.width, size.height);

    g.setColor(getForeground());

    int maxWidth = 0;

    // A separate graphics copy, clipped and translated, so renderers draw from x 0 at the start of
    // the instruction area while shifted by horzOffset. Column text is drawn on g with absolute
    // coordinates.
    Graphics gInstr = g.create();
    final GraphicsContext lineRendererContext = new GraphicsContext(gInstr);
    lineRendererContext.setParameterValue("tab size", Globals.gUIManager.getUserInterface().getTabSize());

    int leftClip = addressColWidth + (showInstructionWords ? instrWordColWidth : 0);
    // Math.max keeps the clip width from going negative when the panel is narrower than the fixed
    // columns.
    gInstr.setClip(leftClip, 0, Math.max(0, size.width - leftClip), size.height);
    gInstr.translate(leftClip, 0);
    gInstr.translate(horzOffset, 0);

    NodeLinkedList.Node<LineInformation> curNode = topLineNode;
    // The map is emptied before any line is rendered, and the new context's row counter starts at
    // 0. Spans from the previous paint therefore never survive.
    lineHoverables.clear();

    InstructionDisplayManager instrDispManager = Globals.gUIManager.getUserInterface().getInstructionDisplayManager();

    // Without a project and architecture, only the background and the column lines are drawn.
    if (Globals.gProject != null && Globals.gProject.getArch() != null) {
      for (int line = 0; curNode != null && line < linesToShow; line++) {

        lineRendererContext.beginLine();

        LineInformation lineInfo = curNode.value;

        LineRenderer lineRenderer = instrDispManager.getLineRenderer(lineInfo.type);

        if (lineInfo.type == 2) {
          Instruction instr = (Instruction) lineInfo.obj;

          // The current-instruction color takes precedence over the highlight color. The fill
          // spans the full width and is drawn before the text so the text sits on top.
          if (instr.getAddress().equals(disassemblyView.getCurrentInstructionAddress())) {
            g.setColor(CURRENT_INSTRUCTION_HIGHLIGHT_COLOR);
            g.fillRect(0, line * charHeight, size.width, charHeight);
          }
          else if (instr.getAddress().equals(disassemblyView.getHighlightedInstructionAddress())) {
            g.setColor(INSTRUCTION_HIGHLIGHT_COLOR);
            g.fillRect(0, line * charHeight, size.width, charHeight);
          }

          g.setColor(ADDRESS_COLOR);
          g.drawString(Globals.gProject.getArch().convertMemoryAddressValueToString(instr.getAddress(),
                  NumberFormat.UNSIGNED_HEXADECIMAL, true, true), 0, (line * charHeight) + charAscent);

          if (showInstructionWords) {
            g.setColor(WORD_COLOR);
            g.drawString(instr != null && instr.getWord() != null ? Globals.gProject.getArch().convertInstructionValueToString(instr.getWord(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false) : "?", addressColWidth, (line * charHeight) + charAscent);
          }
        }

        lineRenderer.render(lineRendererContext, lineInfo.obj);

        // Converts the character position into pixels. For example, 40 characters at width 7 give
        // 280.
        int lineWidth = lineRendererContext.getPosition() * charWidth;
        if (lineWidth > maxWidth) {
          maxWidth = lineWidth;
        }

        // Moves the renderer down one row after rendering. endLine then advances the row key so
        // the next line's spans land under the next index.
        gInstr.translate(0, charHeight);
        curNode = curNode.getNext();

        lineRendererContext.endLine();
      }
    }

    gInstr.dispose();

    // Places the separator in the middle of the gap. For example, 77 - (3*7)/2 = 77 - 10 = 67.
    int colX = addressColWidth - ((ADDRESS_COL_GAP * charWidth) / 2);
    g.setColor(INSTRUCTION_ADDRESS_COL_LINE_COLOR);
    g.drawLine(colX, 0, colX, size.height);

    if (showInstructionWords) {
      colX = addressColWidth + instrWordColWidth - ((INSTRUCTION_WORD_COL_GAP * charWidth) / 2);
      g.setColor(INSTRUCTION_WORD_COL_LINE_COLOR);
      g.drawLine(colX, 0, colX, size.height);
    }

    // Reports the widest rendered line plus the fixed columns to the parent view.
    disassemblyView.setMaxCodeViewWidth(addressColWidth + (showInstructionWords ? instrWordColWidth : 0) + maxWidth);
  }

  public boolean areInstructionWordsShown() {
    return showInstructionWords;
  }

  public void setShowInstructionWords(boolean showInstructionWords) {
    // Neither this setter nor setHorizontalOffset repaints, so callers must request a repaint
    // themselves.
    this.showInstructionWords = showInstructionWords;
  }

  public void setHorizontalOffset(int horzOffset) {
    this.horzOffset = horzOffset;
  }

  private void calculateLinesToShow() {
    // For example, a height of 100 with charHeight 15 gives ceil(6.67) = 7 rows shown, of which 6
    // are complete.
    linesToShow = (int) Math.ceil((float) getSize().height / charHeight);
    completeLinesToShow = getSize().height / charHeight;
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {
    setBackground(new java.awt.Color(255, 255, 255));
    setFont(new java.awt.Font("Monospaced", 0, 12));

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 545, Short.MAX_VALUE)
            );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 421, Short.MAX_VALUE)
            );
  }// </editor-fold>

  /**
   * The type selects the renderer that draws obj.
   */
  protected static class LineInformation {
    public final int type;
    public final Object obj;

    public LineInformation(int type, Object obj) {
      this.type = type;
      this.obj = obj;
    }

  }

  /**
   * Tracks the draw position in characters and the current row. As an inner class it writes spans
   * straight into the outer lineHoverables map.
   */
  protected class GraphicsContext extends LineRendererContext {

    protected final Graphics g;
    protected final Font plainFont;
    protected int charPos;
    protected int lineNum;

    public GraphicsContext(Graphics g) {
      this.g = g;
      plainFont = g.getFont().deriveFont(Font.PLAIN);
    }

    public void beginLine() {
      // Every line starts at column 0 in the plain font, so a style set by one line does not carry
      // over to the next.
      charPos = 0;
      g.setFont(plainFont);

      List<Hoverable> hoverables = lineHoverables.get(lineNum);
      if (hoverables != null) {
        hoverables.clear();
      }

    }

    public void endLine() {
      lineNum++;
    }

    public void reset() {
      // Lines must be bracketed with beginLine and endLine instead, since those keep the row
      // counter in step with the translation in paint.
      throw new UnsupportedOperationException("Use beginLine/endLine instead.");
    }

    public InstructionDisplay getInstructionDisplay() {
      return disassemblyView;
    }

    public void setColor(Color color) {
      g.setColor(color);
    }

    public void setFontStyle(int fontStyle) {
      g.setFont(plainFont.deriveFont(fontStyle));
    }

    public int getPosition() {
      return charPos;
    }

    public void renderText(String text) {
      // y stays at charAscent because paint translates the graphics down one row per line. The
      // position advances by character count, which relies on the monospaced font.
      g.drawString(text, charPos * charWidth, charAscent);
      charPos += text.length();
    }

    public void skipCharacters(int charsToSkip) {
      charPos += charsToSkip;
    }

    public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) {
      // Bounds are pixels relative to the instruction area origin, matching the converted mouse x.
      // For example, positions 5 to 9 at width 7 give 35 to 63.
      hoverable.setBounds(leftPos * charWidth, rightPos * charWidth);
      List<Hoverable> hoverables = lineHoverables.get(lineNum);
      if (hoverables == null) {
        hoverables = new Vector<Hoverable>();
        lineHoverables.put(lineNum, hoverables);
      }
      hoverables.add(hoverable);
    }

    public boolean hasHoverableSupport() {
      return true;
    }

  }
}
