package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Instruction breakpoint halts when the target
 * program counter reaches the instruction's address.
 */
public class InstructionBreakpoint extends Breakpoint {

	/** Instruction that breakpoint is associated with. */
	protected Instruction instr;
	
	/**
	 * Initializes an instruction breakpoint.
	 * 
	 * @param breakpoints	Breakpoints that this breakpoint belongs to.
	 * @param address		Address that breakpoint will be placed at.
	 * @param instr			Instruction at the address.
	 */
	public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instr) throws BreakpointAddressException {
		super(breakpoints, address);
		
		// Rejects addresses not aligned to the instruction size. The mask assumes a power-of-two
		// size; with size 4 the mask is 3, so 0x1004 passes and 0x1002 is rejected.
		if (!address.and(BigInteger.valueOf(Globals.gProject.getArch().getInstructionSize() - 1)).equals(BigInteger.ZERO)) {
			throw new BreakpointAddressException();
		}
		
		this.instr = instr;
	}

	/**
	 * Gets the instruction that this breakpoint is associated with.
	 * 
	 * @return	This breakpoint's instruction.
	 */
	public Instruction getInstruction() {
		return this.instr;
	}
	
	@Override
	public int getType() {
		return BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT;
	}

	@Override
	protected boolean internalTest(Debugger d) {
		Registers registers = d.getRegisters();
		// Hits only when the program counter equals this address exactly.
		return registers.getValue(registers.getProgramCounter()).equals(this.address);
	}

}
