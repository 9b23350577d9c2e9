/*
 * Metal tabbed-pane look that paints a bold 'x' after each tab's title and turns a left press on
 * it into removing that tab. paintTab records each tab's hit box in closeRects, and the mouse
 * handler installed alongside the standard listeners reads those boxes back on each press; a right
 * press instead asks the pane for its context menu.
 */
package monitor.ui.view.editorview;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.plaf.metal.MetalTabbedPaneUI;

class CustomTabbedPaneUI extends MetalTabbedPaneUI
{
	/**
	 * Scratch rectangle reset on every paint; a copy goes into closeRects so the entries don't all
	 * alias this one object.
	 */
	private final Rectangle xRect = new Rectangle();

	/**
	 * Close box of each painted tab, keyed by tab index.
	 */
	private final Map<Integer, Rectangle> closeRects = new HashMap<Integer, Rectangle>();

	private static final char CLOSE_CHAR = 'x';
	private static final String CLOSE_STR = "x";
	private static final String CLOSE_FONT = "Courier";

	// 重写此方法, 目的是增加鼠标事件侦听器
	@Override
	protected void installListeners()
	{
		super.installListeners();
		tabPane.addMouseListener(new TabMouseHandler());
	}

	@Override
	protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect)
	{
		super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);

		Font f = g.getFont();
		g.setFont(new Font(CLOSE_FONT, Font.BOLD, 12));
		FontMetrics fm = g.getFontMetrics(g.getFont());
		int charWidth = fm.charWidth(CLOSE_CHAR);
		int maxAscent = fm.getMaxAscent();

		// Draws the 'x' just right of the title with its baseline at the text's vertical middle;
		// the hit box rises from that baseline by the max ascent and pads 2 px each side, e.g.
		// text x 10 width 50, y 5 height 20, ascent 10, char width 7 gives box (58, 5, 11, 10).
		g.drawString(CLOSE_STR, textRect.x + textRect.width, textRect.y + textRect.height / 2);
		xRect.setBounds(textRect.x + textRect.width - 2, textRect.y + textRect.height / 2 - maxAscent, charWidth + 4, maxAscent);
		closeRects.put(tabIndex, new Rectangle(xRect));
		// Restores the caller's font so later painting is unaffected.
		g.setFont(f);
	}

	class TabMouseHandler extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			// The cast assumes this UI is only installed on a TextTabbedPane.
			TextTabbedPane tabPane = (TextTabbedPane) e.getSource();
			// tabForCoordinate gives -1 when the press misses every tab; no box is stored under
			// -1, so a left press then does nothing, while a right press still passes -1 on.
			int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());

			if (e.getButton() == MouseEvent.BUTTON1)
			{
				Rectangle closeRect = closeRects.get(tabIndex);
				if (closeRect != null && closeRect.contains(e.getPoint()))
				{
					tabPane.remove(tabIndex);
				}
			}
			else if (e.getButton() == MouseEvent.BUTTON3)
			{
				tabPane.showRightClickMenu(e.getX(), e.getY(), tabIndex);
			}
		}
	}
}
