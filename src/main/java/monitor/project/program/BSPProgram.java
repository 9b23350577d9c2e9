package monitor.project.program;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.misc.FileExtensionFilter;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Program that lets user specify a custom BSP script and supports device driver code.
 *
 */
public abstract class BSPProgram extends ProgramWithOptions {
	public static final String STR_BSP_PROGRAM = "Program with Device Driver Support";
	private static final String STR_BSP_PROGRAM_DESC = "Lets you specify a program written in the C, C++, and/or assembly languages, " +
			"with support for device drivers. Such a program makes use of the Nios II software build tools to generate" +
			" a board support package (BSP) for the currently-selected system, and a series of makefiles " +
			"that are then used to compile the program. The Intel FPGA Monitor Program automates this whole process, " +
			"but allows the user to specify a custom Tcl script if advanced customization is required.";
	/**
	 * Name of the file in the BSP directory holding the MD5 of the .sopcinfo used for the last
	 * successful generation. generateBSPRequired compares against it to decide whether to rerun
	 * nios2-bsp.
	 */
	public static final String BSP_HASH_FILENAME = "Monitor_Program_sopcinfo_Hash";
	private static final String TCL_SET_SETTING = "set_setting";
	private static final String TCL_HAL_CFLAG_OPT_LEVEL = "hal.make.bsp_cflags_optimization";
	/**
	 * A matching script line has at least the command, the key and the value, so the value is at
	 * index 2.
	 */
	private static final int TCL_MIN_TOKEN_COUNT_OPT_LEVEL = 3;
	private static final String TCL_DEFAULT_OPT_LEVEL = "-O1";

	public static final String XML_BSP_TCL_SCRIPT = "bsp_settings_tcl_script";

	/**
	 * Default constructor
	 */
	public BSPProgram() {
		STR_PROGRAM_TYPE_TITLE = STR_BSP_PROGRAM;
	}

	/**
	 * String representation of this type of program.
	 */
	public String toString() {
		return STR_BSP_PROGRAM;
	}

	/**
	 * Returns the directory name where the files for the BSP are generated, for this type of program.
	 */
	public String getBSPDirectoryName() {
		return "BSP";
	}

	public String getProgramTypeDesc() {
		return STR_BSP_PROGRAM_DESC;
	}

	/**
	 * Specifies that we will display settings for the TCL script used to generate the BSP
	 */
	public boolean usesBSPTclFile() {
		return true;
	}

	/**
	 * Returns a new file extension filter for this type of source file
	 */
	public FileExtensionFilter getSourceFileExtensionFilter() {
		return new FileExtensionFilter("C, C++, and Assembly files (*.c, *.cpp, *.cxx, *.cc, *.s, *.S)",
				"c", "cpp", "cxx", "cc", "s", "S");
	}

	/**
	 * Specifies that this type of program does not have a start symbol.
	 */
	public boolean usesStartSymbol() {
		return false;
	}

	/**
	 * Specifies that this type of program does not have compiler flags.
	 */
	public boolean usesCompilerFlags() {
		return false;
	}

	/**
	 * Specifies that this type of program does not have linker flags.
	 */
	public boolean usesLinkerFlags() {
		return false;
	}

	/**
	 * Specifies that this type of program does not use the small C library.
	 */
	public boolean usesSmallCLibrary() {
		return false;
	}

	/**
	 * Specifies that this type of program does not have emulate unimplemented instructions
	 */
	public boolean usesEmulateUnimplInstructions() {
		return false;
	}

	/**
	 * Specifies that this type of program does not include system info file.
	 */
	public boolean usesIncludeSystemInfoFile() {
		return false;
	}

	public boolean usesLinkerSections() {
		return false;
	}

	/**
	 * Specifies that this type of program does not require memory settings.
	 */
	public boolean areMemorySettingsRequired() {
		return false;
	}

	/**
	 * This function checks if the BSP needs to be re-generated.
	 * This is required when the BSP was never generated (i.e. project was never built)
	 * OR when the .sopcinfo file or the stored hash cannot be found
	 * OR if the BSP hash does not match the one of the currently-selected system.
	 *
	 * @return true, if the BSP needs to be generated.
	 */
	private boolean generateBSPRequired() {
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		String systemInfoFileName = Globals.gProject.getSystemInfo().getSystemFileName();

		String bspFile = projectDirectory + "/" + getBSPDirectoryName() + "/" + "settings.bsp";
		if(!Util.isFile(bspFile))
			return true;

		String sopcFileName = systemInfoFileName;
		// Replaces the extension with .sopcinfo only when the last dot lies after the last slash.
		// For example, "sys/nios.qsys" becomes "sys/nios.sopcinfo", and "a.d/nios" becomes
		// "a.d/nios.sopcinfo".
		int lastDot = sopcFileName.lastIndexOf('.');
		int lastSlash = sopcFileName.lastIndexOf('/');
		if(lastDot > lastSlash)
			sopcFileName = sopcFileName.substring(0, lastDot);
		sopcFileName += ".sopcinfo";

		if(!Util.isFile(sopcFileName))
			return true;

		String hashFileName = projectDirectory + "/" + getBSPDirectoryName() + "/" + BSP_HASH_FILENAME;
		if(!Util.isFile(hashFileName))
			return true;

		// Compute the system info's file hash
		String sopcinfoHash = Util.computeFileMD5(sopcFileName);
		// If the .sopcinfo cannot be hashed, its state is unknown, so the BSP is regenerated.
		if(sopcinfoHash == null)
			return true;
		// Read back the hash from the generated BSP folder
		boolean regenerateBSP = false;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(hashFileName));
			String line = in.readLine();
			// Only the first line of the hash file is compared. An empty file reads as null, never
			// matches, and forces regeneration.
			if(!sopcinfoHash.equals(line))
				regenerateBSP = true;
		} catch(IOException e) {
			regenerateBSP = true;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return regenerateBSP;
	}

	/**
	 * Generates the BSP using the nios2-bsp script provided by the Nios II build tools.
	 *
	 * @return true, if successful.
	 */
	public boolean generateBSP() {
		Logger.info("Generating board support package (BSP)...");
		String nios2_bsp = Globals.gHost.getNiosRootDir() + "/" + "sdk2" + "/" +
		"bin" + "/" + "nios2-bsp";
		// On Windows the tool path is converted to POSIX form for the Nios II shell.
		if(HostMachineInfo.osName.contains("windows"))
			nios2_bsp = NiosIIShell.convertDosPathToPosix(nios2_bsp);

		Vector<String> bspBuildCmd = new Vector<String>();
		bspBuildCmd.add(nios2_bsp);
		bspBuildCmd.add("HAL");

		// Get the SOPC Builder system information
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		String systemInfoFileName = Globals.gProject.getSystemInfo().getSystemFileName();

		String sopcFileName = systemInfoFileName;
		int lastDot = sopcFileName.lastIndexOf('.');
		// Same extension rule as in generateBSPRequired; both '/' and File.separatorChar count
		// as slashes here.
		int lastSlash = Math.max(sopcFileName.lastIndexOf('/'), sopcFileName.lastIndexOf(File.separatorChar));
		if(lastDot > lastSlash)
			sopcFileName = sopcFileName.substring(0, lastDot);
		sopcFileName += ".sopcinfo";

		// Specify the system information
		bspBuildCmd.add('"' + projectDirectory + "/" + getBSPDirectoryName() + '"');    // Target Directory

		// Make sure we can find the .sopcinfo file
		if(!Util.isFile(sopcFileName)) {
			Logger.error("ERROR: Cannot find the .sopcinfo" + 
					" file in the system directory. Re-generate the SOPC Builder system using Quartus II 8.0 or later.");
			return false;
		}

		bspBuildCmd.add('"' + sopcFileName + '"');
		// Check if C++ must be enabled
		boolean cpp = false;
		String[] sourceFiles = getSourceFiles();
		for(int i = 0; i < sourceFiles.length; i++) {
			// Find the extension
			lastDot = sourceFiles[i].lastIndexOf('.');
			if(lastDot > -1) {
				// Check if C++
				String ext = sourceFiles[i].substring(lastDot).trim();
				if(ext.equals(".cpp") ||
						ext.equals(".cxx") ||
						ext.equals(".cc")) {
					cpp = true;
					break;
				}
			}
		}
		bspBuildCmd.add("--set");
		bspBuildCmd.add("hal.enable_c_plus_plus");
		// The setting is always passed, explicitly false when no C++ source is present.
		bspBuildCmd.add(String.valueOf(cpp));

		//Adding the optimization option
		bspBuildCmd.add("--set");
		bspBuildCmd.add(TCL_HAL_CFLAG_OPT_LEVEL);
		// The BSP always gets -O1 here. The application makefile takes its level from the Tcl
		// script instead.
		bspBuildCmd.add(TCL_DEFAULT_OPT_LEVEL);

		String tclFileName = getBspTclFileName();
		if(tclFileName != null) {
			// A script path that no longer exists is silently left out of the command.
			if(Util.isFile(tclFileName)) {
				// The file must exists on the system
				bspBuildCmd.add("--script");
				bspBuildCmd.add('"' + tclFileName + '"');
			}
		}

		//Specify the CPU name
		bspBuildCmd.add("--cpu-name");
		bspBuildCmd.add(Globals.gProject.getCPU().getName());

		String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[bspBuildCmd.size()]);
		ProcessBuilder bspBuilder = NiosIIShell.executeCommand(bspBuildCmdArray);
		Process bspBuildProcess = null;
		BufferedReader in = null;
		boolean bspOutputRead = false;
		try {
			bspBuildProcess = bspBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(bspBuildCmdArray), BUILD_COMMAND_COLOR);
			in = new BufferedReader(new InputStreamReader(bspBuildProcess.getInputStream()));
			String line;
			while((line = in.readLine()) != null) {
				// The first line that looks like an error ends generation. Lines starting with
				// "Warning" count as failures too, and no hash is written in that case.
				if(	line.startsWith("ERROR") ||
						line.startsWith("Warning") ||
						(line.startsWith("nios2-bsp") && line.endsWith("failed")) || 
						(line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))) {
					Logger.info(line, BUILD_ERROR_COLOR);
					return false;
				} else
					Logger.info(line, BUILD_MESSAGE_COLOR);
			}
			in.close();
			bspOutputRead = true;
		} catch(Exception e) {
			Logger.info("Error generating board support package (BSP). (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if(!bspOutputRead && bspBuildProcess != null)
				bspBuildProcess.destroy();
		}

		// Compute the system info's file hash
		String bspHash = Util.computeFileMD5(sopcFileName);
		String fileName = projectDirectory + "/" + getBSPDirectoryName() + "/" + BSP_HASH_FILENAME;
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(fileName));
			out.println(bspHash);
		} catch(IOException e) {
			;
		} finally {
			if(out != null)
				out.close();
		}     

		// Delete any existing ELF/SREC from a previous build
		String elfFile = getELFFileName();
		if(elfFile != null && elfFile.length() > 0) {
			new File(elfFile).delete();
			setELFFileName("");
		}
		String srecFile = getSRECFileName();
		if(srecFile != null && srecFile.length() > 0) {
			new File(srecFile).delete();
			setSRECFileName("");
		}

		Logger.info("Generating board support package (BSP) complete.", BUILD_MESSAGE_COLOR);
		return true;
	}

	/**
	 * Compiles the program
	 *
	 * @param clean true, to force a rebuild of the program.
	 * @return true, if successful.
	 */
	public boolean compileProgram(boolean clean) {

		// Generate the BSP for this program
		if(generateBSPRequired())
			if(!generateBSP())
				return false;

		Logger.info("Generating application makefile...");

		// Generate the application makefile, specifying all source files
		String projectDirectory = Globals.gProject.getProjectDirectoryString();

		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(getSourceFiles()));

		// At least one source is required, since the ELF name is derived from the first one below.
		if(sourceFiles.isEmpty()) {
			Logger.info("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}

		Vector<String> nios2app = new Vector<String>();

		// Add the cd command - The make script needs to reside inside the project directory
		nios2app.add("cd");
		nios2app.add('"' + projectDirectory + '"');
		nios2app.add(";");

		nios2app.add("nios2-app-generate-makefile");

		// Specify the BSP subdirectory path
		nios2app.add("--bsp-dir");
		// The relative BSP path resolves against the project directory only because of the
		// preceding cd.
		nios2app.add(getBSPDirectoryName());

		nios2app.add("--set");
		nios2app.add("OBJDUMP_INCLUDE_SOURCE");
		nios2app.add("1");

		nios2app.add("--set");
		nios2app.add("APP_CFLAGS_OPTIMIZATION");
		nios2app.add(readOptimizationLevelFromTclScript());

		// Add the source files
		nios2app.add("--src-files");
		for(String sourceFile : sourceFiles)
			nios2app.add('"' + sourceFile + '"');

		// Specify the output ELF file name and location
		String outputFileName = sourceFiles.get(0);
		outputFileName = projectDirectory + "/" + outputFileName.substring(outputFileName.lastIndexOf("/") + 1);
		int lastDot = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf('/');
		if(lastDot > lastSlash)
			outputFileName = outputFileName.substring(0, lastDot);
		outputFileName += ".elf";
		nios2app.add("--elf-name");
		nios2app.add('"' + outputFileName + '"');

		String[] appBuildCmdArray = nios2app.toArray(new String[nios2app.size()]);
		ProcessBuilder appBuilder = NiosIIShell.executeCommand(appBuildCmdArray);
		try {
			Process appBuildProcess = appBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(appBuildCmdArray), BUILD_COMMAND_COLOR);
			BufferedReader in = new BufferedReader(new InputStreamReader(appBuildProcess.getInputStream()));
			String line;
			while((line = in.readLine()) != null) {
				// Beyond the nios2-bsp checks, make errors raised while generating the makefile
				// also abort.
				if(	line.startsWith("ERROR") ||
						line.startsWith("Warning") ||
						(line.startsWith("nios2-bsp") && line.endsWith("failed")) ||
						(line.startsWith("make") && line.indexOf("Error") != -1) ||
						(line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))) {
					Logger.info(line, BUILD_ERROR_COLOR);
					in.close();
					appBuildProcess.destroy();
					return false;
				} else
					Logger.info(line, BUILD_MESSAGE_COLOR);
			}
			in.close();
		} catch(Exception e) {
			Logger.info("Error generating application makefile. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		// Run make on the generated makefile
		String[] makeCmdArray = new String[] {"cd", '"' + projectDirectory + '"', ";", "make"};
		ProcessBuilder makeBuilder = NiosIIShell.executeCommand(makeCmdArray);
		boolean errorFound = false;
		Process makeBuildProcess = null;
		BufferedReader makeIn = null;
		boolean makeOutputRead = false;
		try {
			makeBuildProcess = makeBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(makeCmdArray), BUILD_COMMAND_COLOR);
			makeIn = new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
			String line;
			while((line = makeIn.readLine()) != null) {
				// A make line containing "Error" aborts at once. Compiler and linker errors only
				// set errorFound, so every diagnostic is still logged before the build is declared
				// failed.
				if(line.startsWith("make") && line.indexOf("Error") != -1) {
					Logger.info(line, BUILD_ERROR_COLOR);
					return false;
				}

				// Check for compilation errors or warnings
				Matcher m;
				if((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
					String type = m.group(1);
					Color cl;
					// A match without a type group, or with any type other than "warning"
					// (case-insensitive), counts as an error.
					if(type == null || !type.equalsIgnoreCase("warning")) {
						cl = BUILD_ERROR_COLOR;
						errorFound = true;
					} else
						cl = BUILD_WARNING_COLOR;
					Logger.info(line, cl);
				} else if(GCC_LD_ERROR.matcher(line).matches()) {
					Logger.info(line, BUILD_ERROR_COLOR);
					errorFound = true;
				} else if(AS_MESSAGES.matcher(line).matches()) {
					// Quietly discard these messages
				} else
					Logger.info(line, BUILD_MESSAGE_COLOR);
			}
			makeIn.close();
			makeOutputRead = true;
		} catch(Exception e) {
			Logger.info("Error building application. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		} finally {
			if(makeIn != null) {
				try {
					makeIn.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if(!makeOutputRead && makeBuildProcess != null)
				makeBuildProcess.destroy();
		}

		if(errorFound) {
			Logger.info("Building application stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		// The ELF name is recorded only after make finished with no errors, and the SREC is then
		// derived from it.
		setELFFileName(outputFileName);
		Logger.info("ELF generated at " + outputFileName + '.', BUILD_MESSAGE_COLOR);

		// Generate SREC
		return generateSRECFile();
	}

	/**
	 * Saves the object to XML.
	 * 
	 * @param doc is the XML document in which the object will be put
	 * @param parent is parent the parent node for this element
	 * 
	 * @return the newly added node
	 */
	public Element save(Document doc, Element parent) {
		Element elemFromSuper = super.save(doc, parent);

		// Save the BSP Tcl script
		String bspTclFileName = getBspTclFileName();
		Element elemBspTcl = (Element)elemFromSuper.appendChild(doc.createElement(XML_BSP_TCL_SCRIPT));
		elemBspTcl.setAttribute("filepath", "true");
		// The element is always written; an unset script is stored as empty text.
		elemBspTcl.appendChild(doc.createTextNode(bspTclFileName == null || bspTclFileName.length() == 0 ? "" : bspTclFileName));

		return elemFromSuper;
	}

	/**
	 * Loads the object from a (re-opened) configuration.
	 * 
	 * @param parent is the XML node from which this object will be extracted
	 * @param amp_file_version is the version of this file when last saved
	 * @param cpu is the CPU at the time this file was last saved
	 * 
	 * @return the element loaded by the superclass.
	 */
	public Element load(Element parent, double amp_file_version, ProcessorComponent cpu) throws ConfigurationSerializeException {
		Element elemFromSuper = super.load(parent, amp_file_version, cpu);

		// Read the BSP Tcl script
		Element elemBspTcl;
		try {
			// If the element is absent, the exception is swallowed and the current script name is
			// left unchanged.
			elemBspTcl = (Element)Util.XMLGetElementsByTagName(elemFromSuper, XML_BSP_TCL_SCRIPT,
					1).item(0);
			setBspTclFileName(Util.XMLGetElementText(elemBspTcl));
		} catch(ConfigurationSerializeException e) {
			;// Do nothing
		}
		// Loading does not count as a modification.
		isModified = false;

		return elemFromSuper;
	}  

	/**
	 * Method reading the optimization level option from the BSP TCL script
	 * @return -O(level) if this option is defined in the TCL script, TCL_DEFAULT_OPT_LEVEL otherwise.
	 */
	private String readOptimizationLevelFromTclScript() {
		//read the TCL filename, if any
		String tclScriptPath = getBspTclFileName();
		if(tclScriptPath != null) {
			//if the filename has been retrieved		
			File tclFile = new File(tclScriptPath);//create a file using the file path
			//then if the file exists
			if (tclFile.exists() && tclFile.isFile()) {
				String line; //read each line of this file
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(tclFile));
					//for each line in the file
					while((line = reader.readLine()) != null) { 
						//this is not the most accurate way to parse the file, but this should be enough.
						line = line.trim(); //cut lines to remove the \n and \r chars at the end of the line
						// Only a line of the form set_setting hal.make.bsp_cflags_optimization
						// <level> counts, and the first such line wins. The level must be exactly
						// -O0 to -O3: "-Os" or a quoted "\"-O2\"" falls back to -O1. A line
						// beginning with "#" never matches because token 0 must equal set_setting.
						String[] list = line.trim().split("\\s+"); //split each line using whitespace as delimiter 
						//check if the optimization level OPT (stored in the TCL_HAL_CFLAG_OPT_LEVEL) is defined.
						if(list != null && list.length >= TCL_MIN_TOKEN_COUNT_OPT_LEVEL &&
								list[0].equals(TCL_SET_SETTING) && list[1].equals(TCL_HAL_CFLAG_OPT_LEVEL)) {						
							//then accept the level only if it is -O# where # is between 0 and 3
							return list[TCL_MIN_TOKEN_COUNT_OPT_LEVEL - 1].matches("-O[0-3]") ?
									list[TCL_MIN_TOKEN_COUNT_OPT_LEVEL - 1] : TCL_DEFAULT_OPT_LEVEL;
						}
					}
				} catch (Exception ex) {//in case of problem, should be a file reading problem:
					//let's use the default value
				} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}
			}
		}
		return TCL_DEFAULT_OPT_LEVEL;
	}
}
