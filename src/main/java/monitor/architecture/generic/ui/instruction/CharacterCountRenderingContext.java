package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

/**
 * A context that draws nothing: it only counts the characters a line takes, so that a view can
 * size itself to the rendered text.
 */
public class CharacterCountRenderingContext extends LineRendererContext {

	/** The number of characters counted so far. */
	protected int pos;

	/**
	 * Nothing is clickable in a counted line, so there is no display to go to.
	 */
	@Override
	public InstructionDisplay getInstructionDisplay() {
		return null;
	}

	@Override
	public void setColor(final Color color) {
	}

	@Override
	public void setFontStyle(final int style) {
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public void renderText(final String text) {
		pos += text.length();
	}

	@Override
	public void skipCharacters(final int charsToSkip) {
		pos += charsToSkip;
	}

	@Override
	public void addHoverable(final int leftPos, final int rightPos, final Hoverable hoverable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasHoverableSupport() {
		return false;
	}

	@Override
	public void reset() {
		pos = 0;
	}

}
