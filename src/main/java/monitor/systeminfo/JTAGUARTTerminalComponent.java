/*
 * Holds the JTAG hub details of a JTAG UART terminal: the name used to look it up in a JDI file
 * and its hub instance ID, both set by callers after construction.
 */
package monitor.systeminfo;

/**
 * A JTAG UART, used as a terminal through its JTAG hub instance.
 */
public class JTAGUARTTerminalComponent extends TerminalComponent implements JTAGComponent {
    private String componentNameForJDIFile;
    private int jtagHubInstanceID;
    
    public JTAGUARTTerminalComponent(String name) {
        super(name);
        componentNameForJDIFile = "";
        // Until a caller sets the ID, 0 is reported, which is also a real instance ID: the first
        // hub node of a given name gets 0.
        jtagHubInstanceID = 0;
    }
    
    public String getComponentNameForJDIFile() {
        return componentNameForJDIFile;
    }
    
    public void setComponentNameForJDIFile(String componentNameForJDIFile) {
        this.componentNameForJDIFile = componentNameForJDIFile;
    }
    
    public int getJTAGHubInstanceID() {
        return jtagHubInstanceID;
    }
    
    public void setJTAGHubInstanceID(int jtagHubInstanceID) {
        this.jtagHubInstanceID = jtagHubInstanceID;
    }
}
