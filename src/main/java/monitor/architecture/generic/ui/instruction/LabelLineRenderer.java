/*
 * Draws a label in the configured colour, then switches to black to draw the trailing colon, so
 * the context's colour is black afterwards.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

public class LabelLineRenderer implements LineRenderer<String> {

	public LabelLineRenderer() {
		this(DEFAULT_LABEL_COLOR);
	}
	
	public LabelLineRenderer(final Color color) {
		this.color = color;
	}
	
	@Override
	public void render(final LineRendererContext context, final String label) {
		context.setColor(color);
		context.renderText(label);
		context.setColor(Color.BLACK);
		context.renderText(":");
	}
	
	protected final Color color;
	
	public static final Color DEFAULT_LABEL_COLOR = new Color(65, 0, 130);

}
