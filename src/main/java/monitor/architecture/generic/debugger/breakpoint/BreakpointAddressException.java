package monitor.architecture.generic.debugger.breakpoint;

/**
 * Thrown when a breakpoint cannot be placed at the given address.
 */
public class BreakpointAddressException extends Exception {

	private static final long serialVersionUID = 1L;
}
