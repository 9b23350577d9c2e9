package monitor.architecture.generic.event;

/**
 * Interface for listeners on debugging sessions
 */
public interface SessionListener {
	/**
	 * Called before a new session start. Is called to indicate that a new session is about to be started.
	 */
	public void onSessionPreStart();

	/**
	 * Called on a new session start. Is called to indicate that a new debugging session has started.
	 */
	public void onSessionStart();

	/**
	 * Called before a session end. Is called to indicate that a debugging session is about to end.
	 */
	public void onSessionPreEnd();

	/**
	 * Called on a session end. Is called to indicate that a debugging session has ended.
	 */
	public void onSessionEnd();

	/**
	 * Called on a session clear. Is called to indicate that the debugger was cleared.
	 */
	public void onSessionClear();
}
