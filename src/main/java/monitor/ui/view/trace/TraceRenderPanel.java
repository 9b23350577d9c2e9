/*
 * Paints a trace sequence's text through a SequenceRenderInfo, or an updating notice while
 * updateInProgress is set. Its preferred size follows the render info, so an enclosing scroll pane
 * sizes to the text. Neither setter repaints, so callers repaint after changing them.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Draws the sequence given by a SequenceRenderInfo, or a notice while the trace is updated. Its
 * font matches the one TraceView measures characters with.
 */
public class TraceRenderPanel extends JPanel
{
    protected SequenceRenderInfo seqRenderInfo;
    protected boolean updateInProgress;

    public TraceRenderPanel()
    {
        setBackground(new Color(255, 255, 255));
        // A monospaced font gives every character the same width, which SequenceRenderInfo's width
        // calculation assumes.
        setFont(new Font("Monospaced", 0, 12));
    }

    public void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo)
    {
        this.seqRenderInfo = seqRenderInfo;
    }

    public void setUpdateInProgress(boolean updateInProgress)
    {
        this.updateInProgress = updateInProgress;
    }

    @Override
    public Dimension getPreferredSize()
    {
        // This passes on the info's dimensions as they stand, which are null until
        // calculateRenderDimensions has run on it.
        return (seqRenderInfo != null) ? seqRenderInfo.getRenderDimensions() : new Dimension(0, 0);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (updateInProgress)
        {
            Rectangle visible = getVisibleRect();
            // The notice is drawn at the top left of the visible rectangle, so it stays in view
            // whatever the scroll position.
            g.drawString("Updating trace...", visible.x, visible.y + g.getFontMetrics().getAscent());
        }
        else if (seqRenderInfo != null)
            seqRenderInfo.render(g);
    }
}
