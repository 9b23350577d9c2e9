package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Where line renderers put their text. Positions are counted in characters from the start of the
 * line. Named parameters (e.g. "tab size") pass settings from the view to the renderers.
 */
public abstract class LineRendererContext {

	/** The parameters set by the view, by name. */
	protected final Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Gets a parameter set by the view.
	 *
	 * @param name the parameter name
	 * @return the parameter value, or null if it was never set
	 */
	public Object getParameterValue(final String name) {
		return parameters.get(name);
	}

	/**
	 * Sets a parameter for the renderers.
	 *
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void setParameterValue(final String name, final Object value) {
		parameters.put(name, value);
	}

	/** @return the instruction display that clickable addresses go to */
	public abstract InstructionDisplay getInstructionDisplay();

	/** Sets the colour of the text rendered next. */
	public abstract void setColor(Color color);

	/** Sets the font style (Font.PLAIN, Font.BOLD, ...) of the text rendered next. */
	public abstract void setFontStyle(int style);

	/** @return the current character position on the line */
	public abstract int getPosition();

	/** Renders the text at the current position and moves past it. */
	public abstract void renderText(String text);

	/** Moves the position on by the given number of blank characters. */
	public abstract void skipCharacters(int charsToSkip);

	/**
	 * Adds a hoverable over the characters [leftPos, rightPos) of the line. Only called when
	 * hasHoverableSupport() is true.
	 */
	public abstract void addHoverable(int leftPos, int rightPos, Hoverable hoverable);

	/** @return true if this context keeps hoverables */
	public abstract boolean hasHoverableSupport();

	/** Starts a new line at position 0. */
	public abstract void reset();

}
