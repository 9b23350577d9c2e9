package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its program type changes.
 */
public interface ProgramTypeChangeListener {

	/**
	 * fires when the project's program type is changed
	 */
	public void onProgramTypeChange(Project project);
}
