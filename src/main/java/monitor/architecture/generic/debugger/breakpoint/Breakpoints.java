package monitor.architecture.generic.debugger.breakpoint;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.EventListenerList;

/**
 * Used for managing all of the breakpoints and watchpoints
 * that a given debugger can set.
 */
public class Breakpoints implements SessionListener {

	/** Pertains to the specific debugger being used. */
	protected final Debugger debugger;

	/** Map of breakpoints indexed by type and address. */
	protected Map<Integer, Map<BigInteger, Breakpoint>> breakpointsMap;
	/** Listeners that respond to addition, removal, enabling, disabling, and modification of breakpoints. */
	protected EventListenerList<BreakpointListener> breakpointListeners;

	/**
	 * Create a new breakpoints object to manage the breakpoints of the
	 * given debugger.
	 * 
	 * @param debugger	Debugger to manage breakpoints for.
	 */
	public Breakpoints(Debugger debugger) {
		this.debugger = debugger;
		this.breakpointListeners = new EventListenerList<BreakpointListener>();
		this.breakpointsMap = new HashMap<Integer, Map<BigInteger, Breakpoint>>();
		// Registers with the global session manager. onSessionClear is the only place that
		// unregisters it.
		Globals.gDebuggingSessionManager.addSessionListener(this);
	}
	
	/**
	 * Gets the debugger being used.
	 * 
	 * @return The debugging session's debugger.
	 */
	public Debugger getDebugger() {
		return this.debugger;
	}
	
	@Override
	public void onSessionPreStart() {
		
	}
	
	@Override
	public void onSessionStart() {

	}

	@Override
	public void onSessionPreEnd() {

	}
	
	@Override
	public void onSessionEnd() {

	}
	
	@Override
	public void onSessionClear() {
		// After a clear this object no longer receives session events.
		Globals.gDebuggingSessionManager.removeSessionListener(this);
	}

	/**
	 * Adds a new breakpoint listener.
	 * 
	 * @param listener	Listener to add.
	 */
	public void addBreakpointListener(BreakpointListener listener) {
		this.breakpointListeners.addListener(listener);
	}

	/**
	 * Removes a given breakpoint listener.
	 * 
	 * @param listener	Listener to remove.
	 * 
	 * @return	True, if the listener was removed.
	 */
	public boolean removeBreakpointListener(BreakpointListener listener) {
		return this.breakpointListeners.removeListener(listener);
	}

	/**
	 * Creates and adds a new breakpoint of the given type.
	 * 
	 * @param type		Type of breakpoint.
	 * @param address	Address to put breakpoint at.
	 * 
	 * @return	Reference to created breakpoint.
	 */
	public Breakpoint addBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException {
		// create the breakpoint object
		Breakpoint breakpoint = this.createBreakpoint(type, address);

		// obtain the breakpoint map for the current type, create if nonexistent
		Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(type);
		// Per-type maps are created lazily, so a type that was never added has no map.
		if (breakpointMap == null) {
			breakpointMap = new HashMap<BigInteger, Breakpoint>();
			this.breakpointsMap.put(type, breakpointMap);
		}

		// add to map
		Breakpoint previous = breakpointMap.put(address, breakpoint);

		// enable and do callbacks
		boolean enabled = false;
		try {
			breakpoint.setEnabled(true);
			enabled = true;
		}
		finally {
			if (!enabled) {
				if (previous != null) {
					breakpointMap.put(address, previous);
				}
				else {
					breakpointMap.remove(address);
				}
			}
		}
		// The breakpoint is stored before enabling. If the debugger refuses, it stays stored but
		// disabled. If setEnabled throws, it is not kept and no added event fires. A second add
		// of the same type and address replaces the earlier entry without disabling it.
		this.onBreakpointAdded(breakpoint);

		return breakpoint;
	}

	/**
	 * Removes the given breakpoint.
	 * 
	 * @param breakpoint	Breakpoint to remove.
	 */
	public void removeBreakpoint(Breakpoint breakpoint) throws DebuggerException {
		// disable the breakpoint and remove it from the map
		breakpoint.setEnabled(false);
		// Assumes the breakpoint was added through addBreakpoint, so a map for its type exists.
		Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(breakpoint.getType());
		breakpointMap.remove(breakpoint.getAddress());

		// do callbacks
		this.onBreakpointRemoved(breakpoint);
	}

	/**
	 * Gets the breakpoint with the matching address and type.
	 * 
	 * @param type		Type of breakpoint.
	 * @param address	Address of breakpoint.
	 * 
	 * @return The breakpoint found.<br>
	 * 		   Null, if not found.
	 */
	public Breakpoint getBreakpoint(int type, BigInteger address) {
		Breakpoint breakpoint = null;

		// obtain map associated with type, null if none exists.
		Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(type);
		if (breakpointMap != null) {
			// get the breakpoint associated with the given address
			breakpoint = breakpointMap.get(address);
		}

		return breakpoint;
	}

	/**
	 * Returns a collection of the breakpoints with the given type.
	 * 
	 * @param type	Type of breakpoints to get.
	 * 
	 * @return	Unmodifiable collection of the breakpoints.
	 */
	public Collection<Breakpoint> getBreakpoints(int type) {
		// obtain breakpoint map of given type
		Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(type);
		// This is a live read-only view, so later adds and removals show through it.
		if (breakpointMap != null) {
			// return all breakpoints in map
			return Collections.unmodifiableCollection(breakpointMap.values());
		}

		// return no items
		return Collections.emptyList();
	}

	/**
	 * Creates a new breakpoint based on the given information.
	 * 
	 * @param type		Type of breakpoint to create.
	 * 
	 * @param address	Address to create breakpoint at.
	 * 
	 * @return Reference to created breakpoint.
	 */
	protected Breakpoint createBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException {

		// Instruction types disassemble first, so an address outside instruction memory is
		// reported as BreakpointAddressException.
		switch (type) {
			case BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT: {
				Instruction instr;
				try {
					instr = debugger.getDisassembler().disassemble(address);
				}
				catch (InstructionAddressException e) {
					throw new BreakpointAddressException();
				}
				catch (MemoryAddressException e) {
					// Memory read failures are rethrown unchecked.
					throw new RuntimeException(e);
				}
				
				return new InstructionBreakpoint(this, address, instr);
			}
			case BreakpointTypes.TYPE_READ_WATCHPOINT:
				return new ReadWatchpoint(this, address);
			case BreakpointTypes.TYPE_WRITE_WATCHPOINT:
				return new WriteWatchpoint(this, address);
			case BreakpointTypes.TYPE_ACCESS_WATCHPOINT:
				return new AccessWatchpoint(this, address);
			case BreakpointTypes.TYPE_SOURCE_BREAKPOINT: 
				return new SourceBreakpoint(this, address);
			case BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT:
			{
				Instruction instr;
				try {
					instr = debugger.getDisassembler().disassemble(address);
				}
				catch (InstructionAddressException e) {
					throw new BreakpointAddressException();
				}
				catch (MemoryAddressException e) {
					throw new RuntimeException(e);
				}
				
				return new TemporaryInstructionBreakpoint(this, address, instr);
			}
			default:
				// Type codes outside BreakpointTypes are rejected.
				throw new IllegalArgumentException("Unsupported breakpoint type.");
		}
	}

	/**
	 * Class used to output the breakpoint that was hit (if applicable)
	 * and a result code.
	 */
	public static class BreakpointTestResult {
		/**
		 * Null whenever testResult is NO_HIT.
		 */
		public final Breakpoint breakpoint;
		public final Breakpoint.TestResult testResult;

		public BreakpointTestResult(Breakpoint breakpoint, Breakpoint.TestResult testResult) {
			this.breakpoint = breakpoint;
			this.testResult = testResult;
		}
	}

	/**
	 * Tests for breakpoints with the states obtained from the debugger.
	 * 
	 * @return The result of the breakpoint test.
	 */
	public BreakpointTestResult testBreakpoints() {
		// Only types the debugger reports are tested, in its order. Stored breakpoints of other
		// types are never tested.
		int[] breakpointTypes = this.debugger.getBreakpointTypes();
		for (int i = 0; i < breakpointTypes.length; i++) {
			// obtain breakpoint map of given type
			Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(breakpointTypes[i]);

			if (breakpointMap != null) {
				// test each breakpoint for this type
				for (Breakpoint breakpoint: breakpointMap.values()) {
					Breakpoint.TestResult result = breakpoint.test(this.debugger);

					if (result != Breakpoint.TestResult.NO_HIT) {
						// The first result other than NO_HIT wins, whether HALT or CONTINUE.
						// Remaining breakpoints are not tested.
						return new BreakpointTestResult(breakpoint, result);
					}
				}
			}
		}
		
		// no breakpoints were hit
		return new BreakpointTestResult(null, Breakpoint.TestResult.NO_HIT);
	}

	/**
	 * Checks to see if a breakpoint with the given type and address exists.
	 * 
	 * @param type		Type of breakpoint.
	 * @param address	Address of breakpoint.
	 * 
	 * @return True, if exists.<br>
	 * 		   False, otherwise.
	 */
	public boolean hasBreakpoint(int type, BigInteger address) {
		// obtain breakpoint map of given type
		Map<BigInteger, Breakpoint> breakpointMap = this.breakpointsMap.get(type);

		// check map for given breakpoint
		return (breakpointMap != null) && (breakpointMap.get(address) != null);
	}

	/**
	 * Calls breakpoint listeners for breakpoint addition.
	 * 
	 * @param breakpoint	The breakpoint that was added.
	 */
	protected void onBreakpointAdded(Breakpoint breakpoint) {
		Method method;
		try {
			// Listener methods are looked up by name and signature. A rename in BreakpointListener
			// fails here at runtime, not at compile time.
			method = BreakpointListener.class.getMethod("onBreakpointAdded", Breakpoints.class, Breakpoint.class);
			this.breakpointListeners.invoke(method, this, breakpoint);
		}
		catch (NoSuchMethodException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calls breakpoint listeners for breakpoint removal.
	 * 
	 * @param breakpoint	The breakpoint that was removed.
	 */
	protected void onBreakpointRemoved(Breakpoint breakpoint) {
		Method method;
		try {
			method = BreakpointListener.class.getMethod("onBreakpointRemoved", Breakpoints.class, Breakpoint.class);
			this.breakpointListeners.invoke(method, this, breakpoint);
		}
		catch (NoSuchMethodException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calls breakpoint listeners when the breakpoint enable state is updated.
	 * 
	 * @param breakpoint	The breakpoint that was updated.
	 *
	 */
	protected void onBreakpointEnabledChanged(Breakpoint breakpoint) {
		Method method;
		try {
			// The listener method is named onBreakpointEnableChanged, which differs from this
			// method's name.
			method = BreakpointListener.class.getMethod("onBreakpointEnableChanged", Breakpoints.class, Breakpoint.class);
			this.breakpointListeners.invoke(method, this, breakpoint);
		}
		catch (NoSuchMethodException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}

}
