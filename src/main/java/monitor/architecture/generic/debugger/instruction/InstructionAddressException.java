package monitor.architecture.generic.debugger.instruction;

/**
 * Thrown when an address is not a valid instruction address.
 */
public class InstructionAddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstructionAddressException(String message) {
		super(message);
	}
}
