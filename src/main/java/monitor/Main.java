package monitor;

public class Main {    
    /**
     * Static class - prevent instantiation
     */
    private Main() {}


   /************************ Functions *****************************/
   public static void main(String[] args){
        {
            monitor.PersistentData gPersistentData = Globals.gPersistentData;
            // Stored data must be loaded before the prompt, which asks only when no answer is
            // stored yet.
            monitor.PersistentData.init();
            Globals.gPersistentData.afterInitEnableSourceLevelDebugging();
        }
        
        // initialize global data structures
        if (!Globals.init(args)) {
            // Exit without running the UI when initialization asks the caller to stop.
            return;
        }
        
        // run the program ui manager
        if (!Globals.gUIManager.run()) {
            return;
        }
   }   
}
