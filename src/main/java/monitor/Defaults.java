/*
 * Adds defaults read from a properties file at configPath to the command-line ones. init parses
 * the arguments first, so --config-file can change which file is read, then creates the Properties
 * and loads it. The project, directory, architecture and system getters return a non-empty
 * command-line value and otherwise fall back to the file. The other getters read settings found
 * only in the file; flagFromValue turns their text into booleans, and overloads take a caller
 * default used when the key is absent or empty. After each load the system and architecture are
 * checked against the sample systems.
 */
package monitor;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFileChooser;

public class Defaults extends CommandLineDefaults{
    /**
     * Key names looked up in the configuration file.
     */
    private static final String F_PROJECT_NAME = "project_name";
    private static final String F_DIRECTORY_PATH = "project_path";
    private static final String F_ARCHITECTURE = "architecture";
    private static final String F_SYSTEM = "system";
    private static final String F_PROGRAM = "program_type";
    private static final String F_C_COMPILER_FLAGS = "c_compiler_flags";
    private static final String F_C_LINKER_FLAGS = "c_linker_flags";
    private static final String F_USE_SMALL_C_LIBRARY = "use_small_c_lib";
    private static final String F_EMULATE_INSTR = "emulate_instr";
    private static final String F_INCLUDE_SYSTEM_INFO_FILE = "include_system_info_file";
    
    private static final String F_ANSWER_FOR_RELOAD_FILE = "answer_for_reload_file";
    
    /**
     * Null until init runs, and the getters read from it.
     */
    private Properties defaults;
    private boolean initialized = false;

    public String getProjectName() {
        return !projectName.isEmpty() && defaults != null? projectName : defaults.getProperty(F_PROJECT_NAME, "");
    }
    
    public String getDirectoryPath() {
        return !directoryPath.isEmpty()&& defaults != null? directoryPath : defaults.getProperty(F_DIRECTORY_PATH, "");
    }

    public String getArchitectureStr() {
        // A file value goes through the same alias mapping as the command line, so "nios2" in the
        // file also yields "Nios II".
        return !architectureString.isEmpty() && defaults != null? architectureString : StringToArchitectureString(defaults.getProperty(F_ARCHITECTURE, ""));
    }
    
    public String getSystemStr() {
        return !systemString.isEmpty() && defaults != null? systemString : defaults.getProperty(F_SYSTEM, ""); 
    }
    
    public String getProgramTypeString(){
        return defaults == null? "" : defaults.getProperty(F_PROGRAM, "");
    }

    public String getCFlags(){
        return defaults == null? "" : defaults.getProperty(F_C_COMPILER_FLAGS, "");
    }
    
    public String getCFlags(String def){
        return defaults == null? def : defaults.getProperty(F_C_COMPILER_FLAGS, def);
    }
    
    public String getCLinkFlags(){
        return defaults == null? "" : defaults.getProperty(F_C_LINKER_FLAGS, "");
    }
   
    public boolean useSmallLib() {
        // A missing key falls back to "no", giving false; emulateInstr instead falls back to "",
        // which gives true.
        return defaults == null? false : flagFromValue(defaults.getProperty(F_USE_SMALL_C_LIBRARY, "no"));
    }

    public boolean useSmallLib(boolean def) {
        // Here a missing or empty key returns def rather than being parsed.
        return defaults == null? def : flagFromValue(defaults.getProperty(F_USE_SMALL_C_LIBRARY, ""), def);
    }
     
    public boolean emulateInstr() {
        return defaults == null? true : flagFromValue(defaults.getProperty(F_EMULATE_INSTR, ""));
    }

    public boolean emulateInstr(boolean def) {
        return defaults == null? def : flagFromValue(defaults.getProperty(F_EMULATE_INSTR, ""), def);
    }

    public boolean includeSystemFile() {
        return defaults == null? false : flagFromValue(defaults.getProperty(F_INCLUDE_SYSTEM_INFO_FILE, "no"));
    }
    
    public boolean includeSystemFile(boolean def){
        return defaults == null? def : flagFromValue(defaults.getProperty(F_INCLUDE_SYSTEM_INFO_FILE, ""), def);
    }
    
    
/**
 * Gets answer for if a reload file dialog will be triggered or not.
 * 
 * @return yes, no, or do nothing
 * yes: return JFileChooser.APPROVE_OPTION;
 * no: return JFileChooser.CANCEL_OPTION;
 * otherwise: return 2;
 * 
 */    
    public int bypassReloadFileDialogWithAnswer() {
    	// getProperty without a default returns null for an absent key, which is handled on the
    	// next line.
    	String def = defaults.getProperty(F_ANSWER_FOR_RELOAD_FILE);
    	
    	if (def == null) {
    		return 2;
    	}
    	
    	// Trimming and lowercasing let " Y " match as "y" and return APPROVE_OPTION.
    	def = def.trim().toLowerCase();
    	
    	// Say yes and just load the file
    	if(def.equals("yes")||def.equals("y")||def.equals("true")) {
    		return JFileChooser.APPROVE_OPTION;
    	}
    	// Say no and don't load the file
    	if(def.equals("no")||def.equals("n")||def.equals("false")) {
    		return JFileChooser.CANCEL_OPTION;
    	}
    	
    	// This happens if the user didn't specify anything or doesn't want to do anything.
    	return 2;
    	
    }
    
    public void init(String[] args){
        // The guard makes later init calls do nothing, so the arguments are not parsed again and
        // the file is not reloaded.
        if (!initialized) {
            // The arguments must be parsed before the file is read, because readConfigFileDefaults
            // opens whatever configPath holds at that point.
            super.init(args);
            defaults = new Properties();
            readConfigFileDefaults();
            initialized = true;
        }
    }
    
    public void setDefaults(String[] args) {
        super.setDefaults(args);
        // Loads into the same Properties object: keys in the file replace earlier values, and keys
        // the file lacks keep their old ones.
        readConfigFileDefaults();
    }
    
    private void readConfigFileDefaults() {
        try {     
            String configContents = new String(Files.readAllBytes(Paths.get(configPath)));
            // Properties.load treats a backslash as an escape character, so a path such as
            // C:\work\proj would lose its separators; after this it is read as C:/work/proj.
            configContents = configContents.replace("\\", "/");
            defaults.load( new StringReader( configContents ) );
            Validate();
        } catch (NoSuchFileException fnf) {
            Logger.info("Configuration file: " + configPath + "\tCould not be opened.");
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Any value other than "no", "false" or "0", ignoring case, counts as true, including "" and
     * "maybe".
     */
    private boolean flagFromValue(String value) {     
        return !(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"));
    }
    
    private boolean flagFromValue(String value, boolean def) {
        return value.isEmpty() ? def : flagFromValue(value);
    }
    
    /**
     * Uses the getters, so command-line values take precedence over the file's values during the
     * check.
     */
    private void Validate() {
        ValidateSystem(getSystemStr(), getArchitectureStr());
    }
}
