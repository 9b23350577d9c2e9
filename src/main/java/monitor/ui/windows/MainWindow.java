/*
 * Contract for the application's top-level frame: it hands out the docking port, the main menu bar
 * and toolbar, and the underlying JFrame, and lets callers set the title text and cursor.
 */
package monitor.ui.windows;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

public interface MainWindow {
	
	public DockingPort getDockingPort();
	
	public JMenuBar getMainMenuBar();
	
	public JToolBar getMainToolBar();
	
	public JFrame getFrame();
	
	public void setTitleText(String text);
	
	public Cursor getCursor();
	
	public void setCursor(Cursor cursor);
	
}
