/*
 * A JTextPane with switchable line wrapping and scrolling tied to the font. One unit step scrolls
 * one line height vertically or one space width horizontally, and a block step is the visible size
 * rounded down to whole units. The steps are recomputed whenever the font changes.
 */
package monitor.ui.components;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class TextPane extends JTextPane implements PropertyChangeListener {
	// Scrolling
	private int vertScrollIncrement;
	private int horzScrollIncrement;
	private boolean lineWrap = false;
	
	public TextPane() {
		addPropertyChangeListener("font", this);
		calculateScrollIncrements();
	}
	
	public void setLineWrap(boolean lineWrap) {
		this.lineWrap = lineWrap;
		revalidate();
	}
	
	/**
	 * True makes the text follow the viewport width so lines wrap; false lets lines grow wider and
	 * scroll horizontally.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return lineWrap;
	}
	
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		switch(orientation) {
		case SwingConstants.HORIZONTAL:
			return horzScrollIncrement;
		case SwingConstants.VERTICAL:
			return vertScrollIncrement;
		}
		// Returns -1 for any orientation other than horizontal or vertical.
		return -1;
	}
	
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		switch(orientation) {
		case SwingConstants.HORIZONTAL:
			// For example, a visible width of 205 with a space width of 7 gives 205 / 7 = 29, and
			// 29 * 7 = 203.
			return visibleRect.width / horzScrollIncrement * horzScrollIncrement;
		case SwingConstants.VERTICAL:
			return visibleRect.height / vertScrollIncrement * vertScrollIncrement;
		}
		return -1;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		calculateScrollIncrements();
	}
	
	/**
	 * Called from the constructor as well, since the font listener only reacts to later changes.
	 */
	private void calculateScrollIncrements() {
		FontMetrics fontMetrics = getFontMetrics(getFont());
		vertScrollIncrement = fontMetrics.getHeight();
		horzScrollIncrement = fontMetrics.charWidth(' ');
	}
}
