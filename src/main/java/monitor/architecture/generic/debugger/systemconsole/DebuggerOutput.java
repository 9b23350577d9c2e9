/*
 * Adds to the generic debugger output contract two marker objects, for commands and responses,
 * each paired with a default color.
 */
package monitor.architecture.generic.debugger.systemconsole;

import java.awt.Color;

public interface DebuggerOutput extends monitor.architecture.generic.debugger.DebuggerOutput {
	
	/**
	 * A plain Object instance, so it has no content and can be told apart from RESPONSE only by
	 * reference identity.
	 */
	public static final Object COMMAND = new Object();
	public static final Color DEFAULT_COMMAND_COLOR = new Color(29, 170, 4);
	
	public static final Object RESPONSE = new Object();
	public static final Color DEFAULT_RESPONSE_COLOR = new Color(170, 29, 4);

}
