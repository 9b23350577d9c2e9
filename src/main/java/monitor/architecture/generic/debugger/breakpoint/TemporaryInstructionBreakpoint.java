package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Similiar to a breakpoint, however better to be used as a temporary
 * breakpoint. 
 * This is a subclass of <code>InstructionBreakpoint</code> except that it
 * returns a different type.
 */
public class TemporaryInstructionBreakpoint extends InstructionBreakpoint {

	public TemporaryInstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instr) throws BreakpointAddressException {
		super(breakpoints, address, instr);
	}
	
	@Override
	public int getType() {
		// Only the type code differs, so it lives in its own map, apart from instruction
		// breakpoints at the same address. setEnabled still treats it as an instruction breakpoint
		// and logs no error on refusal.
		return BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT;
	}
	
}
