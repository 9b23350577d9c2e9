package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A small square button that draws a plus ("expand") or a minus ("collapse"), like a tree's
 * expand handle. Its owner sets which one it shows.
 */
@SuppressWarnings("serial")
public class ExpandCollapseButton extends JButton
{
	protected boolean drawExpand;
	
	public ExpandCollapseButton()
	{
		setBorderPainted(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
	}
	
	/**
	 * @param drawExpand true to show the plus, false to show the minus.
	 */
	public void setDrawExpand(boolean drawExpand)
	{
		this.drawExpand = drawExpand;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// Owners give the button an odd height, so the box has a middle pixel row and column.
		int size = Math.min(getWidth(), getHeight()) - 1;
		int mid = size / 2;
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, size, size);
		g.setColor(getForeground());
		g.drawLine(2, mid, size - 2, mid);
		if (drawExpand)
			g.drawLine(mid, 2, mid, size - 2);
	}
}
