package monitor.systeminfo;

/**
 * Any module that is not a processor, terminal, system ID or on-chip memory.
 */
public class PeripheralComponent extends SystemComponent {
    
    public PeripheralComponent(String name) {
        super(name);
    }
}
