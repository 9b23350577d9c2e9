package monitor.architecture.generic.debugger.gdb;

import monitor.architecture.generic.debugger.DebuggerException;

/**
 * Thrown when the GDB server connection stays locked by another command.
 */
public class ConnectionBusyException extends DebuggerException {

	private static final long serialVersionUID = 1L;

	public ConnectionBusyException() {
		super("The GDB server connection is busy.");
	}
}
