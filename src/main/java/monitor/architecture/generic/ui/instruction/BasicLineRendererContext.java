/*
 * Draws one line of instruction text into a Graphics, using a cursor that counts character columns
 * rather than pixels. renderText draws at the cursor column times the width of a space and then
 * advances the cursor by the text length. skipCharacters moves the cursor without drawing. Every
 * style change is derived from the plain base font. reset returns both the cursor and the font to
 * their starting state so the context can be reused for the next line.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import monitor.Globals;

public class BasicLineRendererContext extends LineRendererContext {
	
	public BasicLineRendererContext(final Component comp, final Graphics g) {
		this.g = g;
		// Styles are always derived from this plain font, so setting bold and then italic gives
		// italic alone rather than bold italic.
		baseFont = g.getFont().deriveFont(Font.PLAIN);
		pos = 0;
		g.setFont(baseFont);
		
		final FontMetrics fm = comp.getFontMetrics(baseFont);
		// Each character is assumed to be as wide as a space: with a width of 7, column 5 is drawn
		// at x=35.
		charWidth = fm.charWidth(' ');
		charAscent = fm.getMaxAscent();
		charHeight = fm.getHeight();
	}
	
	@Override
	public InstructionDisplay getInstructionDisplay() {
		return Globals.gUIManager.getUserInterface().getInstructionDisplay();
	}

	@Override
	public void setColor(final Color color) {
		g.setColor(color);
	}
	
	@Override
	public void setFontStyle(final int style) {
		g.setFont(baseFont.deriveFont(style));
	}
	
	@Override
	public int getPosition() {
		return pos;
	}
	
	@Override
	public void renderText(final String text) {
		// Using the ascent as the baseline puts the top of the text at y=0 of the graphics.
		g.drawString(text, pos * charWidth, charAscent);
		pos += text.length();
	}
	
	@Override
	public void skipCharacters(final int charsToSkip) {
		pos += charsToSkip;
	}
	
	@Override
	public void addHoverable(final int leftPos, final int rightPos, final Hoverable hoverable) {
		// hasHoverableSupport returns false, which matches this unconditional throw.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean hasHoverableSupport() {
		return false;
	}
	
	@Override
	public void reset() {
		pos = 0;
		g.setFont(baseFont);
	}
	
	protected final Graphics g;
	protected final Font baseFont;
	
	protected int pos;
	
	public final int charWidth;
	public final int charAscent;
	public final int charHeight;

}
