package monitor.project.program;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.host.NiosIIShell;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for objects that have source files as basis.
 */
public abstract class ProgramWithSourceFiles extends Program
{
	/**
	 * Whole-line match for the header that precedes assembler messages. CProgram hides these
	 * lines.
	 */
	public static final Pattern AS_MESSAGES =
        Pattern.compile(".+: Assembler messages:\\s*");
	public static final Pattern LD_WARN =
        Pattern.compile("nios2-elf-ld: warning: .+");
	/**
	 * Matches "file:line: error: text", "file:line: warning: text" (keyword case-insensitive) and
	 * "file:line: text". For "main.c:12: error: x", group 1 is "error"; without a keyword, it is
	 * null.
	 */
	public static final Pattern GCC_AS_WARN_ERROR =
        Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
	/**
	 * Linker failure summary, for example "collect2: ld returned 1 exit status".
	 */
	public static final Pattern GCC_LD_ERROR =
        Pattern.compile("collect2: ld returned \\d+ exit status");
	
	/**
     * The message color used for expected messages.
     */
    public static final Color BUILD_MESSAGE_COLOR = Color.BLACK;
    
    /**
     * The message color used for error messages (compilation failures).
     */
    public static final Color BUILD_ERROR_COLOR = Color.RED;
    
    /**
     * The message color used for warning messages.
     */
    public static final Color BUILD_WARNING_COLOR = new Color(255, 128, 0);
    
    /**
     * The message color used for the build commands that are run.
     */
    public static final Color BUILD_COMMAND_COLOR = new Color(90, 90, 90);
	
	/**
	 * Paths use '/' separators. Add, remove and contains convert backslashes, and load converts
	 * the platform separator.
	 */
	private String[] sourceFiles;
	private String elfFileName;
	
	protected boolean isCompilingLoading = false;
	
	public static final String XML_SOURCE_FILES_ELEMENT = "source_files";
	public static final String XML_SOURCE_FILE_ELEMENT = "source_file";
	
	public boolean isCompilable()
	{
	    return sourceFiles != null
	            && sourceFiles.length > 0;
	}
	
	public boolean isLoadable()
	{
	    String srecFileName = getSRECFileName();
		   
	    // An empty name, as left by detectAndSetBinaryFiles, makes the program not loadable, just
	    // as null does.
	    return elfFileName != null 
				&& elfFileName.length() > 0
				&& srecFileName != null
				&& srecFileName.length() > 0;
	}
	
	public boolean isCompilingLoading()
	{
		return isCompilingLoading;
	}
	
	/**
	 * Set this program object's source files.
	 * 
	 * @param sourceFiles
	 */
	public void setSourceFiles(String[] sourceFiles) 
	{
		// first check if array is different (so we can flag as modification)
		isModified |= (this.sourceFiles == null || this.sourceFiles.length != sourceFiles.length);
		// Only ever set here, never cleared, so an earlier modification stays flagged. The element
		// check runs only when the lengths match. A null argument throws above.
		if (!isModified)
		{
			// check each element individually
			for (int i = 0; i < sourceFiles.length && !isModified; ++i)
				isModified |= !sourceFiles[i].equals(this.sourceFiles[i]);
		}
		
	    // Stores the caller's array itself, not a copy.
	    this.sourceFiles = sourceFiles;
	}
	
    public boolean removeSourceFile(String filePathToRemove)
    {
        if (sourceFiles != null)
        {
            // paths saved to file must always have /
            filePathToRemove = filePathToRemove.replace("\\", "/");

            List<String> list = new ArrayList<String>(Arrays.asList(sourceFiles));
            // An exact string match removes only the first occurrence.
            boolean removed = list.remove(filePathToRemove);
            if (removed) 
            {
                // The last file is never removed, because the build takes its output name from the
                // first source file.
                if (list.size() <= 0)
                {
                    Logger.error("The project must have atleast one source file. Could not remove: " + filePathToRemove);
                    return false;
                }
                setSourceFiles(list.toArray(new String[0]));
                return true;
            }
        }
        return false;
    }
    
    /**
     * Add a source file to this program.
     * 
     * @param filePathToAdd
     * @return <code>true</code> if the file was added
     */
    public boolean addSourceFile(String filePathToAdd)
    {
        // Returns false while no source list has been set, so the first list must come from
        // setSourceFiles or load.
        if (sourceFiles != null)
        {
            // paths saved to file must always have /
            filePathToAdd = filePathToAdd.replace("\\", "/");

            List<String> list = new ArrayList<String>(Arrays.asList(sourceFiles));
            // Duplicates are checked after separator conversion, so "a\\b.c" and "a/b.c" count as
            // the same file.
            if (!list.contains(filePathToAdd))
            {
                list.add(filePathToAdd);
                setSourceFiles(list.toArray(new String[0]));
                return true;
            }
        }
        return false;
    }
    
	public boolean containsSourceFile(String filePath)
    {
        if (sourceFiles != null && filePath != null)
        {
            // paths saved to file must always have /
            filePath = filePath.replace("\\", "/");
            
            for (String file : sourceFiles)
            {
                if (file.equals(filePath))
                {
                    return true;
                }
            }
        }
        return false;
    }

	public String[] getSourceFiles() {
	    return sourceFiles;
	}

	public void setELFFileName(String elfFileName) 
	{
		this.elfFileName = (elfFileName != null && elfFileName.length() > 0) ? elfFileName : null;
	}

    public String getELFFileName() 
    {
        return elfFileName;
    }
    
    public void detectAndSetBinaryFiles()
    {
    	if (Globals.gProject == null) return;
        
        // determine ELF file name
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        String fileName = projectDirectory + "/" + getBinaryFileName();
        // ".elf" wins over ".axf" when both exist. If neither is found, the name is left as ""
        // rather than null.
        if (Util.isFile(fileName + ".elf"))
        {
        	elfFileName = fileName + ".elf";
        }
        else if (Util.isFile(fileName + ".axf"))
        {
        	// need to support ARM based images
        	elfFileName = fileName + ".axf";
        }
        else
        {
        	// set to be empty if can't determine
        	elfFileName = "";
        }
        
        // The base class then sets the SREC name from the same base name.
        super.detectAndSetBinaryFiles();
    }
    
    public String getBinaryFileName()
    {
    	// Throws if no source files are set. "src/main.c" gives "main", and "Makefile" stays
    	// "Makefile".
    	String binaryFileName = sourceFiles[0].substring(sourceFiles[0].lastIndexOf("/") + 1);
		int lastDot = binaryFileName.lastIndexOf('.');
		int lastSlash = binaryFileName.lastIndexOf('/');
		if (lastDot == -1) return binaryFileName;
		if (lastDot > lastSlash) binaryFileName = binaryFileName.substring(0, lastDot);
		return binaryFileName;
    }
	
	/**
     * Compile the program. Derived classes perform the actual compilation.
     * 
     * @return <code>true</code> if compilation was successful, <code>false</code>
     *         otherwise.
     */
    public abstract boolean compileProgram(boolean clean);
	
	/**
	 * Compare the last modified timestamps of two files.
	 * <p>
	 * Return -2 if either file does not exist, -1 if f1 is older than f2,
	 * 1 if f1 is newer than f2 and 0 if both were modified at the same time.
	 * 
	 * @param f1
	 * @param f2
	 */
	protected int compareFileTimeStamps(File f1, File f2)
	{
		// -2 lets callers tell a missing file apart from a real comparison.
		if (!f1.exists() || !f2.exists()) 
		{
			return -2;
		}
		
		long f1LastModified = f1.lastModified();
		long f2LastModified = f2.lastModified();
		if (f1LastModified < f2LastModified)
			return -1;
		else if (f1LastModified > f2LastModified)
			return 1;
		else
			return 0;
	}
	
	protected int compareFileTimeStamps(String f1, String f2)
	{
		File ff1 = new File(f1);
		File ff2 = new File(f2);
		return compareFileTimeStamps(ff1, ff2);
	}
	
	/**
	 * Determine whether or not an SREC or ELF file need to be compiled. The test
	 * is that: (1) if the file does not exist, then they need to be created; or
	 * (2) if any of the source files have been modified (i.e., last modified
	 * time) after the file, then it needs to be recompiled.
	 */
	protected boolean filesNeedCompiling(List<File> filesCompiled, List<String> sourceFiles)
	{
		// return true if atleast one expected compiled file does not exist 
		for (File compileFile : filesCompiled)
		{
			if (!compileFile.exists())
				return true;
		}
		
		// check if atleast one source file has been modified after one of the SREC or ELF files 
		for (String fileStr : sourceFiles)
		{
			// Missing sources are skipped rather than forcing a rebuild. Every compiled file was
			// checked to exist above, so a negative comparison here can only be -1.
			File tmpFile = new File(fileStr);
			if (tmpFile.exists())
			{
				// check if last modified time of this file is later than last modified time of any of the compiled files
				for (File compileFile : filesCompiled)
				{
					// return true if it is later (i.e., source file modified more recently)
					if (compareFileTimeStamps(compileFile, tmpFile) < 0)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compose the actual command that will cause translation of an ELF file into 
	 * an SREC file.
	 * 
	 * @param outputFileName the ELF file to translate
	 */
	protected abstract String[] composeGenerateSRECFileCmd(String outputFileName);
    
    /**
     * Run the arm-altera-eabi-objcopy/nios2-elf-objcopy command to create an SREC from the ELF that was previously generated.
     * 
     * @return <code>true</code> if the SREC file was generated without errors
     */
    protected boolean generateSRECFile()
    {
    	// determine srec name by substituting .elf with .srec
    	String projectDirectory = Globals.gProject.getProjectDirectoryString();
    	// The ELF name must be set, with an extension after its last '/'. The SREC target keeps
    	// the text between those two points: "x/main.elf" gives "<project>/main.srec".
    	String elfFileName = getELFFileName();
    	
        // Run objcopy to convert the ELF executable file into an SREC file.
        String srecFileName = projectDirectory + "/" + elfFileName.substring(elfFileName.lastIndexOf('/') + 1, elfFileName.lastIndexOf('.') + 1) + "srec";
		String[] objcopyParams = composeGenerateSRECFileCmd(elfFileName);
        
        // set default to false
        boolean errorFound = false;
        
        try
        {
            ProcessBuilder objcopyProcBuilder = NiosIIShell.executeCommand(objcopyParams);
            Process objcopyProc = objcopyProcBuilder.start();
                  
            Logger.info(NiosIIShell.combineCommandParts(objcopyParams), BUILD_COMMAND_COLOR);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(objcopyProc.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                // objcopy is expected to print nothing. Any output line is logged as an error and
                // fails the step.
                Logger.info(line, BUILD_ERROR_COLOR);
                errorFound = true;
            }
            
            in.close();
        }
        catch (Exception e)
        {
            Logger.info("Error running arm-altera-eabi-objcopy / nios2-elf-objcopy." + " (" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }
        
        if (!errorFound)
        {
            // Recorded only on success, so a failed conversion keeps the previous SREC name.
            setSRECFileName(srecFileName);
            Logger.info("SREC generated at " + srecFileName + ".", BUILD_MESSAGE_COLOR);
        }
        
        return !errorFound;
    }
    
	public Element save(Document doc, Element parent)
    {
        Element elemFromSuper = super.save(doc, parent);
        
        Element elemSrcFiles = (Element)elemFromSuper.appendChild(doc.createElement(XML_SOURCE_FILES_ELEMENT));
        if (sourceFiles != null)
        {
            Element elemSrcFile;
            for (int i = 0; i < sourceFiles.length; ++i)
            {
                elemSrcFile = (Element)elemSrcFiles.appendChild(doc.createElement(XML_SOURCE_FILE_ELEMENT));
                // Marks the element text as a file path in the saved XML.
                elemSrcFile.setAttribute("filepath", "true");
                elemSrcFile.appendChild(doc.createTextNode(sourceFiles[i]));
            }
        }
        
        return elemFromSuper;
    }
    
    public Element load(Element parent, double amp_file_version, ProcessorComponent cpu) throws ConfigurationSerializeException
    {
        Element elemFromSuper = super.load(parent, amp_file_version, cpu);
        
        Element elemSourceFiles = (Element)(Util.XMLGetElementsByTagName(elemFromSuper, XML_SOURCE_FILES_ELEMENT, 1).item(0));
        NodeList sourceFileNodeList = Util.XMLGetElementsByTagName(elemSourceFiles, XML_SOURCE_FILE_ELEMENT, -1);
        sourceFiles = new String[sourceFileNodeList.getLength()];
        for (int i = 0; i < sourceFiles.length; ++i)
        {
            Element elemSrcFile = (Element)sourceFileNodeList.item(i);
            // Only the current platform's separator is converted to '/'.
            sourceFiles[i] = Util.XMLGetElementText(elemSrcFile).replace(File.separatorChar, '/');
        }
        
        isModified = false;
        return elemFromSuper;
    }
    
    protected void getCopyOfProgram(Program program)
    {
    	ProgramWithSourceFiles newProgram = (ProgramWithSourceFiles)program;
    	
    	// The copy gets its own array, so in-place changes to one do not show in the other. A null
    	// source list throws here.
    	newProgram.sourceFiles = new String[sourceFiles.length];
    	for (int i = 0; i < sourceFiles.length; ++i) newProgram.sourceFiles[i] = sourceFiles[i];
    	newProgram.elfFileName = elfFileName;
    	newProgram.isCompilingLoading = isCompilingLoading;
    	
    	super.getCopyOfProgram(program);
    }
}
