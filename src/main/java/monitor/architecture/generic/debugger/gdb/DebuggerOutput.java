package monitor.architecture.generic.debugger.gdb;

import java.awt.Color;

/**
 * Message types of the GDB connection for the Logger: the packets sent to and received from the
 * GDB server, each with its default colour.
 */
public interface DebuggerOutput extends monitor.architecture.generic.debugger.DebuggerOutput {
	
	/**
	 * Marker objects, unique per instance, so they are compared by reference only.
	 */
	public static final Object COMMAND = new Object();
	public static final Color DEFAULT_COMMAND_COLOR = new Color(29, 170, 4);
	
	public static final Object RESPONSE = new Object();
	public static final Color DEFAULT_RESPONSE_COLOR = new Color(170, 29, 4);

}
