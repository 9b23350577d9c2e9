package monitor.systeminfo;

/**
 * An on-chip memory, which can be initialized with the contents of a file when the FPGA is
 * configured.
 */
public class OnchipMemoryComponent extends SystemComponent {
    private String autoInitializationFileName;
    private String initializationFileName;
    private boolean initMemContent;
    private boolean useNonDefaultInitFile;
    
    public OnchipMemoryComponent(String name) {
        super(name);
        autoInitializationFileName = null;
        initializationFileName = null;
        initMemContent = false;
        useNonDefaultInitFile = false;
    }
    
    public final void setAutoInitializationFileName(String autoInitializationFileName) {
        this.autoInitializationFileName = autoInitializationFileName;
    }
    
    public final void setInitializationFileName(String initializationFileName) {
        this.initializationFileName = initializationFileName;
    }
    
    public final boolean getInitMemContent() {
        return initMemContent;
    }
    
    public final void setInitMemContent() {
        initMemContent = true;
    }
    
    public final void setUseNonDefaultInitFile() {
        useNonDefaultInitFile = true;
    }
    
    /**
     * The file the memory is initialized from: the user's file when a non-default file is used,
     * otherwise the generated one (which may hold a "$${FILENAME}" placeholder).
     */
    public final String getMemoryInitializationFileName() {
        return useNonDefaultInitFile ? initializationFileName : autoInitializationFileName;
    }
}
