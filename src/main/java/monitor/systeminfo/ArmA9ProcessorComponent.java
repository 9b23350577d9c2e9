package monitor.systeminfo;

import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;

/**
 * An ARM Cortex-A9 core of the HPS. Its JTAG hub instance ID is the core number.
 */
public class ArmA9ProcessorComponent extends ProcessorComponent {
    
    public ArmA9ProcessorComponent(String name) {
        super(name);
    }
    
    @Override
    public Architecture getArctitecture() {
        return ArmA9.INSTANCE;
    }
}
