package monitor.architecture.generic.debugger.breakpoint;

/**
 * Interface representing all of the potential types of breakpoints.
 */
public interface BreakpointTypes {

	/** Stops CPU when instruction at given address is hit. */
	public static final int TYPE_INSTRUCTION_BREAKPOINT = 0;
	/** Stops CPU when memory address is read from. */
	public static final int TYPE_READ_WATCHPOINT = 1;
	/** Stops CPU when memory address is written to. */
	public static final int TYPE_WRITE_WATCHPOINT = 2;
	/** Stops CPU when memory address is accessed. */
	public static final int TYPE_ACCESS_WATCHPOINT = 3;
	/** Stops CPU when source code is hit. */
	public static final int TYPE_SOURCE_BREAKPOINT = 4;
	/** Stops CPU when instruction at given address is hit and is temporary. */
	public static final int TYPE_TEMP_INSTRUCTION_BREAKPOINT = 5;
	
	
}
