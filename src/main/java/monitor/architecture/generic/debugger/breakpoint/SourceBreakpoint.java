package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;

/**
 * Source breakpoint halts when the target
 * program counter reaches the instruction's address.
 */
public class SourceBreakpoint extends Breakpoint {

	/**
	 * Initializes a source breakpoint.
	 * 
	 * @param breakpoints	Breakpoints that this breakpoint belongs to.
	 * @param address		Address that breakpoint will be placed at.
	 */
	public SourceBreakpoint(Breakpoints breakpoints, BigInteger address) throws BreakpointAddressException {
		super(breakpoints, address);
		
		// Same alignment rule as InstructionBreakpoint. With size 2 the mask is 1, which rejects
		// odd addresses.
		if (!address.and(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize() - 1)).equals(BigInteger.ZERO)) {
			throw new BreakpointAddressException();
		}
	}
	
	@Override
	public int getType() {
		return BreakpointTypes.TYPE_SOURCE_BREAKPOINT;
	}

	@Override
	protected boolean internalTest(Debugger d) {
		Registers registers = d.getRegisters();
		// The hit test matches InstructionBreakpoint. Only the type code tells them apart.
		return registers.getValue(registers.getProgramCounter()).equals(this.address);
	}

}
