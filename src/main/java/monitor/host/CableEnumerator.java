package monitor.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

/**
 * Enumerates attached JTAG cables.  Implements an enumeration over 
 * the JTAG cables once enumerated.
 */
public class CableEnumerator implements java.util.Enumeration<String>
{
    private Vector<String> cables;
    private Enumeration<String> cablesEnumeration;
    private boolean error;
    /**
     * Built once per instance from the Quartus root directory; jtagconfig is run from its bin64
     * folder.
     */
    private final String JTAGCONFIG_COMMAND = Globals.gHost.getQuartusRootDir() + "/" + "bin64" + "/" + "jtagconfig --enum";
    
    /**
     * Constructs a new enumerator.
     */
    public CableEnumerator() {
    	error = false;
        // Enumeration runs eagerly, so constructing an instance launches jtagconfig.
        enumCables();
    }
    
    /**
     * Returns whether an exception was thrown during enumeration.  If
     * an exception was thrown, there may be an unknown number of valid
     * cables but correctness of currently enumerated cables is not
     * guaranteed.
     * @return True if there were no enumeration problems, false otherwise.
     */
    public boolean isValid() {
    	// When this is false, the cable list holds whatever was parsed before the failure,
    	// possibly nothing.
    	return !error;
    }
    
    @Override
    public boolean hasMoreElements() {
        return cablesEnumeration.hasMoreElements();
    }
    
    @Override
    public String nextElement() {
        return cablesEnumeration.nextElement();
    }
    
    /**
     * Return a {@code String[]} with a copy of all detected JTAG
     * cables.
     * @return Array of JTAG cables
     */
    public String[] toArray() {
    	// Returns a new array each call; changes to it do not affect the enumeration.
    	return cables.toArray(new String[cables.size()]);
    }
    
    private void enumCables() {
        Runtime rt = Runtime.getRuntime();
        cables = new Vector<String>();
        
        try {
        	Process jtagconfig = rt.exec(JTAGCONFIG_COMMAND);
        	BufferedReader in = new BufferedReader(
        		new InputStreamReader(jtagconfig.getInputStream()));
        	
        	// Keeps only numbered lines such as "1) name" and captures the text after ") " as the
        	// cable name.
        	Pattern cablePattern = Pattern.compile("\\d+\\) (.+)");
            String line;
            try {
                while((line = in.readLine()) != null) {
                	Matcher m = cablePattern.matcher(line);
                	if(m.matches())
                		cables.add(m.group(1));
                }
            } finally {
                in.close();
                jtagconfig.getOutputStream().close();
                jtagconfig.getErrorStream().close();
            }
            jtagconfig.waitFor();
        } catch(Exception e) {
        	Logger.error("ERROR: Error enumerating JTAG cables. (" + e + ')');
        	error = true;
        }
        
        // Always set, even after an error, so hasMoreElements never sees a null enumeration; it
        // then walks whatever was collected.
        cablesEnumeration = cables.elements();
    }
}
