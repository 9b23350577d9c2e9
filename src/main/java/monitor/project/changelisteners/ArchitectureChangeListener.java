package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its architecture is replaced.
 */
public interface ArchitectureChangeListener {

	/**
	 * fires when the project's architecture is changed
	 */
	public void onArchitectureChange(Project project);
}
