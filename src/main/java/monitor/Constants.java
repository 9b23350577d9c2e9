package monitor;

/**
 * Holder for shared numeric limits; it is never instantiated.
 */
public class Constants {
	/**
	 * Static class - prevent instantiation
	 */
	private Constants() { }
	
	/**
	 * Maximum number of messages to backlog for a message type in Logger
	 */
	public static final int LOGGER_MAX_NUM_IN_BACKLOG = 100;
	
	/**
	 * Maximum number of recent project files (displayed in File menu)
	 */
	public static final int MAX_NUM_OF_RECENT_PROJECT_FILES = 5;
}
