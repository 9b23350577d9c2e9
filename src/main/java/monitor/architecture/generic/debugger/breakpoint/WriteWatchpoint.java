package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Write watchpoint halts the target when the
 * memory word at its address is written to.
 */
public class WriteWatchpoint extends Breakpoint {

	/**
	 * Initializes a write watchpoint.
	 * 
	 * @param breakpoints	Breakpoints that this watchpoint belongs to.
	 * @param address		Memory address to watch.
	 */
	public WriteWatchpoint(Breakpoints breakpoints, BigInteger address) {
		super(breakpoints, address);
	}

	@Override
	public int getType() {
		return BreakpointTypes.TYPE_WRITE_WATCHPOINT;
	}

	/**
	 * The target halts on the access itself, and its state afterwards does not show which
	 * watchpoint fired, so the debugger reports such a halt as a possible watchpoint.
	 */
	@Override
	protected boolean internalTest(Debugger d) {
		return false;
	}

}
