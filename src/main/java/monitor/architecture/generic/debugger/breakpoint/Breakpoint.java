package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Represents a Breakpoint or Watchpoint.
 */
public abstract class Breakpoint implements Comparable<Breakpoint> {

	/** Whether this breakpoint is currently enabled. */
	protected boolean enabled;
	/** Condition that must be met in order for breakpoint to trigger. */
	protected Expression condition;
	/** Address that this breakpoint points to. */
	protected final BigInteger address;
	
	/** Breakpoints that this breakpoint belongs to. */
	protected final Breakpoints breakpoints;

	/**
	 * Initializes a breakpoint.
	 * 
	 * @param breakpoints	The parent breakpoints object.
	 * @param address		Address to plant breakpoint on.
	 */
	public Breakpoint(Breakpoints breakpoints, BigInteger address) {
		this.breakpoints = breakpoints;
		this.address = address;
		// New breakpoints start disabled so that the setEnabled(true) call in
		// Breakpoints.addBreakpoint passes the state check and reaches the debugger. Starting true
		// would skip planting.
		this.enabled = false;

		// The condition is never null, so test() evaluates it without a check.
		this.condition = new Expression();
	}

	/**
	 * Gets the address that this breakpoint points to.
	 * 
	 * @return	Address of this breakpoint.
	 */
	public BigInteger getAddress() {
		return this.address;
	}

	/**
	 * Checks to see if this breakpoint is currently enabled.
	 * 
	 * @return True, if enabled.<br>
	 * 		   False, otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Compares address to another breakpoints.
	 * 
	 * @param b	Breakpoint to compare to.
	 */
	@Override
	public int compareTo(Breakpoint b) {
		// Orders by address only. Breakpoints of different types at the same address compare as
		// equal.
		return this.getAddress().compareTo(b.getAddress());
	}

	/** Possible results of testing a breakpoint. */
	public enum TestResult {
		HIT_AND_HALT,
		HIT_AND_CONTINUE,
		NO_HIT
	}

	/**
	 * Checks to see if this breakpoint has been hit using
	 * the state from the given debugger.
	 * 
	 * @param d	Debugger to use to test against breakpoint.
	 * 
	 * @return The result of the test.
	 */
	public TestResult test(Debugger d) {
		TestResult result = TestResult.NO_HIT;

		if (!this.isEnabled()) {
			// return the NO_HIT case
		}
		else if (this.internalTest(d)) {
			// A hit halts only when the condition evaluates true. Otherwise the hit is still
			// reported, but execution continues.
			result = condition.evaluateCondition() ? TestResult.HIT_AND_HALT : TestResult.HIT_AND_CONTINUE;
		}

		return result;
	}

	/**
	 * Obtains this breakpoint's expression object.
	 * 
	 * The expression object is used to determine whether or not
	 * this breakpoint is to be hit and whether we keep running.
	 * 
	 * @return	The expression object.
	 */
	public Expression getCondition() {
		return this.condition;
	}

	/**
	 * Gets the type of this breakpoint.
	 * 
	 * @return	Type of breakpoint / watchpoint.
	 */
	public abstract int getType();

	/**
	 * Sets whether this breakpoint is enabled.
	 * 
	 * When enabled, it is planted into the target and able to be hit.
	 * When disabled, it is removed from the target, but preserved
	 * in the breakpoint list in case it is re-enabled later.
	 * 
	 * @param enabled	If true, breakpoint will be planted in the target.
	 */
	public void setEnabled(boolean enabled) throws DebuggerException {
		// A call with the current state does nothing and fires no listener.
		if (this.enabled != enabled) {
			if (this.breakpoints.getDebugger().setBreakpointEnabledState(this, enabled)) {
				// The flag and listeners change only when the debugger accepts the change. On
				// refusal the old state is kept.
				this.enabled = enabled;
				this.breakpoints.onBreakpointEnabledChanged(this);
			}
			else if (enabled && !(this instanceof InstructionBreakpoint)) {
				// A refused enable of an instruction breakpoint, or a refused disable of any
				// breakpoint, is not logged.
				Logger.error("ERROR: could not enable watchpoint.\n" +
						"Make sure that the processor that you are using has \n" +
						"sufficient debugging capabilities, such as:\n" +
						"  -sufficiently high JTAG Debug Level (for NIOS Systems).\n" +
						"  -sufficient number of watchpoints (Ex. Cyclone V SoC's ARM has 4).");
			}
		}
	}

	/**
	 * Class specific code for testing this breakpoint.
	 * 
	 * @param d	Debugger to test breakpoint against.
	 * 
	 * @return	True, if hit.<br>
	 * 		    False, otherwise.
	 */
	protected abstract boolean internalTest(Debugger d);
}
