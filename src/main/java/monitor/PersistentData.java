package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Settings stored as XML in monitor.properties beside the running jar. Every key is prefixed with
 * the host username, so users sharing an install keep separate values.
 */
public class PersistentData {    
    public static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
    
    /************************ Private Data Members ************************/
    private static final Properties persistentData = new Properties();
    
    private static File persistentDataFile;
    /**************************************************************/
    
    public void set(String name, String value) {
        // For example, username "u1" and name "file-chooser-directory" give the key
        // "u1-file-chooser-directory". The value stays in memory until store runs.
        persistentData.put(Globals.gHost.getUsername() + "-" + name, value);
    }
    
    public String get(String name) {
        // Returns null when the key has never been set.
        return (String)persistentData.get(Globals.gHost.getUsername() + "-" + name);
    }
    
    /**
     * Gets a value as boolean ("true" or "yes") for the given name 
     * 
     * @param name the name
     * @return true if the value is "true" or "yes"
     */
    public boolean getBoolean(String name) {
        Object enableSource = persistentData.get(Globals.gHost.getUsername() + "-" + name);
        if (enableSource != null) {
            String enableSourceStr = (String)enableSource;
            // The comparison is case sensitive, so "Yes" reads as false.
            return enableSourceStr.equals(YES_OPTION) || enableSourceStr.equals(TRUE_OPTION);
        }
        
        // if enableSource is null, return false (i.e. do not enable it)
        return false;
    }
    
    /**
     * Stores the data
     */
    public void store() {
        // Nothing is written when init could not resolve the file location. Open and write
        // failures are ignored.
        if (persistentDataFile != null) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(persistentDataFile);
            } catch (FileNotFoundException e) {
                return;
            }
            try {
                // Rewrites the whole file with all entries, including those of other users.
                persistentData.storeToXML(out, null);
                out.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * If a property has not yet been specified for enabling source level
     * debugging, prompt the user to enable/disable it.
     */
    public void afterInitEnableSourceLevelDebugging() {
        // first check if a value has been specified
        Object enableSource = persistentData.get(Globals.gHost.getUsername() + "-" + PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG);
        // The prompt appears only once per user. The answer is saved through set and reaches disk
        // only when store runs.
        if (enableSource == null) {
            String body = "The Monitor Program now has source level debugging for stepping through " +
                    "C language code and viewing variables. This new feature is in Beta release for "+
                    "this version of the Monitor Program. You can enable/disable this feature at any point in the future "+
                    "(see the Monitor Program tutorial for more information). To send feedback on this Beta version "+
                    "please email <i>feedback@monitor-program.example</i>.";
            String prompt = "<br><br><b>Would you like to enable this feature now?</b>"; 
            String fullBody = "<html><body><p style='width: 500px;'>" + body + prompt;
            
            // create the pane for the message - allowing it to be html
            JTextPane textPane = new JTextPane();
            textPane.setContentType("text/html");
            textPane.setEditable(false);
            // A null background makes the pane take its parent's background, so it blends into the
            // dialog.
            textPane.setBackground(null);
            textPane.setBorder(null);
            textPane.setText(fullBody);
            
            int response =
                    JOptionPane.showConfirmDialog(null, textPane, "Intel FPGA Monitor Proragm", JOptionPane.YES_NO_OPTION);
            // Any response other than YES, including closing the dialog, is recorded as no.
            String enableStr = response == JOptionPane.YES_OPTION ? YES_OPTION : NO_OPTION;
            set(PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, enableStr);
        }
    }
    
    /**
     * Initialization routine for persistently stored data.
     * 
     * @return true always (inits success - returns bool for consistency with other inits)
     */
    protected static boolean init() {
        // Get the file we use for persistent data from the running jar
        URI persistentDataURI;
        try {
            // For a jar this is the jar file itself; otherwise it is the classes location.
            persistentDataURI = PersistentData.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (URISyntaxException e) {
            return true; // silently fail (non-fatal)
        }        
        persistentDataFile = new File(persistentDataURI);
        
        // PersistentData file should be in the install location for the Monitor Program
        // so get the path to the java jar - if the file is not found, ignore it silently 
        
        // Find the canonical path to the jar
        String fileName;
        try {
            fileName = persistentDataFile.getCanonicalPath();
            // Separators are normalized so that lastIndexOf('/') finds the directory on every
            // platform.
            fileName = fileName.replace(File.separatorChar, '/');
        } catch (IOException e) {
            persistentDataFile = null; // make sure this is not set so saving fails
            return true;
        }
        
        // if this is a jar, keep only the directory it is in
        if (fileName.endsWith(".jar")) {
            // Keeps the trailing '/'. The extra "/" added below gives a doubled separator, which
            // File normalizes.
            fileName = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        }
        
        // Append the persistent data file name to the jar file location
        persistentDataFile = new File(fileName + "/" + "monitor.properties"); 
        
        Logger.debug("Reading presistent data from file: " + persistentDataFile.toString());
        FileInputStream in;
        try {
            in = new FileInputStream(persistentDataFile);
        } catch (FileNotFoundException e) {
            // A missing file leaves the store empty, so every get returns null.
            return true; // silently fail (non-fatal)
        }
        try {
            persistentData.loadFromXML(in);
            Logger.debug(persistentData.toString());
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        
        // Always returns true; failures only leave the data empty or unsaved.
        return true;
    }
    
    public static final String PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG = "enable-source-level-debugging";
    public static final String YES_OPTION = "yes"; 
    public static final String TRUE_OPTION = "true";
    public static final String NO_OPTION = "no";
    public static final String FALSE_OPTION = "false";
}
