package monitor.ui.view.editorview;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The rules of the editor's find and replace bar, through the editor view that listens to it:
 * forward and backward search from the caret, wrapping, match case, and single and all
 * replacement. Needs a display (Xvfb in CI).
 */
public class FindReplaceTest {
	@Test
	public void findAndReplaceFromTheCaret() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			EditorView view = new EditorView();
			view.getTextTabs().OpenNewFile();
			FileTextArea text = view.getTextTabs().getCurrentFilepane().getTextArea();
			text.setText("Ab x ab x AB");
			text.setCaretPosition(1);

			// Match case skips "Ab" and "AB"; a forward search starts after the caret.
			view.findNext("ab", true, false);
			assertEquals(5, text.getSelectionStart());
			// Without match case the next hit is "AB"; wrapping goes back to the first "Ab".
			view.findNext("ab", false, false);
			assertEquals(10, text.getSelectionStart());
			view.findNext("ab", false, true);
			assertEquals(0, text.getSelectionStart());
			view.findPrev("ab", false, true);
			assertEquals(10, text.getSelectionStart());

			// A selection equal to the search text is replaced, then the next match is selected.
			text.select(0, 2);
			view.replace("ab", "cd", false, false, false);
			assertEquals("cd x ab x AB", text.getText());
			assertEquals("ab", text.getSelectedText());
			view.replace("ab", "cd", true, false, false);
			assertEquals("cd x cd x cd", text.getText());
		});
	}
}
