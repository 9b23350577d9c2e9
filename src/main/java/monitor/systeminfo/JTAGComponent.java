package monitor.systeminfo;

/**
 * A module reached through the JTAG hub. Its instance ID on the hub is found by matching its
 * hierarchy path (the sopcinfo module path) against the board query or a JDI file.
 */
public interface JTAGComponent {
    
    public String getComponentNameForJDIFile();
    
    public void setComponentNameForJDIFile(String componentNameForJDIFile);
    
    public int getJTAGHubInstanceID();
    
    public void setJTAGHubInstanceID(int jtagHubInstanceID);
}
