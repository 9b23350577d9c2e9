/*
 * Builds an assembly-language program in three stages and records its start symbol in the project
 * XML. compileProgram checks that there are sources, assembles each source through
 * generateAssemblyObjectFiles, links the object files through linkAssemblyObjectFiles, and then
 * returns the SREC result. Subclasses supply the base assembler and linker commands. This class
 * fills in the file paths, runs each tool through NiosIIShell and logs its output lines with
 * colors. Object files go into the project directory, named from each source's base name plus
 * ".o". save and load add a start-symbol element to the element handled by the superclass.
 */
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
import monitor.systeminfo.SystemInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Contains functionality common for all types of assembly programs.
 * Just returns the common type name/description string and restricts file type to "*.s" for assembly sources.
 */
public abstract class AsmProgram extends ProgramWithOptions {
	
	public static final String STR_ASSEMBLY_PROGRAM = "Assembly Program";
	private static final String STR_ASSEMBLY_PROGRAM_DESC = "Lets you specify a program written in assembly language.";
	
	public static final String XML_START_SYMBOL_ELEMENT = "start_symbol";

	/**
	 * Sets the inherited title field, so superclass code reports the assembly program title.
	 */
	public AsmProgram() {
		STR_PROGRAM_TYPE_TITLE = STR_ASSEMBLY_PROGRAM;
	}
	
	public String toString()
	{
		return STR_ASSEMBLY_PROGRAM;
	}
	
	@Override
	public String getProgramTypeDesc() {
		return STR_ASSEMBLY_PROGRAM_DESC;
	}

	@Override
	public FileExtensionFilter getSourceFileExtensionFilter() {
		return new FileExtensionFilter("Assembly files (*.s)", "s");
	}
	
	@Override
	public boolean usesStartSymbol() {
		return true;
	}
	
	@Override
	public boolean usesCompilerFlags() {
		return false;
	}
	
	@Override
	public boolean usesLinkerFlags() {
		return false;
	}
	
	@Override
	public boolean usesSmallCLibrary() {
		return false;
	}
	
	@Override
	public boolean usesEmulateUnimplInstructions() {
		return false;
	}
	
	@Override
	public boolean usesIncludeSystemInfoFile() {
		return true;
	}
	@Override
	public boolean usesBSPTclFile() {
		return false;
	}
	@Override
	public boolean usesLinkerSections() {
		return true;
	}
	@Override
	public String getIncludeSystemInfoFileString() {
		return "Include system info directives file";
	}
	
	public void copyNiosMacrosFile() {
	}
	
	@Override
	public boolean compileProgram(boolean clean) {
		String[] sourceFiles = getSourceFiles();

		
		/* check if source files have been added to the project or not */
		if (sourceFiles.length == 0)
		{
			Logger.info("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Logger.info("Compiling source files...", BUILD_MESSAGE_COLOR);
				
		/* generate assembly object files */
		if (!generateAssemblyObjectFiles(sourceFiles, clean)) {
			Logger.info("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Logger.info("Linking...", BUILD_MESSAGE_COLOR);
		
		if (!linkAssemblyObjectFiles(sourceFiles)) {
			Logger.info("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}

		/* Generate SREC file */
		return generateSRECFile();
	}
	
	/**
	 * The returned array's third-to-last slot is overwritten with the input file and its last slot
	 * with the output file for every source, so it needs at least three entries; for length 6, the
	 * input goes to index 3 and the output to index 5.
	 */
	protected abstract String[] ComposeGenerateAsmObjFilesCmd();
	
	private boolean generateAssemblyObjectFiles(String[] sourceFiles, boolean clean) {
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		
		String[] asParams = ComposeGenerateAsmObjFilesCmd();
		
		boolean errorFound = false; // This is set if .o file generation fails, but not if there are .o warnings.
		final int INPUT_FILE_INDEX = asParams.length - 3;
		final int OUTPUT_FILE_INDEX = asParams.length - 1;
		
		// When not cleaning and needToCompile finds nothing to do, no assembler runs and
		// errorFound stays false, so the stage succeeds.
		if (!clean && !needToCompile(  Arrays.asList(sourceFiles) , projectDirectory))
		{
			Logger.info("Object file(s) up to date, skipping compilation.");
		}
		else
		{
			for (int i = 0; i < sourceFiles.length; i++) {
				String sourceFileName = sourceFiles[i];

				asParams[INPUT_FILE_INDEX] = ('"' + sourceFileName + '"');
				asParams[OUTPUT_FILE_INDEX] = ('"' + constructOutputFilePath(projectDirectory, sourceFileName) + '"');
				
				try {
					ProcessBuilder asProcBuilder = NiosIIShell.executeCommand(asParams);
					// The working directory is the source file's own directory, so relative paths
					// the assembler meets resolve against that folder.
					asProcBuilder.directory(new File(sourceFileName).getParentFile());
					Process asProc = asProcBuilder.start();
					Logger.info(NiosIIShell.combineCommandParts(asParams) , BUILD_COMMAND_COLOR);
					BufferedReader in = new BufferedReader(new InputStreamReader( asProc.getInputStream()));
					String line; Matcher m;
					// Continuation lines of a multi-line message reuse the color of the last
					// warning or error line; before any such line they log in black.
					Color prevCl = Color.BLACK; // placeholder to remember color of previous line
					while((line = in.readLine()) != null) {
						// A first group equal to "warning" in any case logs as a warning. Any
						// other value, including a missing group, logs as an error and fails the
						// stage. Lines matching AS_MESSAGES are dropped.
						if((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
							String type = m.group(1);
							Color cl;
							if(type != null && type.equalsIgnoreCase("warning"))
								cl = BUILD_WARNING_COLOR;
							else {
								cl = BUILD_ERROR_COLOR;
								// note that ONLY errors, not warnings, cause us to not create a .o file
								errorFound = true;
							}
							Logger.info(line, cl); prevCl = cl;
						} else if (AS_MESSAGES.matcher(line).matches()) {
							// don't log messages
						} else
							Logger.info(line, prevCl); // write non-standard lines in color of previous line (for long multi-line messages)						
					}
					in.close();
					// The output is read to its end before waiting, so the process cannot stall on
					// a full pipe. A nonzero exit code fails the stage even when no error line
					// matched.
					if(asProc.waitFor() != 0)
						errorFound = true;
					
					// Clearing the flag after a run means later builds no longer force
					// recompilation just because flags changed.
					clearFlagsUpdatedFlag();
				} catch(Exception e) {
					Logger.info("Error running arm-altera-eabi-as / nios2-elf-as. (" + e + ")", BUILD_ERROR_COLOR); 
					return false;
				}
			}
		}
		
		// An error in one source does not stop the others from being assembled; the failure is
		// reported only after all have been tried.
		return !errorFound;
	}
	
	/**
	 * Changed flags force a rebuild. Otherwise each source is paired with its expected object path
	 * from constructOutputFilePath, and filesNeedCompiling makes the decision.
	 */
	protected boolean needToCompile(  List<String> sourceFiles , String projectDir) {
		if(haveFlagsBeenUpdated())
			return true;
		
		List<File> filesToCompile = new ArrayList<File>();
		for(String file : sourceFiles)
			filesToCompile.add(new File( constructOutputFilePath(projectDir, file) ));
		
		return filesNeedCompiling(filesToCompile, sourceFiles);
	}

	private String constructOutputFilePath(String projectDir, String sourceFileName) {
		// Only the part after the last '/' is kept, so source "src/main.s" in project "/p" gives
		// "/p/main.s.o".
		return projectDir + "/" + sourceFileName.substring(sourceFileName.lastIndexOf("/") + 1) + ".o";
	}
	
	protected abstract Vector<String> composeLinkAsmObjFilesCmd(String outputFileName);
	
	private boolean linkAssemblyObjectFiles(String[] sourceFiles) {
		SystemInfo sysInformation = Globals.gProject.getSystemInfo();
		// Without system info, linking stops before any command is built.
		if (sysInformation == null) {
			Logger.error("System information in system config is null.");
			return false;
		}
		
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		// Only the first source names the output. With project "/p" and first source "asm/start.s"
		// this gives "/p/start.s", and the extension is then stripped to "/p/start". The dot must
		// come after the last slash, so a dot in a folder name is not taken as an extension.
		String outputFileName = projectDirectory + "/" + sourceFiles[0].substring(sourceFiles[0].lastIndexOf("/") + 1);
		
		int lastDot = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf('/');
		if (lastDot != -1 && lastDot > lastSlash) {
			outputFileName = outputFileName.substring(0, lastDot);
		}
		
		// The subclass command is extended with debug info, the ELF path and one quoted object
		// path per source, in sourceFiles order and built the same way as constructOutputFilePath.
		Vector<String> ldParams = composeLinkAsmObjFilesCmd(outputFileName);
		ldParams.add("-g");
		ldParams.add("-o");
		ldParams.add('"' + getELFFileName() + '"');
		
		for (int i=0; i < sourceFiles.length; i++) {
			ldParams.add('"' + projectDirectory + "/" + sourceFiles[i].substring(
					sourceFiles[i].lastIndexOf("/") + 1) + ".o" + '"');
		}
		
		boolean errorFound = false; // This is set if ELF file generation fails or if there are linker errors.
		try {
			String[] ldParamsArray = ldParams.toArray(new String[ldParams.size()]);
			ProcessBuilder ldProcBuilder = NiosIIShell.executeCommand(ldParamsArray);
			Process ldProc = ldProcBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(ldParamsArray), BUILD_COMMAND_COLOR);
			BufferedReader in = new BufferedReader(new InputStreamReader(ldProc.getInputStream()));
			String line;
			// Unlike the assembler stage, every line not matching LD_WARN counts as an error, and
			// the linker's exit code is not checked.
			while((line = in.readLine()) != null) {
				if(LD_WARN.matcher(line).matches()) {
					Logger.info(line, BUILD_WARNING_COLOR);
				} else {
					Logger.info(line, BUILD_ERROR_COLOR);
					errorFound = true; // only ld errors cause generation to fail
				}
			}
			in.close();
		} catch(Exception e) {
			Logger.info("Error running arm-altera-eabi-ld / nios2-elf-ld. (" + e + ")", BUILD_ERROR_COLOR); 
			return false;
		}
		
		/* if errors occurred, return false here */
		if(errorFound) return false;
		else Logger.info("ELF generated at " + getELFFileName() + ".", BUILD_MESSAGE_COLOR);
		
		return !errorFound;
	}
	
	//Properties related methods
	@Override
	public Element save(Document doc, Element parent) {
		// The start symbol is a child of the element the superclass created, which is where load
		// looks for it.
		Element elemFromSuper = super.save(doc, parent);
	
		Element elemStartSym= (Element)elemFromSuper.appendChild(doc.createElement(XML_START_SYMBOL_ELEMENT));
		elemStartSym.appendChild(doc.createTextNode(getStartSymbol()));
		
		return elemFromSuper;
	}
	
	@Override
	public Element load(Element parent, double ampFileVersion, ProcessorComponent cpu) throws ConfigurationSerializeException {
		
		Element elemFromSuper = super.load(parent, ampFileVersion, cpu);
		
		//A missing XML_START_SYMBOL_ELEMENT node is tolerated
		try {
		
			// A ConfigurationSerializeException from finding or reading the element is ignored,
			// leaving the current start symbol unchanged.
			Element elemStartSym = (Element)(Util.XMLGetElementsByTagName(elemFromSuper,XML_START_SYMBOL_ELEMENT,1).item(0));
			
			setStartSymbol(Util.XMLGetElementText(elemStartSym));
		} catch (ConfigurationSerializeException e) {
			
		}
		
		//Loading is not a user modification, so clear the flag
		isModified=false;
		
		return elemFromSuper;
	}
}
