package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its system is replaced.
 */
public interface SystemChangeListener {

	/**
	 * fires when the project's system is changed
	 */
	public void onSystemChange(Project project);
}
