/*
 * Holds the id and timestamp strings read from a system ID module. Both start empty, and a null
 * passed to either setter also stores an empty string, so the getters never return null.
 */
package monitor.systeminfo;

public class SystemIDComponent extends SystemComponent {
    private String id;
    private String timestamp;
    
    public SystemIDComponent(String name) {
        super(name);
        id = "";
        timestamp = "";
    }
    
    public final String getID() {
        return id;
    }
    
    public final void setID(String id) {
        if (id != null) {
            this.id = id;
        }
        
        else {
            this.id = "";
        }
    }
    
    public final String getTimestamp() {
        return timestamp;
    }
    
    public final void setTimestamp(String timestamp) {
        if (timestamp != null) {
            this.timestamp = timestamp;
        }
        
        else {
            this.timestamp = "";
        }
    }
}
