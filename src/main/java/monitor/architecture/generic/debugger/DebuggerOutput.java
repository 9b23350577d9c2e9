package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * Message types of the debuggers for the Logger, each with the colour its messages get by default.
 */
public interface DebuggerOutput {

	/**
	 * Marker objects, unique per instance, so they are compared by reference only.
	 */
	public static final Object INFO = new Object();
	public static final Color DEFAULT_INFO_COLOR = Color.BLACK;

	public static final Object WARNING = new Object();
	public static final Color DEFAULT_WARNING_COLOR = new Color(0xff, 0x53, 0);

	public static final Object ERROR = new Object();
	public static final Color DEFAULT_ERROR_COLOR = Color.RED;

	public static final Object FORCED_HALT = new Object();
	public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(0, 0, 170);

	public static final Object BREAKPOINT = new Object();
	public static final Color DEFAULT_BREAKPOINT_COLOR = new Color(0, 128, 0);

}
