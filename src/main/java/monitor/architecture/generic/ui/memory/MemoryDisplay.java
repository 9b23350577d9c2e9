package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that shows memory contents, e.g. when asked to go to a variable's address.
 */
public interface MemoryDisplay {

	/**
	 * Shows the memory at the given address.
	 *
	 * @param address the memory address
	 */
	public void displayAddress(BigInteger address);

}
