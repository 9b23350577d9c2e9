package monitor.project.changelisteners;

import monitor.project.Project;

/**
 * Implementations get the changed project after its sample program changes.
 */
public interface SampleProgramChangeListener {

	/**
	 * fires when the project's sample program is changed
	 */
	public void onSampleProgramChange(Project project);
	
}
