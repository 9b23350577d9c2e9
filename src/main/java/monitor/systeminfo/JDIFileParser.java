package monitor.systeminfo;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import monitor.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the JTAG hub nodes of a Quartus .jdi file. Each <sld_info hpath="top|a:b|c:d" name="N">
 * element is one node; nodes of the same name are numbered 0, 1, ... in file order, which is
 * their instance ID on the hub. A node is found by its module path, the hpath without the top
 * level and without the "entity:" prefixes, with '|' turned into '.' ("b.d" above).
 */
public class JDIFileParser {
    private HashMap<String, Integer> instanceIDs;
    
    /**
     * A file that cannot be read or parsed is logged and yields no nodes.
     */
    public JDIFileParser(String jdiFileName) {
        instanceIDs = new HashMap<String, Integer>();
        HashMap<String, Integer> nodeCounts = new HashMap<String, Integer>();
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            NodeList nodes = docFactory.newDocumentBuilder().parse(new File(jdiFileName)).getElementsByTagName("sld_info");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                String nodeName = node.getAttribute("name");
                int instanceID = nodeCounts.getOrDefault(nodeName, 0);
                nodeCounts.put(nodeName, instanceID + 1);
                
                String[] levels = node.getAttribute("hpath").split("\\|");
                StringBuilder path = new StringBuilder();
                for (int level = 1; level < levels.length; level++) {
                    path.append(level > 1 ? "." : "").append(levels[level].substring(levels[level].indexOf(':') + 1));
                }
                instanceIDs.putIfAbsent(path.toString().toLowerCase(), instanceID);
            }
        } catch (Exception e) {
            Logger.error("ERROR: Unable to read JDI file '" + jdiFileName + "'. (" + e + ")");
        }
    }
    
    /**
     * The instance ID of the node with the given module path (compared case-insensitively), or -1
     * if the file has no such node.
     */
    public int GetModuleJTAGInstanceID(String modulePath) {
        return instanceIDs.getOrDefault(modulePath.toLowerCase(), -1);
    }
}
