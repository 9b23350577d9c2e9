package monitor.project.program;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.host.NiosIIShell;
import monitor.misc.FileExtensionFilter;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Specifies a program written in C, without support for device drivers.
 */
public abstract class CProgram extends ProgramWithOptions
{
	/**
	 * Also serves as the saved type identifier. Program.save writes toString(), and
	 * getProgramTypeByName matches on it, so changing this text stops existing project files from
	 * loading as C programs.
	 */
	public static final String STR_C_PROGRAM = "C Program";
	private static final String STR_C_PROGRAM_DESC = "Lets you specify a program written in the C language, without support for " +
			"device drivers.";
	public static final String XML_COMPILER_FLAGS_ELEMENT = "compiler_flags";
	public static final String XML_LINKER_FLAGS_ELEMENT = "linker_flags";
	public static final String XML_EMULATE_UNIMPL_INSTRS_ELEMENT = "emulate_unimpl_instructions";
	public static final String XML_USE_SMALL_C_LIBRARY_ELEMENT = "use_small_c_library";
	
	public CProgram()
	{
		// Sets the inherited instance field. Program leaves it as an empty string until a subclass
		// constructor fills it in.
		STR_PROGRAM_TYPE_TITLE = STR_C_PROGRAM;
	}
	
    public String toString()
    {
        return STR_C_PROGRAM;
    }

    public String getProgramTypeDesc()
    {
    	return STR_C_PROGRAM_DESC;
    }

	public FileExtensionFilter getSourceFileExtensionFilter() 
	{
	    return new FileExtensionFilter("C files (*.c, *.h)", "c", "h");			
	}
	
	public boolean usesStartSymbol()
	{
		return false;
	}
	
	public boolean usesCompilerFlags()
	{
		return true;
	}
	
	public boolean usesLinkerFlags()
	{
		return true;
	}

	public boolean usesSmallCLibrary()
	{
		return true;
	}
	
	public boolean usesEmulateUnimplInstructions()
	{
		return true;
	}
	
	public boolean usesIncludeSystemInfoFile()
	{
		return true;
	}
	
	public boolean usesBSPTclFile()
	{
		return false;
	}
	
	public boolean usesLinkerSections()
	{
		return true;
	}
	
	public String getIncludeSystemInfoFileString()
	{
		return "Include system info header file";
	}
	
	/**
	 * Compose the actual command that will compile the C code into an ELF file.
	 * 
	 * @param sourceFiles
	 * @param elfFileToCreate
	 */
	protected abstract Vector<String> composeCompileCommand(ArrayList<String> sourceFiles, String elfFileToCreate);
	
	/**
	 * Compile an original C program into an ELF file and then generate an SREC
	 * file. Output from the compiler is logged.
	 * 
	 * @return <code>true</code> if compilation was successful, <code>false</code>
	 *         otherwise.
	 */
	public boolean compileProgram(boolean clean)
	{
		// A null source array throws here. An empty one is reported below and stops the build.
		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(getSourceFiles()));
		if (sourceFiles.isEmpty()) 
		{
			Logger.info("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// The output path uses only the first source file's base name, placed in the project
		// directory: "src/main.c" gives "<project>/main".
		String outputFileName = createOutputFilePath(sourceFiles.get(0));
		if (!compileToElfFile(sourceFiles, outputFileName, clean))
		{
			Logger.info("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// The SREC step converts the file named by getELFFileName(), not outputFileName, so the
		// two must agree for the SREC to match this build.
		return generateSRECFile();
    }
	
	/**
	 * Create the ELF file by running the command from
	 * {@link #composeCompileCommand(ArrayList, String)} (arm-altera-eabi-gcc /
	 * nios2-elf-gcc). Compilation is skipped unless <code>clean</code> is set or
	 * {@link #needToCompile(ArrayList)} reports that it is required.
	 * 
	 * @param sourceFiles
	 * @param outputFileName
	 * @return <code>true</code> if no error was reported
	 */
	private boolean compileToElfFile(ArrayList<String> sourceFiles, String outputFileName, boolean clean)
	{
		// The command is composed even when the up-to-date check below skips compilation.
		Vector<String> gccParams = composeCompileCommand(sourceFiles, outputFileName);
		
		// set default to false
		boolean errorFound = false;
		
		// check to see if we actually need to compile ELF file
		if (!clean && !needToCompile(sourceFiles))
		{
			Logger.info("ELF file up to date, skipping compilation.");
		}
		else
		{
			// we need to compile ELF file
			try
			{
				String[] gccParamsArray = gccParams.toArray(new String[gccParams.size()]);
				ProcessBuilder gccProcBuilder = NiosIIShell.executeCommand(gccParamsArray);
				Process gccProc = gccProcBuilder.start();
				
				Logger.info(NiosIIShell.combineCommandParts(gccParamsArray), BUILD_COMMAND_COLOR);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(gccProc.getInputStream()));
				String line;
				// Lines are read until the process closes its output, and each is classified by
				// the patterns defined in ProgramWithSourceFiles.
				while ((line = in.readLine()) != null)
				{
					Matcher m;
					// A "file:line:" message whose keyword is not "warning" counts as an error.
					// This includes a message with no keyword at all, where group 1 is null.
					if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
					{
						String type = m.group(1);
						Color cl;
						if (type != null && type.equalsIgnoreCase("warning")) 
							cl = BUILD_WARNING_COLOR;
						else 
						{
							cl = BUILD_ERROR_COLOR;
							errorFound = true;
						}
						Logger.info(line, cl);
					}
					else if (GCC_LD_ERROR.matcher(line).matches())
					{
						// A "collect2: ld returned N exit status" line marks the link as failed.
						Logger.info(line, BUILD_ERROR_COLOR);
						errorFound = true;
					}
					else if (AS_MESSAGES.matcher(line).matches())
					{
						// assembler message headers are not shown
					}
					else
					{
						Logger.info(line, BUILD_MESSAGE_COLOR);
					}
				}
				
				in.close();
				if (gccProc.waitFor() != 0)
				{
					errorFound = true;
				}
				// Cleared once the output is read, whether or not errors were found, so the next
				// non-clean build recompiles only on timestamps or a later flag change.
				clearFlagsUpdatedFlag();
			}
			catch (Exception e)
			{
				Logger.info("Error running arm-altera-eabi-gcc / nios2-elf-gcc." + " (" + e + ")", BUILD_ERROR_COLOR);
				return false;
			}
			
			Logger.info("ELF generated at " + getELFFileName() + ".", BUILD_MESSAGE_COLOR);
		}
		
		// When compilation is skipped, errorFound stays false and the existing ELF counts as
		// success.
		return !errorFound;
	}
	
    /**
     * Determine whether we need to compile.
     * <p>
     * Compilation is needed if the flags have been updated, if the ELF or SREC
     * file name is unknown or the file does not exist, or if one of the source
     * files is newer than the ELF or SREC file.
     * 
     * @param sourceFiles
     */
    protected boolean needToCompile(ArrayList<String> sourceFiles)
	{
    	// Any change to compiler or linker flags forces a rebuild regardless of timestamps.
    	if (haveFlagsBeenUpdated()) return true;
    	
		String elfName = getELFFileName();
		String srecName = getSRECFileName();
		
        if ( (elfName == null) || 
             (srecName == null) )
        {
            return true;
        }
        
        // Both ELF and SREC must exist and be no older than every existing source. An empty name
        // left by detectAndSetBinaryFiles gives a File that does not exist, which also forces a
        // rebuild.
        List<File> filesToCompile = new ArrayList<File>();
        filesToCompile.add(new File(elfName));
        filesToCompile.add(new File(srecName));
        return filesNeedCompiling(filesToCompile, sourceFiles);
	}
    
	/**
	 * Create an output file path based on the first source file name.
	 * 
	 * @param firstSourceFileName
	 */
	private String createOutputFilePath(String firstSourceFileName)
	{
        // determine output file name (just use first file name;
        // ignore directory name if there is one)
    	String projectDirectory = Globals.gProject.getProjectDirectoryString();
	    String outputFileName = firstSourceFileName;
	    // Directory parts are dropped by keeping only the text after the last '/', so paths must
	    // already use '/' separators.
	    outputFileName = projectDirectory + "/" + outputFileName.substring(outputFileName.lastIndexOf("/") + 1);
	    // The extension is stripped only when the last dot follows the last slash, so a dot in the
	    // project directory is never cut. "main.c" loses ".c", and a name without a dot is kept
	    // whole.
	    int lastDot = outputFileName.lastIndexOf('.');
	    int lastSlash = outputFileName.lastIndexOf("/");
	    if (lastDot > lastSlash) outputFileName = outputFileName.substring(0, lastDot);
        
        return outputFileName;
	}
	
    public Element save(Document doc, Element parent)
    {
        Element elemFromSuper = super.save(doc, parent);
        
        String compilerFlags = getCompilerFlags();
        // Null or empty flag strings are not written at all, so loading leaves that flag at its
        // current value.
        if (compilerFlags != null && compilerFlags.length() > 0)
        {
            Element elemCompilerFlags = (Element)elemFromSuper.appendChild(doc.createElement(XML_COMPILER_FLAGS_ELEMENT));
            elemCompilerFlags.appendChild(doc.createTextNode(compilerFlags));
        }
        
        String linkerFlags = getLinkerFlags();
        if (linkerFlags != null && linkerFlags.length() > 0)
        {
            Element elemLinkerFlags = (Element)elemFromSuper.appendChild(doc.createElement(XML_LINKER_FLAGS_ELEMENT));
            elemLinkerFlags.appendChild(doc.createTextNode(linkerFlags));
        }
        
        // The two boolean options are always written, as "true" or "false".
        Element elemEmulate = (Element)elemFromSuper.appendChild(doc.createElement(XML_EMULATE_UNIMPL_INSTRS_ELEMENT));
        elemEmulate.appendChild(doc.createTextNode(String.valueOf(getEmulateUnimplInstructions())));
        
        Element elemSmallCLib = (Element)elemFromSuper.appendChild(doc.createElement(XML_USE_SMALL_C_LIBRARY_ELEMENT));
        elemSmallCLib.appendChild(doc.createTextNode(String.valueOf(getUseSmallCLibrary())));
        
        return elemFromSuper;
    }
    
    /**
     * Load a C Program type from XML.
     * 
     * @param parent
     * @param amp_file_version
     * @param cpu
     * @throws ConfigurationSerializeException
     */
    public Element load(Element parent, double amp_file_version, ProcessorComponent cpu) throws ConfigurationSerializeException
    {
        // Each option below is read on its own. A ConfigurationSerializeException from one lookup
        // is swallowed, and that option keeps its current value.
        Element elemFromSuper = super.load(parent, amp_file_version, cpu);
        
        try
        {
            Element elemCompilerFlags = (Element)((Util.XMLGetElementsByTagName(elemFromSuper, XML_COMPILER_FLAGS_ELEMENT, 1).item(0)));
            setCompilerFlags(Util.XMLGetElementText(elemCompilerFlags));
        }
        catch (ConfigurationSerializeException e)
        {
        }
        
        try
        {
            Element elemLinkerFlags = (Element)((Util.XMLGetElementsByTagName(elemFromSuper, XML_LINKER_FLAGS_ELEMENT, 1).item(0)));
            setLinkerFlags(Util.XMLGetElementText(elemLinkerFlags));
        }
        catch (ConfigurationSerializeException e)
        {
        }
        
        try
        {
            Element elemEmulate = (Element)((Util.XMLGetElementsByTagName(elemFromSuper, XML_EMULATE_UNIMPL_INSTRS_ELEMENT, 1).item(0)));
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
            // or null, gives false.
            setEmulateUnimplInstructions(Boolean.parseBoolean(Util.XMLGetElementText(elemEmulate)));
        }
        catch (ConfigurationSerializeException e)
        {
        }
        
        try
        {
            Element elemSmallCLib = (Element)((Util.XMLGetElementsByTagName(elemFromSuper, XML_USE_SMALL_C_LIBRARY_ELEMENT, 1).item(0)));
            setUseSmallCLibrary(Boolean.parseBoolean(Util.XMLGetElementText(elemSmallCLib)));
        }
        catch (ConfigurationSerializeException e)
        {
        }
        
        // Reset after the setters so that a freshly loaded program reads as unmodified.
        isModified = false;
        return elemFromSuper;
    }
}
