package monitor.systeminfo;

import monitor.architecture.Architecture;
import monitor.architecture.nios2.NiosII;

/**
 * A Nios II processor. Its debug module is a JTAG hub node.
 */
public class NiosIIProcessorComponent extends ProcessorComponent implements JTAGComponent {
    private String componentNameForJDIFile;
    private int generation;
    
    public NiosIIProcessorComponent(String name) {
        super(name);
        componentNameForJDIFile = "";
        generation = 1;
    }
    
    @Override
    public Architecture getArctitecture() {
        return NiosII.INSTANCE;
    }
    
    public String getComponentNameForJDIFile() {
        return componentNameForJDIFile;
    }
    
    public void setComponentNameForJDIFile(String componentNameForJDIFile) {
        this.componentNameForJDIFile = componentNameForJDIFile;
    }
    
    /**
     * 1 for the classic core, 2 for the Gen2 core.
     */
    public final void setGeneration(int generation) {
        this.generation = generation;
    }
}
