/*
 * Holds project defaults given on the command line as --flag=value arguments. The constructor,
 * init and setDefaults all pass the array through setMembers to parseDefaults, which splits each
 * argument with getFlagAndOption and stores the value in the matching protected field. Subclasses
 * read these fields, including configPath. StringToArchitectureString maps architecture aliases to
 * one display name, and ValidateSystem checks a system name against Globals.gSamplesStore, which
 * must already be loaded, and only logs errors.
 */
package monitor;

import java.util.List;

import monitor.project.SamplesStore;

public class CommandLineDefaults {	
    /******************* Member Variables **********************/
    protected String projectName = "";
    protected String directoryPath = "";
    protected String architectureString = "";
    protected String systemString = "";
    /**
     * A relative path, so when it is opened it resolves against the process working directory
     * unless --config-file replaces it.
     */
    protected String configPath = "amp.config";
    private static final String projFlag     = "--proj-name";
    private static final String dirFlag      = "--dirpath";
    private static final String archFlag     = "--arch";
    private static final String sysFlag      = "--system";
    private static final String configFlag   = "--config-file";

    /**
     * Aliases accepted by StringToArchitectureString, compared ignoring case; Nios_II and Arm_A9
     * are also the names it returns.
     */
    protected static final String nios2 = "nios2";
    protected static final String niosii = "niosii";
    protected static final String Nios_II = "Nios II";
    protected static final String arma9 = "arma9";
    protected static final String arm = "arm";
    protected static final String Arm_A9 = "ARM Cortex-A9";

    /******************* Functions **********************/
    public void init(String[] args){
        setMembers(args);
    }
    public CommandLineDefaults(){
    }
    
    public CommandLineDefaults(String[] args){
        setMembers(args);
    }
    
    public void setDefaults(String[] args) {
        setMembers(args);
    }

    public String getProjectName() {
        return projectName;
    }
    
    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getArchitectureStr() {
        return architectureString;
    }
    
    public String getSystemStr() {
        return systemString;
    }

    private void setMembers(String[] args) {
    	parseDefaults(args);
    }
    
   /**
    * Arguments are handled in order, so a repeated flag keeps its last value; flag names match
    * ignoring case, and unknown or malformed arguments are skipped, leaving fields at their
    * earlier values.
    */
   private void parseDefaults(String[] args) {
        for (String arg : args) {
            String flag_option[] = getFlagAndOption(arg);
            if (flag_option.length > 1) {
                if (flag_option[0].equalsIgnoreCase(projFlag)) {
                    projectName = flag_option[1];
                } else if (flag_option[0].equalsIgnoreCase(dirFlag)) {
                    directoryPath = flag_option[1];
                } else if (flag_option[0].equalsIgnoreCase(archFlag)) {
                    // An unrecognised architecture is stored as "", e.g. "--arch=mips" gives "".
                    architectureString = StringToArchitectureString(flag_option[1]);
                } else if (flag_option[0].equalsIgnoreCase(sysFlag)) {
                    systemString = flag_option[1];
                } else if (flag_option[0].equalsIgnoreCase(configFlag)) {
                    configPath = flag_option[1];
                }
            }
        }
    }
    
    /**
     * Returns a two-element array only for arguments of at least 3 characters that start with "--"
     * and contain '='; anything else gives an empty array, which parseDefaults skips. The split is
     * at the first '=', so "--config-file=a=b.cfg" gives {"--config-file", "a=b.cfg"}, and
     * "--proj-name=" gives an empty value that clears projectName.
     */
    private String[] getFlagAndOption(String arg) {
        if (arg.length() < 3){
            return new String[0];
        }        
        if (!(arg.charAt(0) == '-' && arg.charAt(1) == '-')) {
            return new String[0];
        }
        // If arg contains an '=' return a string array with the text   
        // before the '=' and the text after the '='
        if (arg.contains("=")) {
            String ret[] = new String[2];
            ret[0] = arg.substring(0, arg.indexOf('='));
            ret[1] = arg.substring(arg.indexOf('=') + 1);
            return ret;
        } 
           
        return new String[0];        
    }
    
    /**
     * Matching ignores case, e.g. "NIOS2" gives "Nios II" and "ARM" gives "ARM Cortex-A9"; any
     * other input, including "", gives "".
     */
    protected String StringToArchitectureString(String option_arch){
         if (option_arch.equalsIgnoreCase(nios2) ||
             option_arch.equalsIgnoreCase(niosii) ||
             option_arch.equalsIgnoreCase(Nios_II)) {
            return Nios_II;
        } else if (option_arch.equalsIgnoreCase(arm) ||
                   option_arch.equalsIgnoreCase(arma9) ||
                   option_arch.equalsIgnoreCase(Arm_A9)) {
            return Arm_A9;
        }
        return "";
    }
    
    /**
     * An empty system name skips the check. Otherwise every sample system whose display name
     * matches, ignoring case, is tested, and an empty arch accepts any architecture. At most one
     * error is logged and no field is changed.
     */
    protected void ValidateSystem(String potential_system, String arch) {
        if (!potential_system.isEmpty()) {
            boolean system_string_matched = false;
            boolean incompatible_arch = false;
            // Globals.init calls gSamplesStore.Init before gDefaults.init, so the list is filled
            // by the time this runs during startup.
            List<SamplesStore.SampleSystem> sampleSystems = Globals.gSamplesStore.getSampleSystems();
            for (SamplesStore.SampleSystem curSampleSystem : sampleSystems) {
                if (curSampleSystem.displayName.equalsIgnoreCase(potential_system)) {
                    system_string_matched = true;
                    if (curSampleSystem.systemParameters.architecture.equalsIgnoreCase(arch)
                            || arch.isEmpty()) {
                        // A system with the matching architecture (or any, if none is given)
                        // was found; the flag marks this and the search stops.
                        incompatible_arch = true;
                        break;
                    }
                }
                
            }
            if (!system_string_matched) {
                Logger.error("The default system: " + potential_system + 
                             ", did not match any known systems.");
                // Returning here keeps the architecture message from also being logged for a name
                // that matched nothing.
                return;
            }
            if (!incompatible_arch) {
                Logger.error("The default system: " + potential_system + 
                             ", does not have the default architecture: " + arch + ".");
                
            }
        }
    }
    

}
