package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Access watchpoint halts the target when the
 * memory word at its address is read from or written to.
 */
public class AccessWatchpoint extends Breakpoint {

	/**
	 * Initializes a access watchpoint.
	 * 
	 * @param breakpoints	Breakpoints that this watchpoint belongs to.
	 * @param address		Memory address to watch.
	 */
	public AccessWatchpoint(Breakpoints breakpoints, BigInteger address) {
		super(breakpoints, address);
	}

	@Override
	public int getType() {
		return BreakpointTypes.TYPE_ACCESS_WATCHPOINT;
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
