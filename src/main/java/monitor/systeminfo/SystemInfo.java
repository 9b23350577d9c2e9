/*
 * Holds the components read from a system description file and works out which JTAG hub instance
 * each JTAG-attached component sits on. The constructor checks the file name, allocates the five
 * component lists and then calls the subclass's load method, so subclasses fill those lists during
 * construction. createNewSystemInfo always builds the sopcinfo-backed subclass and turns its
 * failures into logged errors and a null result. Instance IDs come either from a .jdi file via
 * updateJDIFile or from running system-console against the board via queryBoardForJTAGInfo, which
 * marks the IDs as queried only when every JTAG component got one. The processor lookups prefer an
 * architecture-filtered list once updateArchSpecificProcessorList has found matches.
 */
package monitor.systeminfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.gdb.DebuggerOutput;
import monitor.architecture.nios2.NiosII;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;

public abstract class SystemInfo {
    /**
     * Becomes true only after a system-console query assigns an instance ID to every JTAG
     * component; after construction nothing in this class sets it back to false.
     */
    protected boolean jtagInstanceIdsQueried;
    
	//the file names
	protected String systemFileName;
	protected String jdiFileName;
	
    /**
     * Every parsed component, searched by getComponentByName with a case-insensitive name match.
     */
    protected ArrayList<SystemComponent> allComponents; 
    protected ArrayList<ProcessorComponent> allProcessorComponents;
    /**
     * Subset of allProcessorComponents whose architecture matches the one last passed to
     * updateArchSpecificProcessorList; while it is empty, lookups fall back to the full list.
     */
    protected ArrayList<ProcessorComponent> archOnlyProcessorComponents;
    /**
     * Components whose JTAG hub instance IDs are filled in from a .jdi file or from a
     * system-console query.
     */
    protected ArrayList<JTAGComponent> jtagComponents;
    protected ArrayList<SystemIDComponent> systemIDComponents;
    
    /**
     * The lists must exist before load runs, because the subclass's load fills them. A null or
     * empty name is reported as FileNotFoundException before any field is set.
     */
    protected SystemInfo(String systemFileName, Architecture arch ) throws FileNotFoundException, IOException, SystemInfoParseException {
        if(systemFileName == null || systemFileName.length() == 0) {
            throw new FileNotFoundException("Null or empty file name.");
        }
        
        this.systemFileName = systemFileName;
        this.jdiFileName = null;
        this.jtagInstanceIdsQueried = false;
        
        allComponents = new ArrayList<SystemComponent>();
        allProcessorComponents = new ArrayList<ProcessorComponent>();
        archOnlyProcessorComponents = new ArrayList<ProcessorComponent>();
        jtagComponents = new ArrayList<JTAGComponent>();
        systemIDComponents = new ArrayList<SystemIDComponent>();
        
        // This is called from the superclass constructor, so field initialisers declared in the
        // subclass have not run yet when load executes.
        load(systemFileName, arch);
    }
    
    /**
     * Parses fileName and populates the component lists; arch is null when reached through the
     * two-argument factory.
     */
    protected abstract void load(String fileName, Architecture arch ) throws FileNotFoundException, IOException, SystemInfoParseException;
    
    public static SystemInfo createNewSystemInfo(String systemFileName, String jdiFileName) {
    	// Delegates with a null architecture.
    	return createNewSystemInfo(systemFileName, jdiFileName, null);
    }
    
    /**
     * Returns null instead of throwing in two cases: for a null or empty name, and for any file,
     * IO or parse failure, each of which is logged with its exception text.
     */
    public static SystemInfo createNewSystemInfo(String systemFileName, String jdiFileName, Architecture arch) {
        if(systemFileName == null || systemFileName.length() == 0) {
            return null;
        }
        
        SystemInfo systemInfo = null;
        try {
            systemInfo = new SopcinfoSpecifiedSystemInfo(systemFileName, arch);
        }
        catch(FileNotFoundException ex) {
            Logger.error("ERROR: File not found. (" + ex + ")");
        }
        catch(IOException ex) {
            Logger.error("ERROR: IO error. (" + ex + ")");
        }
        catch(SystemInfoParseException ex) {
            Logger.error("ERROR: System information file parsing error. (" + ex + ")");
        }

        return systemInfo;
    }
    
    /** 
     * \brief Parses the .jdi file specified by the 'jdiFileName' parameter for information 
     * about the components in the system configuration and uses this information to update 
     * the existing instances of JTAGComponent objects
     */
    public void updateJDIFile(String jdiFileName) {
        // A null or empty name clears the stored .jdi name but leaves any component IDs that are
        // already set.
        if((jdiFileName == null) || (jdiFileName.length() == 0)) {
            this.jdiFileName = null;
            return;
        }
        
        // Parsing is skipped when the name equals the stored one, so passing the same file twice
        // in a row parses it only once.
        if((this.jdiFileName != null) && (jdiFileName.contentEquals(this.jdiFileName))) {
            return;
        }

        this.jdiFileName = jdiFileName;
        JDIFileParser jdiFileParser = new JDIFileParser(jdiFileName);

        for(JTAGComponent jtagComponent : jtagComponents) {
            // A negative result means the file has no entry for this component, so its previous
            // instance ID is kept.
            int instance_id_from_jdi = jdiFileParser.GetModuleJTAGInstanceID(jtagComponent.getComponentNameForJDIFile());

            // copy the correct instance ID from the JDI file
            if(instance_id_from_jdi >= 0) {
                jtagComponent.setJTAGHubInstanceID(instance_id_from_jdi);
            }
        }
    }
    
    public void queryBoardWithSystemConsole() {
        for (final JTAGComponent component : jtagComponents) {
        }
    }
    
    /**
     * The cable is checked first so the user sees a dialog before anything runs. The private query
     * then runs twice; because && short-circuits, the second run happens only if the first
     * succeeded, and both must succeed for a true result.
     */
    public boolean queryBoardForJTAGInfo() {
        String cable = Globals.gProject.getCableName();
        if(cable == null) {
            JOptionPane.showMessageDialog(Globals.gUIManager.getMainWindow().getFrame(), "" +
            	"Programming hardware cable not detected. Make sure the hardware cable is selected in System Settings.",
            	"Load Error", JOptionPane.ERROR_MESSAGE);
            Logger.error("Programming hardware cable not detected.\nMake sure the hardware cable is selected in System Settings.");
            return false;
        }
           
        return queryBoardForJTAGPriv() && queryBoardForJTAGPriv();
    }
    
    /**
     * Launches system-console with a Tcl script, the cable name and the project's SOF file, then
     * reads its output line by line, matching each line that holds an (INSTANCE_ID:n) tag and a
     * FULL_HPATH against the JTAG components by name. It returns false on an IO failure, on the
     * fatal-error case below, or if any component is left without an ID. With no JTAG components
     * it runs nothing and returns true.
     */
    private boolean queryBoardForJTAGPriv() {
        boolean result = true;
        
        if(jtagComponents.size() > 0) {
            int instance = -1;
            String hpath = "";
            
            String cable = Globals.gProject.getCableName();
            if(cable == null) {
                JOptionPane.showMessageDialog(Globals.gUIManager.getMainWindow().getFrame(), "" + 
            	"Programming hardware cable not detected. Make sure the hardware cable is selected in System Settings.",
            	"Load Error", JOptionPane.ERROR_MESSAGE);
                Logger.error("Programming hardware cable not detected.\nMake sure the hardware cable is selected in System Settings.");
                return false;
            }
            
            // Integer.MAX_VALUE marks an unassigned ID. It lets the loop below detect duplicate
            // names, and lets the final check find components the board never reported.
            for(JTAGComponent jtagComponent : jtagComponents) {
                jtagComponent.setJTAGHubInstanceID(Integer.MAX_VALUE);
            }

            // use only the part of the cable name inside square brackets, if any
            Pattern pattern = Pattern.compile("\\[(.*?)\\]");
            Matcher matcher = pattern.matcher(cable);

            if(matcher.find())
                cable = matcher.group(1);

            // The arguments are, in order: the executable, the script path under the program's
            // root bin directory, the cable and the SOF file name.
            String[] systemConsoleCommand = new String[4];
            int index = 0;

            systemConsoleCommand[index++] = "system-console";
            systemConsoleCommand[index++] = "--script=" + Globals.gHost.getMonitorProgramRootDir() + "/" + "bin" + "/" + "jtag_instance_check.tcl";
            systemConsoleCommand[index++] = cable;
            systemConsoleCommand[index++] = Globals.gProject.getSOFFileName();

            Process sysConsoleProc = null;
            BufferedReader gdbIn = null;
            try {
                sysConsoleProc = NiosIIShell.executeCommand(systemConsoleCommand).start();
                gdbIn = new BufferedReader(new InputStreamReader(sysConsoleProc.getInputStream()));
            
                String line;
                // instance and hpath persist across lines, so a line whose tag or path fails to
                // match reuses the values from an earlier line.
                while((line = gdbIn.readLine()) != null) {
                    if(line.contains("(INSTANCE_ID:")) {
                        Pattern getInstance = Pattern.compile("\\(INSTANCE_ID:(\\d+)\\)");
                        Matcher idMatcher = getInstance.matcher(line);
                        if(idMatcher.find()) {
                            String foundstr = idMatcher.group(1);
                            instance = Integer.parseInt(foundstr);
                        }
                        // Drops the part before the first '|', keeps everything up to ' (', and
                        // turns the remaining '|' separators into dots. For example, 'FULL_HPATH
                        // top|sys|jtag_uart (' yields 'sys.jtag_uart', which is then compared
                        // case-insensitively with each component's JDI name.
                        Pattern getHPath = Pattern.compile("FULL_HPATH (.+?)\\|(.+?) \\(");
                        Matcher hpathMatcher = getHPath.matcher(line);
                        if(hpathMatcher.find()) {
                            hpath = hpathMatcher.group(2).replace("|",".");
                        }
                        
                        // loop through list of Components, check to see if the hpath matches the component Name
                        // if so set the component instance id to the current instance
                        String componentJDIname = "";
                        for(JTAGComponent jtagComponent : jtagComponents) {
                            componentJDIname = jtagComponent.getComponentNameForJDIFile();
                            if(componentJDIname.equalsIgnoreCase(hpath)) {
                                // set it if it is not set yet, otherwise warning
                                if(jtagComponent.getJTAGHubInstanceID() == Integer.MAX_VALUE) {
                                    jtagComponent.setJTAGHubInstanceID(instance);
                                }
                                else {
                                    Logger.warning("Warning: Found multiple components with the name: " + hpath);
                                }
                            }
                        }
                        
                    }
                    // On this message the method returns false at once only when the OS name
                    // contains both 'windows' and '8'; otherwise reading continues. The finally
                    // block still runs on that return.
                    if (line.contains("A fatal error has been detected")) {
            	        if (HostMachineInfo.osName.contains("windows") && HostMachineInfo.osName.contains("8")) {
                            Logger.error("System-console error detected; unable to connect to the board.\n" +
                                         "Please install the patch available at http://university.example/sysconsolepatch?v=14.1");
            	            gdbIn.close();
            	            return false;
                        }
                    }
                }
            } catch(IOException ex) {
                Logger.log(DebuggerOutput.ERROR, "ERROR: Error while querying the board through system console. (" + ex + ")");
                result = false;
            } finally {
                if(gdbIn != null) {
                    try {
                        gdbIn.close();
                    } catch(IOException ex) {
                    }
                }
                if(sysConsoleProc != null) {
                    sysConsoleProc.destroy();
                }
            }
        }

        // Any component still holding the MAX_VALUE marker, meaning the board never reported it,
        // makes the whole query fail even if the process ran cleanly.
        for(JTAGComponent jtagComponent : jtagComponents) {
            if(jtagComponent.getJTAGHubInstanceID() == Integer.MAX_VALUE)
                result = false;
        }

        if(result)
            jtagInstanceIdsQueried = true;
        return result;
    }
    
    public final String getSystemFileName() {
        return systemFileName;
    }

    public final String getJDIFileName() {
        return jdiFileName;
    }

    /**
     * Matches names case-insensitively against allComponents and returns the first match in list
     * order; null or empty names return null.
     */
    public final SystemComponent getComponentByName(String componentName) {
        if(componentName == null || componentName.length() == 0) {
            return null;
        }
        
        for(SystemComponent component : allComponents) {
            if(component.getName().equalsIgnoreCase(componentName)) {
                return component;
            }
        }
        
        return null;
    }

    /**
     * Architectures are compared by their toString text. The filtered list is rebuilt on each
     * call, so if nothing matches it ends up empty and the lookups fall back to all processors.
     */
    public final void updateArchSpecificProcessorList(Architecture arch ) {
        archOnlyProcessorComponents.clear();

        for(ProcessorComponent cpu : allProcessorComponents) {
            if(cpu.getArctitecture().toString().equals(arch.toString()))
                archOnlyProcessorComponents.add(cpu);
        }
    }
    
    /**
     * Returns the internal list itself, so changes a caller makes to it are seen by this object.
     */
    public final ArrayList<ProcessorComponent> getProcessorComponents() {
        if(!archOnlyProcessorComponents.isEmpty()) {
            return archOnlyProcessorComponents;
        }

        return allProcessorComponents;
    }

    public final ArrayList<ProcessorComponent> getAllProcessorComponents() {
        return allProcessorComponents;
    }

    /**
     * Unlike getComponentByName, names are matched case-sensitively. The architecture-filtered
     * list is searched when it is non-empty, and a null cpuName finds nothing.
     */
    public final ProcessorComponent getProcessorComponentByName(String cpuName) {
        ArrayList<ProcessorComponent> processorComponents = allProcessorComponents;

        if(!archOnlyProcessorComponents.isEmpty()) {
            processorComponents = archOnlyProcessorComponents;
        }

        for(ProcessorComponent processorComponent : processorComponents) {
            if(processorComponent.getName().equals(cpuName))
                return processorComponent;
        }

        return null;
    }
    
    public final ArrayList<SystemIDComponent> getSystemIDComponents() {
        return systemIDComponents;
    }
    
    /**
     * Counts JTAG UART terminals, and counts Nios II processors only when the current architecture
     * is Nios II. It returns true if either count exceeds one: two UARTs give true, while one UART
     * plus one Nios II gives false.
     */
    public boolean requiresJDIFile(Architecture curArch ) {
        int numJTAGUARTs = 0;
        int numNiosIIs = 0;
        
        for(JTAGComponent jtagComponent : jtagComponents) {
            if(jtagComponent instanceof JTAGUARTTerminalComponent) {
                ++numJTAGUARTs;
            }
            else {
                if((jtagComponent instanceof NiosIIProcessorComponent) && (curArch instanceof NiosII))
                    ++numNiosIIs;
            }
        }
        
        return ((numJTAGUARTs > 1) || (numNiosIIs > 1));
    }
}
// end of class SystemInfo
