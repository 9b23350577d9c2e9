package monitor.ui.view.editorview;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.TextAreaPainter;

/**
 * Highlight of the line where the program stopped, added to a text area's painter. It paints the
 * line's background before the painter draws the text.
 */
public class DebugLineHighlight implements TextAreaPainter.Highlight
{
  private JEditTextArea textArea;
  private TextAreaPainter.Highlight next;
  private Color color = Color.YELLOW;
  private int breakLine = -1;                                                                       // -1 = no line highlighted

  public void init(JEditTextArea textArea, TextAreaPainter.Highlight next)
  {
    this.textArea = textArea;
    this.next = next;
  }

  public void setDebugLineHighlightColor(Color color)
  {
    this.color = color;
  }

  /**
   * @param line The zero-based line to highlight.
   */
  public void SetBreakLine(int line)
  {
    ClearBreakLine();
    breakLine = line;
    textArea.getPainter().invalidateLine(line);
  }

  public void ClearBreakLine()
  {
    int oldLine = breakLine;
    breakLine = -1;
    textArea.getPainter().invalidateLine(oldLine);
  }

  public void paintHighlight(Graphics gfx, int line, int y)
  {
    if (line == breakLine) {
      // The painter hands over the baseline of the line above; the line's top is below its descent.
      FontMetrics fm = textArea.getPainter().getFontMetrics();
      gfx.setColor(color);
      gfx.fillRect(0, y + fm.getLeading() + fm.getMaxDescent(), textArea.getPainter().getWidth(), fm.getHeight());
    }
    if (next != null) {
      next.paintHighlight(gfx, line, y);
    }
  }

  public String getToolTipText(MouseEvent evt)
  {
    return (next != null) ? next.getToolTipText(evt) : null;
  }
}
