package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its processor is replaced.
 */
public interface ProcessorChangeListener {

	/**
	 * fires when the project's processor is changed
	 */
	public void onProcessorChange(Project project);
}
