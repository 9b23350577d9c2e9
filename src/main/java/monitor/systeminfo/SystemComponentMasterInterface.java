/*
 * A named master port that owns the slave connections built through addSlaveConnection. toString
 * gives the owning component's name and the interface name joined by a dot.
 */
package monitor.systeminfo;

import java.util.ArrayList;

public class SystemComponentMasterInterface extends SystemComponentInterface {
    private ArrayList<SystemComponentInterfaceConnection> slaveConnections;
    
    public SystemComponentMasterInterface(String name, SystemComponent component) {
        super(name, component);
        slaveConnections = new ArrayList<SystemComponentInterfaceConnection>();
    }
    
    /**
     * A null slave adds nothing and returns null. A repeated slave is added again as a separate
     * connection. getSlaveConnections returns the internal list itself, so callers' changes alter
     * it.
     */
    public SystemComponentInterfaceConnection addSlaveConnection(SystemComponentSlaveInterface slaveInterface, long baseAddress, long addressSpan) {
        SystemComponentInterfaceConnection slaveConnection = null;
        if (slaveInterface != null) {
            slaveConnection = new SystemComponentInterfaceConnection(slaveInterface, baseAddress, addressSpan);
            slaveConnections.add(slaveConnection);
        }
    	return slaveConnection;
    }
    
    public ArrayList<SystemComponentInterfaceConnection> getSlaveConnections() {
        return slaveConnections;
    }
    
    @Override
    public String toString() {
        return getComponent().getName() + "." + getName();
    }
}
