package monitor.ui.docking;

import java.awt.Component;

import monitor.Globals;

import org.flexdock.docking.Dockable;

/**
 * Gives flexdock the program's windows by their IDs, taken from the UI manager's component
 * factory, so that dockables looked up by ID or restored from a stored layout are the program's
 * own windows.
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory {
	
	public Component getDockableComponent(String id) {
		return Globals.gUIManager.getComponentFactory().getComponent(id);
	}
	
	/**
	 * Returns null for an ID that names no registered dockable window.
	 */
	public Dockable getDockable(String id) {
		Component comp = getDockableComponent(id);
		return comp instanceof Dockable ? (Dockable)comp : null;
	}
}
