package monitor.architecture.generic.debugger.memory;

/**
 * Thrown when a memory address or address range is not valid.
 */
public class MemoryAddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public MemoryAddressException(String message) {
		super(message);
	}
}
