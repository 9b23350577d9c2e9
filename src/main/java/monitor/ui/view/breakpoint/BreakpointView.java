/*
 * Stacks one breakpoint panel per breakpoint type that the debugger reports, followed by a
 * run-until panel, inside a scroll pane. The panels are rebuilt on each session pre-start because
 * the types come from that session's debugger; session clear only resets the layout. Page and
 * arrow keys move the viewport by the scroll bars' increments, which ContentPanel sets to one
 * character or one visible page. A mouse press on the view or its content takes focus so those
 * keys reach this listener.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class BreakpointView extends JPanel implements SessionListener, KeyListener, MouseListener
{
	/**
	 * Cached from the scroll pane in the constructor; keyPressed reads their increments.
	 */
	private JScrollBar horzScrollBar, vertScrollBar;
	private ContentPanel pnlContent;
	
	public BreakpointView()
	{
		initComponents();
		
		// Create content panel and add it to the scroll pane
		pnlContent = new ContentPanel(getFont());
		pnlContent.setOpaque(false);
		scrollPane.setViewportView(pnlContent);
		
		// Set scroll pane view properties
		scrollPane.getViewport().setBackground(getBackground());
		
		// Cache references to scroll bars
		horzScrollBar = scrollPane.getHorizontalScrollBar();
		vertScrollBar = scrollPane.getVerticalScrollBar();
		
		// Register as a session listener
		Globals.gDebuggingSessionManager.addSessionListener(this);
		
		// Add key and mouse listeners
		this.addKeyListener(this);
		this.addMouseListener(this);
		pnlContent.addMouseListener(this);
	}
	
	public void onSessionPreStart()
	{
		// Remove all child widgets (if any) and reset layout
		pnlContent.removeAll();
		pnlContent.setLayout(null);
		pnlContent.revalidate();
		
		initContentPanel();
	}
	
	public void onSessionStart()
	{
	}
	
	public void onSessionPreEnd()
	{
	}
	
	public void onSessionEnd()
	{
	}
	
	public void onSessionClear()
	{
		// Reset layout
		pnlContent.setLayout(null);
		pnlContent.revalidate();
	}
	
	protected void initContentPanel()
	{
		GroupLayout layout = new GroupLayout(pnlContent);
		pnlContent.setLayout(layout);
		
		// Get array of supported breakpoint types
		int[] breakpointTypes = Globals.gDebuggingSessionManager.getDebugger().getBreakpointTypes();
		
		BreakpointSetPanel[] breakpointSetPanels = new BreakpointSetPanel[breakpointTypes.length];
		
		// Create a Panel for every breakpoint set
		for (int i = 0; i < breakpointTypes.length; i++)
		{
			int breakpointType = breakpointTypes[i];
			// Type 0 gets the instruction subclass and type 4 the source subclass; every other
			// type uses the base panel.
			if (breakpointType == 0) // instruction breakpoints
				breakpointSetPanels[i] = new InstructionBreakpointSetPanel(breakpointType);
			else if (breakpointType == 4) // source breakpoints
				breakpointSetPanels[i] = new SourceBreakpointSetPanel(breakpointType);
			else
				breakpointSetPanels[i] = new BreakpointSetPanel(breakpointType);
			
			String breakpointTypeName = Globals.gDebuggingSessionManager.getDebugger().getBreakpointTypeName(breakpointType);
			// Capitalises the first letter of the debugger's type name, so "read" becomes "Read",
			// and the description becomes "Read:".
			breakpointTypeName = breakpointTypeName.substring(0, 1).toUpperCase() + breakpointTypeName.substring(1);
			
			// Set descriptions
			breakpointSetPanels[i].setDescription(breakpointTypeName + ":");
		}
		
		RunUntilPanel runUntilPanel = new RunUntilPanel();
		runUntilPanel.setDescription("Run until:");
		
		// At preferred sizes, each panel keeps its own width, and a wider panel brings up the
		// horizontal scroll bar.
		GroupLayout.ParallelGroup horzGroup = layout.createParallelGroup();
		for (int i = 0; i < breakpointSetPanels.length; i++)
			horzGroup.add(breakpointSetPanels[i], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		horzGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setHorizontalGroup(horzGroup);
		
		// Panels stack top to bottom with a related gap after each set panel, and the run-until
		// panel comes last.
		GroupLayout.SequentialGroup vertGroup = layout.createSequentialGroup();
		for (int i = 0; i < breakpointSetPanels.length; i++)
		{
			vertGroup.add(breakpointSetPanels[i], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
			vertGroup.addPreferredGap(LayoutStyle.RELATED);
		}
		vertGroup.add(runUntilPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setVerticalGroup(vertGroup);
		
		pnlContent.revalidate();
	}
	
	/** KeyListener members */
	public void keyPressed(KeyEvent e)
	{
		// Keys not listed leave the position unchanged, so scrollTo is called with the current
		// position.
		Point viewPos = scrollPane.getViewport().getViewPosition();
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_PAGE_UP:
				viewPos.y -= vertScrollBar.getBlockIncrement(-1);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				viewPos.y += vertScrollBar.getBlockIncrement(1);
				break;
			case KeyEvent.VK_LEFT:
				viewPos.x -= horzScrollBar.getUnitIncrement(-1);
				break;
			case KeyEvent.VK_UP:
				viewPos.y -= vertScrollBar.getUnitIncrement(-1);
				break;
			case KeyEvent.VK_RIGHT:
				viewPos.x += horzScrollBar.getUnitIncrement(1);
				break;
			case KeyEvent.VK_DOWN:
				viewPos.y += vertScrollBar.getUnitIncrement(1);
				break;
		}
		((Viewport)scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
	}
	
	public void keyReleased(KeyEvent e)
	{
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	
	/** MouseListener members */
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		requestFocusInWindow();
	}
	
	public void mouseReleased(MouseEvent e)
	{
	}
	
	/**
	 * The content panel that goes in the scroll pane.
	 */
	private static class ContentPanel extends JPanel implements Scrollable
	{
		/**
		 * Taken from the font passed in, which is the view's monospaced font, so one unit step is
		 * one character cell.
		 */
		private int charHeight, charWidth;
		
		public ContentPanel(Font font)
		{
			FontMetrics fm = getFontMetrics(font);
			
			charWidth = fm.charWidth(' ');
			charHeight = fm.getHeight();
		}
		
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}
		
		/**
		 * One block is the visible rectangle, so Page Up/Down moves by one viewport height.
		 */
		public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction)
		{
			switch (orientation)
			{
				case SwingConstants.HORIZONTAL:
					return rect.width;
				case SwingConstants.VERTICAL:
					return rect.height;
				default:
					return -1;
			}
		}
		
		/**
		 * Not tracking the viewport keeps the content at its preferred size, so scroll bars appear
		 * when it is larger.
		 */
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}
		
		public boolean getScrollableTracksViewportWidth()
		{
			return false;
		}
		
		/**
		 * Arrow keys move one character width horizontally or one line height vertically.
		 */
		public int getScrollableUnitIncrement(Rectangle rect, int orientation, int direction)
		{
			switch (orientation)
			{
				case SwingConstants.HORIZONTAL:
					return charWidth;
				case SwingConstants.VERTICAL:
					return charHeight;
				default:
					return -1;
			}
		}
	}
	
	private void initComponents()
	{
		// The scroll pane must exist before the constructor puts the content panel into it.
		scrollPane = new ScrollPane();
		
		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		scrollPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		GroupLayout thisLayout = new GroupLayout(this);
		this.setLayout(thisLayout);
		thisLayout.setHorizontalGroup(
			thisLayout.createParallelGroup(GroupLayout.LEADING)
				.add(scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
		);
		thisLayout.setVerticalGroup(
			thisLayout.createParallelGroup(GroupLayout.LEADING)
				.add(scrollPane, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
		);
	}
	
	JScrollPane scrollPane;
}
