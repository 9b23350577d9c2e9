package monitor.systeminfo;

/**
 * A slave interface that masters connect to. It adds itself to its component, and is a memory
 * only once setIsMemory() has been called.
 */
public class SystemComponentSlaveInterface extends SystemComponentInterface {
    private boolean isMemory;
    
    public SystemComponentSlaveInterface(String name, SystemComponent component) {
        super(name, component);
        isMemory = false;
        component.addSlaveInterface(this);
    }
    
    public final boolean isMemory() {
        return isMemory;
    }
    
    public final void setIsMemory() {
        isMemory = true;
    }
    
    /**
     * The component and interface names joined by a dot, e.g. "onchip_memory.s1". Project files
     * store linker section memories under this name.
     */
    public final String getFullName() {
        return getComponent().getName() + "." + getName();
    }
}
