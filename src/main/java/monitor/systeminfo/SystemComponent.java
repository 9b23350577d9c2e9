package monitor.systeminfo;

import java.util.ArrayList;

/**
 * A module of a system, known by its name. Slave interfaces register themselves with their
 * component when they are created.
 */
public class SystemComponent {
    private String name;
    private ArrayList<SystemComponentSlaveInterface> slaveInterfaces;
    
    public SystemComponent(String name) {
        this.name = name;
        slaveInterfaces = new ArrayList<SystemComponentSlaveInterface>();
    }
    
    public final String getName() {
        return name;
    }
    
    final void addSlaveInterface(SystemComponentSlaveInterface slaveInterface) {
        slaveInterfaces.add(slaveInterface);
    }
    
    /**
     * Returns the first slave interface with the given name, or null if there is none.
     */
    public final SystemComponentSlaveInterface getSlaveInterface(String interfaceName) {
        for (SystemComponentSlaveInterface slaveInterface : slaveInterfaces) {
            if (slaveInterface.getName().equals(interfaceName)) {
                return slaveInterface;
            }
        }
        return null;
    }
    
    /**
     * Lists show components by name.
     */
    @Override
    public String toString() {
        return name;
    }
}
