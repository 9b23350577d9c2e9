package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its sample system changes.
 */
public interface SampleSystemChangeListener {

	/**
	 * fires when the project's sample system is changed
	 */
	public void onSampleSystemChange(Project project);
}
