package monitor;

import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.host.HostMachineInfo;
import monitor.project.Project;
import monitor.project.SamplesStore;
import monitor.ui.UIManager;

/**
 * Static holders for process-wide objects, created when the class loads, in declaration order.
 */
public class Globals {

    /************************ Globals ************************/
    /**
     *  Information about the host machine 
     */
    public static final HostMachineInfo gHost = HostMachineInfo.getInstance();
    
    /**
     *  Information from persistently stored data
     */ 
    public static final PersistentData gPersistentData = new PersistentData();
    
    /**
     *  Encapsulates the debugging session 
     */
    public static final DebuggingSessionManager gDebuggingSessionManager = new DebuggingSessionManager();
    
    /**
     *  The currently loaded 'Project'; null if there isn't one loaded
     */
    public static Project gProject = null;
    
    /**
     *  Default information about the system and project
     */
    public static final Defaults gDefaults = new Defaults();
    
    /**
     *  Sample programs and systems
     */
    public static final SamplesStore gSamplesStore = new SamplesStore();
    
    /**
     *  User Interface Manager
     */
    public static final UIManager gUIManager = new UIManager();

    /*********************************************************/    
    
    /**
     * Initialization routine for global data.
     * 
     * @param args command line arguments
     * @return false if the parent calling function should exit
     */
    public static final boolean init(String[] args) {
        
        // Samples must be loaded before gDefaults.init, because loading the config validates the
        // default system against gSamplesStore.
        gSamplesStore.Init(gHost.getMonitorProgramRootDir() + "/" + ".." + "/" + "Computer_Systems");
        gDefaults.init(args);

        // A false result tells main to exit.
        return gUIManager.init(args);        
    }
    
    /**
     * Static class - prevent instantiation
     */
    private Globals() {}
}
