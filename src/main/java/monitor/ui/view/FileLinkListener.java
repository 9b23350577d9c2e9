/*
 * Turns a "path:row:column" link from message text into a clickable action. One pattern matches a
 * path (an optional drive letter, then one or more slash-separated segments), and the other
 * matches a whole link. The path pattern is also used to split a stored link back into its path,
 * row and column. When run, the action opens that spot in the editor window's view. The static
 * helper supplies the blue underlined style that marks link text.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import monitor.Globals;
import monitor.ui.view.editorview.EditorView;
import monitor.ui.view.editorview.TextTabbedPane;
import monitor.ui.windows.EditorWindow;

public class FileLinkListener extends AbstractAction {

	private final String fileLink;

	public static final String FILE_PATH_REGEX = "([a-zA-Z]:)?(/[a-zA-Z0-9_.-]+)+/?";
	/**
	 * Example: "C:/src/main.c:12:5" matches, and group 2 holds the path "C:/src/main.c".
	 */
	public static final String FILE_LINK_REGEX = "((" + FILE_PATH_REGEX + "):[0-9]+:[0-9]+)";
	public static final String FILE_LINK_KEY = "fileLinkBlue";
	public static final String FILE_LINK_ACTION_KEY = "fileLinkAction";
	public static final Pattern FilePathPattern = Pattern.compile(FILE_PATH_REGEX);
	public static final Pattern FileLinkPattern = Pattern.compile(FILE_LINK_REGEX);

	private static final int ROW_INDEX = 0;
	private static final int COL_INDEX = 1;
	
	FileLinkListener(String fileLink) {
		this.fileLink = fileLink;
	}
	
	/**
	 * Looks up the editor window by its component name and passes the parsed path, row and column
	 * to its view. It then asks the text tabs to select in that file and row, with an empty
	 * variable name.
	 */
	protected void execute() {
		EditorView eview = ((EditorWindow) Globals.gUIManager.getComponentFactory().getComponent("editor")).getEditorView();
		if (eview != null) {
			String filePath = getFilePath();
			int[] rowcol = getFileRowAndColumn();
			eview.goToFileAndLineNumber(filePath, rowcol[ROW_INDEX], rowcol[COL_INDEX], false);
			TextTabbedPane tabs = eview.getTextTabs();
			
			if(tabs != null) {
				tabs.selectVariableInFile(filePath, rowcol[ROW_INDEX], "");
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		execute();
	}

	/**
	 * Skips the colon after the matched path and splits the rest on ':'. For "/a/b.c:12:5" the
	 * path ends at 6, the rest is "12:5", and the result is {12, 5}. Anything other than exactly
	 * two parts leaves {0, 0}.
	 */
	private int[] getFileRowAndColumn() {
		Matcher m = FilePathPattern.matcher(this.fileLink);
		int[] ret = {0,0};
		if(m.find()) {
			int indexOfColonBeforeRow = m.end();
			String sub = this.fileLink.substring(indexOfColonBeforeRow+1);
			String[] split = sub.split(":");
			if(split.length == 2) {
				ret[ROW_INDEX] = Integer.parseInt(split[ROW_INDEX]);
				ret[COL_INDEX] = Integer.parseInt(split[COL_INDEX]);
			}
		}
		
		return ret;
	}
	
	private String getFilePath() {
		Matcher m = FilePathPattern.matcher(this.fileLink);
		return m.find() ? this.fileLink.substring(m.start(),m.end()) : null;
	}

	/**
	 * Creates the style once per document, based on the default style, and returns that same
	 * instance on later calls.
	 */
	public static Style GetFileLinkStyle(StyledDocument doc) {
		
		Style linkBlue = doc.getStyle(FILE_LINK_KEY);
		
		if (linkBlue == null) {
			linkBlue = doc.addStyle(FILE_LINK_KEY, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
			StyleConstants.setForeground(linkBlue, Color.BLUE);
			StyleConstants.setUnderline(linkBlue, true);
		}
		
		return linkBlue;
	}
}
