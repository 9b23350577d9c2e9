package monitor.ui.view.editorview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's file round trip: a file opened in the editor view is edited, saved, read back from
 * disk, and the edit is undone and saved again. Needs a display (Xvfb in CI).
 */
public class EditorFileRoundTripTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void openEditSaveUndo() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File file = folder.newFile("main.c");
		Files.write(file.toPath(), "int x;\r\n".getBytes(StandardCharsets.UTF_8));

		SwingUtilities.invokeAndWait(() -> {
			EditorView view = new EditorView();
			TextTabbedPane tabs = view.getTextTabs();
			tabs.openSingleFile(file);
			FilePane pane = tabs.getCurrentFilepane();
			FileTextArea text = pane.getTextArea();
			assertEquals("int x;\n", text.getText());
			assertFalse(pane.NeedsSaving());

			// Typing at the start of the file marks the tab as unsaved.
			text.select(0, 0);
			text.setSelectedText("// edited\n");
			assertTrue(pane.NeedsSaving());
			assertTrue(tabs.getTitleAt(0).contains("+"));

			tabs.SaveCurrentFile();
			assertFalse(pane.NeedsSaving());
			assertEquals("// edited\nint x;\n", read(file));

			text.ctrl_z();
			assertEquals("int x;\n", text.getText());
			assertTrue(pane.NeedsSaving());
			tabs.SaveCurrentFile();
			assertEquals("int x;\n", read(file));
			pane.aboutToClose(true);
		});
	}

	/** Each open file keeps its own text: a second tab must not show or change the first one's. */
	@Test
	public void twoTabsKeepTheirOwnText() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File a = folder.newFile("a.c");
		Files.write(a.toPath(), "int a;\n".getBytes(StandardCharsets.UTF_8));

		SwingUtilities.invokeAndWait(() -> {
			TextTabbedPane tabs = new EditorView().getTextTabs();
			tabs.openSingleFile(a);
			FilePane first = tabs.getCurrentFilepane();
			tabs.OpenNewFile();
			assertEquals("", tabs.getCurrentFilepane().getTextArea().getText());
			assertEquals("int a;\n", first.getTextArea().getText());
			first.aboutToClose(true);
		});
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
