package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that shows the disassembly, e.g. when an address link is clicked.
 */
public interface InstructionDisplay {

	/**
	 * Shows the instruction at the given address.
	 *
	 * @param address the instruction address
	 */
	public void displayInstruction(BigInteger address);

}
