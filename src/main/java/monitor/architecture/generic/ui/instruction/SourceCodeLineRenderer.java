/*
 * Draws one line of source code in the configured colour. Tabs are not drawn; each tab moves the
 * cursor to the next multiple of tabSize columns.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.StringTokenizer;

public class SourceCodeLineRenderer implements LineRenderer<String> {
	
	public SourceCodeLineRenderer() {
		this(DEFAULT_SOURCE_CODE_COLOR, DEFAULT_TAB_SIZE);
	}
	
	public SourceCodeLineRenderer(final Color color, final int tabSize) {
		this.color = color;
		this.tabSize = tabSize;
	}
	
	@Override
	public void render(final LineRendererContext context, final String sourceCode) {
		context.setColor(color);
		
		// Passing true makes the tokenizer return each tab as its own token, so tabs can be told
		// apart from text.
		final StringTokenizer tokens = new StringTokenizer(sourceCode, "\t", true);
		String token;
		
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			if (token.equals("\t")) {
				final int curPos = context.getPosition();
				// The cursor skips to the next tab stop: at column 6 with a size of 4 it skips 2
				// to reach column 8, and at column 8 it skips a full 4.
				context.skipCharacters(tabSize - (curPos % tabSize));
			} else {
				context.renderText(token);
			}
		}
	}
	
	protected final Color color;
	protected final int tabSize;
	
	public static final Color DEFAULT_SOURCE_CODE_COLOR = new Color(128, 64, 64);
	public static final int DEFAULT_TAB_SIZE = 4;

}
