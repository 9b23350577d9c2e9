package monitor.systeminfo;

/**
 * An exception that is thrown when an error occurs while parsing a system information file.
 */
public class SystemInfoParseException extends Exception {
    
    /**
     * Constructs a new SystemInfoParseException object with the specified message
     * 
     * @param msg the message that will be shown when this exception is thrown
     */
    public SystemInfoParseException(String msg) {
        // This message becomes the exception's detail text and appears in logged error messages.
        super(msg);
    }
}
