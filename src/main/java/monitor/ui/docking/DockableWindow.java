package monitor.ui.docking;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.event.DockingEvent;
import org.flexdock.view.View;

/**
 * Base of the program's dockable windows: a flexdock view with an ID, a title and a content
 * panel. Its check box item in the Windows menu shows the window when checked and closes it when
 * unchecked, and follows the window when it is docked or closed in other ways.
 */
public class DockableWindow extends View {
	protected JPanel pnlContent;
	private JCheckBoxMenuItem menuItem;
	
	public DockableWindow(String id, String title, JPanel pnlContent) {
		super(id, title);
		this.pnlContent = pnlContent;
		setContentPane(pnlContent);
	}
	
	public JPanel getContentPanel() {
		return pnlContent;
	}
	
	public JCheckBoxMenuItem getMenuItem() {
		return menuItem;
	}
	
	/**
	 * Called by UIManager once for each registered window, before the docking layout is built.
	 * Sets the tab text from getTabText and joins the Windows menu item to this window.
	 */
	public void initDocking(JCheckBoxMenuItem wndMenuItem) {
		menuItem = wndMenuItem;
		setTabText(getTabText());
		menuItem.setSelected(DockingManager.isDocked((Dockable)this));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(menuItem.isSelected())
					display();
				else
					DockingManager.close(DockableWindow.this);
			}
		});
	}
	
	/**
	 * Docks the window again if it was closed, and brings its tab to the front.
	 */
	public void display() {
		DockingManager.display(this);
	}
	
	@Override
	public void dockingComplete(DockingEvent evt) {
		super.dockingComplete(evt);
		updateMenuItem();
	}
	
	@Override
	public void undockingComplete(DockingEvent evt) {
		super.undockingComplete(evt);
		updateMenuItem();
	}
	
	private void updateMenuItem() {
		if(menuItem != null)
			menuItem.setSelected(DockingManager.isDocked((Dockable)this));
	}
}
