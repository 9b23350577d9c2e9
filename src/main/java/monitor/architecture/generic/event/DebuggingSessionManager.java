package monitor.architecture.generic.event;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.ui.EventListenerList;

/**
 * This class manages the session that starts when a user program is to be debugged
 * and ends when debugging is complete.
 */
public final class DebuggingSessionManager {
    /** Debugger for the session, or null if no active session */
    private Debugger debugger;
    /**
     * Created once and kept across sessions; it is not reset when the debugger is cleared.
     */
    private final SourceLevelBreakpointManager sourceBreakpoints;
    /** listeners for debugging sessions */
    private EventListenerList<SessionListener> sessionListeners = new EventListenerList<SessionListener>();

    /**
     * Constructor
     */
    public DebuggingSessionManager() {
        sourceBreakpoints = new SourceLevelBreakpointManager();
    }

    /**
     * Get the debugger
     * @return Debugger object
     */
    public Debugger getDebugger() {
        return debugger;
    }

    /**
     * Get the Source-level breakpoint manager
     * @return SourceLevelBreakpointManager object
     */
    public SourceLevelBreakpointManager getSourceBreakpointManager() {
    	return sourceBreakpoints;
    }

    /**
     * Add a session listener
     * @param listener listener to add
     */
    public void addSessionListener(SessionListener listener) {
    	sessionListeners.addListener(listener);
    }

    /**
     * Remove a session listener
     * @param listener listener to remove
     * @return true if the listener was removed
     */
    public boolean removeSessionListener(SessionListener listener) {
    	return sessionListeners.removeListener(listener);
    }

    /**
     * Start a session. (Loads the program if necessary)
     * @param connectOnly passed on to the architecture when loading the program
     * @return true if the session was started
     * @throws IllegalStateException if a previous session is still in progress
     */
    public boolean startSession(boolean connectOnly)
    		throws IllegalStateException {
    	if (debugger != null && debugger.isInSession())
    		throw new IllegalStateException("Attempt to start a new debugging session without ending previous session.");
    	// Fires onSessionClear even when no debugger existed, so listeners see a clear before
    	// every start attempt. It cannot throw here, given the check above.
    	clearSession();
    	if (Globals.gProject == null || Globals.gProject.getArch() == null)
    		return false;
    	debugger = Globals.gProject.getArch().createDebugger();
    	if (debugger == null)
    		return false;
    	// Fired only after the new debugger is stored, so listeners calling getDebugger() in
    	// onSessionPreStart see it rather than null.
    	onSessionPreStart();
    	// get instance IDs
    	if (!Globals.gProject.getSystemInfo().queryBoardForJTAGInfo()) {
    		Logger.error("Could not query JTAG Instance IDs.\nPlease ensure the FPGA has been configured using the correct .sof file.");
    		// Any failure after pre-start clears the debugger. Listeners then receive
    		// onSessionPreStart followed by onSessionClear, and never onSessionStart.
    		clearSession();
    		return false;
    	}
    	// load the program
    	if (!Globals.gProject.getArch().loadProgram(connectOnly)) {
    		clearSession();
    		return false;
    	}
    	// start the session
    	if (!debugger.startSession()) {
    		clearSession();
    		return false;
    	}
    	onSessionStart();
    	return true;
    }

    /**
     * Restarts the session (reloads the program).
     * 
     * @return true if the session was restarted, false if an error occurred
     * @throws IllegalStateException if there is no debugger or a session is in progress
     */
    public boolean restartSession()
    	throws IllegalStateException {
    	// Restart reuses the debugger kept by endSession, so it is only valid between endSession
    	// and clearSession. The program is always reloaded with connectOnly true.
    	if (debugger == null || debugger.isInSession())
    		throw new IllegalStateException("Attempt to restart a debugging session with no debugger or with a session in progress.");
    	onSessionPreStart();
    	// load the program
    	if (!Globals.gProject.getArch().loadProgram(true)) {
    		// A failed restart drops the debugger, so a further restart throws until startSession
    		// is called.
    		clearSession();
    		return false;
    	}
    	// start the session
    	if (!debugger.startSession()) {
    		clearSession();
    		return false;
    	}
    	onSessionStart();
    	return true;
    }

    /**
     * End the current session
     * @return true if successful, false otherwise
     * @throws IllegalStateException if there is no active debugging session
     */
    public boolean endSession()
    	throws IllegalStateException {
    	if (debugger == null || !debugger.isInSession())
    		throw new IllegalStateException("Attempt to end non-existent debugging session.");
    	onSessionPreEnd();
    	// If the debugger refuses to end, listeners have already had onSessionPreEnd but get no
    	// onSessionEnd, and the debugger is kept.
    	if (!debugger.endSession())
    		return false;
    	onSessionEnd();
    	return true;
    }

    /**
     * Clears the current debugger object.
     * @return true if successful, false otherwise
     * @throws IllegalStateException if the debugger is still in a session
     */
    public boolean clearSession()
    	throws IllegalStateException {
    // A debugger is only discarded once its session has ended.
    if (debugger != null && debugger.isInSession())
		throw new IllegalStateException("Attempt to clear a debugging session that is still in session.");
    	debugger = null;
    	onSessionClear();
    	return true;
    }

    /**
     * Reset the system
     * @return true if successful, false otherwise
     * @throws IllegalStateException if there is no active debugging session
     */
    public boolean resetSystem()
    	throws IllegalStateException {
    	if (debugger == null || !debugger.isInSession())
    		throw new IllegalStateException("Attempt to reset a non-existent debugger session.");
    	return debugger.resetSystem();
    }

    /**
     * Called before a session start. Called to indicate that a new debugging session is about to start.
     */
    protected void onSessionPreStart() {
    	try {
			// Listeners are invoked by method name through reflection, so the string must match a
			// SessionListener method. A mismatch only surfaces at run time as a RuntimeException.
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreStart"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Called on a new session start. Called to indicate that a new session has started.
     */
    protected void onSessionStart() {
    	// Source-level breakpoints are applied before listeners are told, so a listener reading
    	// breakpoints in onSessionStart sees them.
    	try {
    		// set the breakpoints in the debugger
    		if (sourceBreakpoints != null)
    			sourceBreakpoints.onLoad();
    		// send the on session start event
    		sessionListeners.invoke(SessionListener.class.getMethod("onSessionStart"));
    	} catch (NoSuchMethodException e) {
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Called before a session end. Called to indicate that a session is about to end.
     */
    protected void onSessionPreEnd() {
    	try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreEnd"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Called on a session end. Called to indicate that a debugging session has ended.
     */
    protected void onSessionEnd() {
    	try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionEnd"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Called on a session clear. Calls to indicate that the debugger was cleared.
     */
    protected void onSessionClear() {
    	try {
			sessionListeners.invoke(SessionListener.class.getMethod("onSessionClear"));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
    }
}
