/*
 * Declares a single no-argument, void callback method that implementations supply for
 * notification.
 */
package monitor.project.ui.linkerinfo;

public interface LinkerSectionChangeListener
{
	public void onLinkerSectionChange();
}
