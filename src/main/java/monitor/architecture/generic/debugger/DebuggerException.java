package monitor.architecture.generic.debugger;

/**
 * Thrown when the debugger cannot carry out an operation on the target.
 */
public class DebuggerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DebuggerException(String message) {
		super(message);
	}

	public DebuggerException(String message, Throwable cause) {
		super(message, cause);
	}
}
