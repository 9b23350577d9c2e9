package monitor.project.program;

import java.util.ArrayList;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.misc.FileExtensionFilter;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base class for program types.
 */
public abstract class Program implements ProgramType
{
    public static final String XML_PROGRAM_ELEMENT = "program";
    public static final String XML_PROGRAM_TYPE_ELEMENT = "type";
	
	protected String STR_PROGRAM_TYPE_TITLE = "";
	
	protected boolean isModified = false;

    private String srecFileName;
    
    public String getProgramTypeTitle()
    {
    	return STR_PROGRAM_TYPE_TITLE;
    }
    
    public boolean areMemorySettingsRequired() 
    {
        return true;
    }
    
    public boolean isModified()
	{
		return isModified;
	}
	
	public void setModifiedFlag()
	{
		isModified = true;
	}

	public abstract FileExtensionFilter getSourceFileExtensionFilter();
	
    public void setSRECFileName(String srecFileName)
    {
        // Empty names are stored as null, so callers test for null. detectAndSetBinaryFiles
        // bypasses this setter and may store "".
        this.srecFileName = (srecFileName != null && srecFileName.length() > 0) ? srecFileName : null;
    }
    
    public String getSRECFileName()
    {
        return srecFileName;
    }
    
    /**
     * Try to detect the SREC file in this program's project directory. If it is
     * not found, the SREC file name is set to an empty string. Only programs
     * with source files are handled here.
     */
    public void detectAndSetBinaryFiles()
    {
    	// Only source-based programs have a binary name to derive from. Others, such as NoProgram,
    	// keep their SREC name untouched.
    	if (Globals.gProject == null || !(this instanceof ProgramWithSourceFiles)) return;
        
        // determine SREC file name
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        String fileName = projectDirectory + "/" + ((ProgramWithSourceFiles)this).getBinaryFileName();
        // "<project>/main.srec" is used only if that file exists. Otherwise the name becomes "",
        // and isLoadable reports false.
        if (Util.isFile(fileName + ".srec"))
        {
        	srecFileName = fileName + ".srec";
        }
        else
        {
        	// set to be empty if can't determine
        	srecFileName = "";
        }
    }
    
    public Element save(Document doc, Element parent)
    {
        Element elemProg = (Element)parent.appendChild(doc.createElement(XML_PROGRAM_ELEMENT));
        Element elemProgType = (Element)elemProg.appendChild(doc.createElement(XML_PROGRAM_TYPE_ELEMENT));
        // toString() is the identifier createAndLoad later looks up, so it must match an entry in
        // the architecture's program types.
        elemProgType.appendChild(doc.createTextNode(toString()));
        
        isModified = false;
        return elemProg;
    }

    public Element load(Element parent, double amp_file_version, ProcessorComponent cpu) throws ConfigurationSerializeException
    {
        // nothing to load at this level
    	
        isModified = false;
    	return parent;
    }

    /**
     * Return a Program-derived object (specified by a program type string)
     * and load its XML data.
     * 
     * @param elemRoot
     * @param amp_file_version
     * @param arch
     * @param cpu
     * @throws ConfigurationSerializeException
     */
    public static Program createAndLoad(Element elemRoot, double amp_file_version, Architecture arch, ProcessorComponent cpu) throws ConfigurationSerializeException
    {
        Program newProgram = null;
        
        // get program element (OK to not exist in versions below 1.0)
        Element elemProg;
        try
        {
            elemProg = (Element)(Util.XMLGetElementsByTagName(elemRoot, XML_PROGRAM_ELEMENT, 1).item(0));
        }
        catch (ConfigurationSerializeException e)
        {
            // Files before version 1.0 may lack the program tag and are treated as having no
            // program. From 1.0 on, the tag is required.
            if (amp_file_version < 1.0)
            {
                return (Program)getProgramTypeByName(NoProgram.STR_NO_PROGRAM, arch);
            }
            else
            {
                throw new ConfigurationSerializeException("\nInvalid configuration file.\nMissing program tag.");
            }
        }
        
        // get program type
        Element elemProgType = (Element)(Util.XMLGetElementsByTagName(elemProg, XML_PROGRAM_TYPE_ELEMENT, 1).item(0));
        String progType = Util.XMLGetElementText(elemProgType); 
        
        // if old file version, translate program type to new identifiers
        if (amp_file_version < 1.0)
        {
            // Maps pre-1.0 short type codes to the current toString() names. An unknown code
            // passes through unchanged and may match no type.
            if (progType.equals("ASSEMBLY"))    progType = "Assembly Program";
            else if (progType.equals("C"))      progType = CProgram.STR_C_PROGRAM;
            else if (progType.equals("BSP"))    progType = "Program with Device Driver Support";
            else if (progType.equals("ELF"))    progType = "ELF or SREC File";
            else if (progType.equals("SREC"))   progType = "ELF or SREC File";
        }
        
        // Null, without any loading, when the architecture lists no type with this name.
        newProgram = (Program)getProgramTypeByName(progType, arch);
        if (newProgram != null)
        {
            newProgram.load(elemProg, amp_file_version, cpu);
        }
                
        return newProgram;
    }	    
    
	/**
	 * Get a reference to a program type of the architecture based on a name.
	 * 
	 * @param name
	 * @param arch
	 */
    public static ProgramType getProgramTypeByName(String name, Architecture arch)
    {
    	ArrayList<ProgramType> programTypes = arch.getProgramTypes();
		for (ProgramType programType : programTypes) {
			// The match is exact and case-sensitive on toString(), and the first match wins.
			if (programType.toString().equals(name)) return programType;
		}
		return null;
    }
    
    public abstract Program getCopyOfProgram();
    
    /**
     * Called from derived classes.
     */
    protected void getCopyOfProgram(Program program)
    {
    	Program newProgram = program;
    	
    	// Copies always start unmodified, whatever the state of the source.
    	newProgram.isModified = false;
    	newProgram.srecFileName = srecFileName;
    }
}
