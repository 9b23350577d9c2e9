/*
 * Holds an interface's name and the component that owns it. A null name is stored as an empty
 * string, and both fields are fixed once the constructor returns.
 */
package monitor.systeminfo;

public class SystemComponentInterface {
    private String name;
    private SystemComponent component;
    
    public SystemComponentInterface(String name, SystemComponent component) {
        setName(name);
        setComponent(component);
    }
    
    public final String getName() {
        return name;
    }
    
    private final void setName(String name) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }
    
    public final SystemComponent getComponent() {
        return component;
    }
    
    private final void setComponent(SystemComponent component) {
        this.component = component;
    }
}
