package monitor.architecture.nios2;

/**
 * Thrown when a configuration (project or program file) cannot be read or written.
 */
public class ConfigurationSerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationSerializeException(String message) {
		super(message);
	}
}
