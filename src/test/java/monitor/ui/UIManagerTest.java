/*
 * Starts the UI through the global UIManager, where init must come before run, then checks the
 * main frame, the five menus, a non-empty tool bar and the Windows menu at index 3. Each
 * registered dockable window's menu item must be selected exactly when the window is docked.
 * Clicking the memory window's item twice undocks and then re-docks it.
 */
package monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.ui.docking.DockableWindow;
import monitor.ui.windows.MainWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.junit.Assume;
import org.junit.Test;

/**
 * The program's start (J1): the UI manager builds the main window with its menus, tool bar and
 * docked windows, and the Windows menu hides and shows a window. Needs a display (Xvfb in CI).
 */
public class UIManagerTest {

	@Test
	public void startBuildsMainWindowWithMenusToolBarAndDockedWindows() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		UIManager uiManager = Globals.gUIManager;
		assertTrue(uiManager.init(new String[0]));
		assertTrue(uiManager.run());

		MainWindow mainWnd = uiManager.getMainWindow();
		assertTrue(mainWnd.getFrame().isVisible());
		assertEquals(5, mainWnd.getMainMenuBar().getMenuCount());
		assertTrue(mainWnd.getMainToolBar().getComponentCount() > 0);

		JMenu windowsMenu = mainWnd.getMainMenuBar().getMenu(3);
		assertEquals("Windows", windowsMenu.getText());
		for (DockableWindow wnd : uiManager.getRegisteredDockableWindows()) {
			// The window title is the failure message, so a mismatch names the window.
			assertEquals(wnd.getTitle(), DockingManager.isDocked((Dockable)wnd), wnd.getMenuItem().isSelected());
		}

		final DockableWindow memory = (DockableWindow)uiManager.getComponentFactory().getComponent("memory");
		assertTrue(DockingManager.isDocked((Dockable)memory));
		// invokeAndWait makes the click and its handling finish on the event thread before the
		// docking state is read.
		SwingUtilities.invokeAndWait(() -> memory.getMenuItem().doClick());
		assertFalse(DockingManager.isDocked((Dockable)memory));
		SwingUtilities.invokeAndWait(() -> memory.getMenuItem().doClick());
		assertTrue(DockingManager.isDocked((Dockable)memory));
		assertTrue(memory.getMenuItem().isSelected());
	}
}
