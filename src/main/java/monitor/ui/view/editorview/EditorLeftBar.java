package monitor.ui.view.editorview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Globals;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;

/**
 * The gutter left of a FilePane's text. It draws a marker on each line that has a source-level
 * breakpoint, and a left click toggles the breakpoint of the clicked line while the bar is
 * enabled. It also listens to the text's document, marking the file as changed on every edit.
 */
@SuppressWarnings("serial")
public class EditorLeftBar extends JPanel implements DocumentListener
{
  public static final Color BREAKPOINT_COLOR = new Color(0xc0, 0x00, 0x00);
  private final FilePane filePane;

  public EditorLeftBar(FilePane filePane)
  {
    this.filePane = filePane;
    setBackground(new Color(225, 225, 225));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        FileTextArea text = EditorLeftBar.this.filePane.getTextArea();
        int line = text.getFirstLine() + e.getY() / getLineHeight();
        if (isEnabled() && e.getButton() == MouseEvent.BUTTON1 && line < text.getLineCount()) {
          // The manager counts lines from 1, the text area from 0.
          getBreakpointManager().toggleBreakpoint(EditorLeftBar.this.filePane.getAbsoluteFilepath(), line + 1);
          repaint();
        }
      }
    });
  }

  private int getLineHeight()
  {
    return filePane.getTextArea().getPainter().getFontMetrics().getHeight();
  }

  private SourceLevelBreakpointManager getBreakpointManager()
  {
    return Globals.gDebuggingSessionManager.getSourceBreakpointManager();
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(getLineHeight(), super.getPreferredSize().height);
  }

  /** Called when the text scrolls; the markers follow the first visible line. */
  public void onCaretUpdated()
  {
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    FileTextArea text = filePane.getTextArea();
    int lineHeight = getLineHeight();
    int diameter = lineHeight - 4;
    int first = text.getFirstLine();
    // Markers are drawn for the visible lines only, each as tall as a line of the text.
    for (int line = first; line < text.getLineCount() && (line - first) * lineHeight < getHeight(); line++) {
      if (getBreakpointManager().isBreakSet(filePane.getAbsoluteFilepath(), line + 1)) {
        g.setColor(BREAKPOINT_COLOR);
        g.fillOval(2, (line - first) * lineHeight + 2, diameter, diameter);
      }
    }
  }

  // Every edit of the text marks the file as needing a save.
  public void insertUpdate(DocumentEvent e)
  {
    filePane.FileChanged(true);
    repaint();
  }

  public void removeUpdate(DocumentEvent e)
  {
    filePane.FileChanged(true);
    repaint();
  }

  public void changedUpdate(DocumentEvent e)
  {
  }
}
