package monitor.project.program;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * ProgramWithOptions - Abstract class of programs which have some kind of options (compiler flags, linker flags, etc..)
 */
public abstract class ProgramWithOptions extends ProgramWithSourceFiles
{
	/**
	 * The defaults come from overridable getters called during construction, so a subclass
	 * override runs before that subclass's own field initializers have been applied.
	 */
	public ProgramWithOptions()
	{
		startSymbol = getDefaultStartSymbol();
		compilerFlags = getDefaultCompilerFlags();
		linkerFlags = getDefaultLinkerFlags();
		emulateUnimplInstructions = getDefaultEmulateUnimplInstructions();
		useSmallCLibrary = getDefaultSmallCLibrary();
		bspTclFileName = getDefaultBSPTclFile();
		
		linkerSections = new ArrayList<LinkerSection>();
	}
	
	//Abstract methods
	
	public abstract boolean usesStartSymbol();
	public abstract boolean usesCompilerFlags();
	public abstract boolean usesLinkerFlags();
	public abstract boolean usesSmallCLibrary();
	public abstract boolean usesEmulateUnimplInstructions();
	public abstract boolean usesIncludeSystemInfoFile();
	public abstract boolean usesBSPTclFile();
	public abstract boolean usesLinkerSections();
	
	public String getDefaultStartSymbol(){ return new String(); }
	public String getDefaultCompilerFlags(){ return new String(); }
	public String getDefaultLinkerFlags(){ return Globals.gDefaults.getCLinkFlags(); }
	public boolean getDefaultSmallCLibrary(){ return Globals.gDefaults.useSmallLib(); }
	public boolean getDefaultEmulateUnimplInstructions(){ return Globals.gDefaults.emulateInstr(); }
	public boolean getIncludeSystemInfoFile(){ return Globals.gDefaults.includeSystemFile(); }
	public String getDefaultBSPTclFile() { return new String(); }
	public String getIncludeSystemInfoFileString() { return ""; }
	
	//Getters/Setters
	
	public void setStartSymbol(String startSymbol){ isModified |= this.startSymbol == null || !this.startSymbol.equals(startSymbol); this.startSymbol = startSymbol; }
	public String getStartSymbol(){ return startSymbol; }
	/**
	 * flagsUpdated tracks compiler and linker flag changes separately from isModified. It stays
	 * set until clearFlagsUpdatedFlag.
	 */
	public void setCompilerFlags(String compilerFlags){ isModified |= this.compilerFlags == null || !this.compilerFlags.equals(compilerFlags); flagsUpdated |= this.compilerFlags == null || !this.compilerFlags.equals(compilerFlags); this.compilerFlags = compilerFlags; }
	public String getCompilerFlags(){ return compilerFlags; }
	public void setLinkerFlags(String linkerFlags) { isModified |= this.linkerFlags == null || !this.linkerFlags.equals(linkerFlags); flagsUpdated |= this.linkerFlags == null || !this.linkerFlags.equals(linkerFlags); this.linkerFlags = linkerFlags; }
	public String getLinkerFlags(){ return linkerFlags; }
	public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions){ isModified |= this.emulateUnimplInstructions != emulateUnimplInstructions; this.emulateUnimplInstructions = emulateUnimplInstructions; }
	public void setUseSmallCLibrary(boolean useSmallCLibrary){ isModified |= this.useSmallCLibrary != useSmallCLibrary; this.useSmallCLibrary = useSmallCLibrary; }
	public boolean getEmulateUnimplInstructions(){ return emulateUnimplInstructions; }
	public boolean getUseSmallCLibrary(){ return useSmallCLibrary; }
	public void clearFlagsUpdatedFlag(){ flagsUpdated = false; }
	public boolean haveFlagsBeenUpdated(){ return flagsUpdated; }
	public String getBspTclFileName() {	return bspTclFileName; }
	/**
	 * Going from null to an empty string does not count as a modification.
	 */
	public void setBspTclFileName(String bspTclFileName) { if(this.bspTclFileName == null) { isModified |= bspTclFileName != null && bspTclFileName.length() > 0;  } else { isModified |= !this.bspTclFileName.equals(bspTclFileName); } this.bspTclFileName = bspTclFileName; }
	
	/**
	 * The first section with a matching name wins. A return of 0 cannot be told apart from a
	 * section that really starts or ends at 0.
	 */
	public long getLinkerSectionEndAddress(String section)
	{
		for(LinkerSection linkerSection : linkerSections)
		{
			if(linkerSection.getName().equals(section))
			{
				return linkerSection.getEndAddress().longValue();
			}
		}
		
		//Return 0 upon failure
		return 0;
	}
	
	public SystemComponentInterfaceConnection getLinkerSectionConnection(String section)
	{
		for(LinkerSection linkerSection : linkerSections)
		{
			if(linkerSection.getName().equals(section))
			{
				return linkerSection.getMemoryConnection();
			}
		}
		
		//Return null upon failure
		return null;
	}
	
	public long getLinkerSectionBaseAddress(String section)
	{
		for(LinkerSection linkerSection : linkerSections)
		{
			if(linkerSection.getName().equals(section))
			{
				return linkerSection.getBaseAddress().longValue();
			}
		}
		
		//Return 0 upon failure
		return 0;
	}
	
	public long getLinkerSectionAvailableMemorySize(String section)
	{
		for(LinkerSection linkerSection : linkerSections)
		{
			if(linkerSection.getName().equals(section))
			{
				// The end address is inclusive. Base 0x1000 and end 0x1FFF give 0x1000, which is
				// 4096 bytes.
				return linkerSection.getEndAddress().longValue() - linkerSection.getBaseAddress().longValue() + 1;
			}
		}
		
		//Return 0 if the section was not found
		return 0;
	}
	
	public boolean hasLinkerSection(String section)
	{
		for(LinkerSection linkerSection : linkerSections)
		{
			if(linkerSection.getName().equals(section))
			{
				return true;
			}
		}
		
		//Return false if we don't have it
		return false;
	}
	
	public abstract void setDefaultLinkerSections(Project projectInfo, String programName);
	
	/**
	 * Builds program.bin, then fpga.rbf only when a .sof file is set, then setup_environment.bin.
	 * Each step stops the method with false on failure, and files made by earlier steps are left
	 * in place.
	 */
	public boolean generateUBootSDBinaries()
	{
		int procExitVal = 0;
		
		Logger.info("Generating binaries for use with U-Boot Baremetal SD Card ...");
		
		//First, create the main program binary (program.bin) using objcopy
		Logger.info("Creating the user program binary (program.bin) ...");
		
		//First, get the binary file (should be the first and only source file)
		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(this.getSourceFiles()));
		
		if(sourceFiles.isEmpty())
		{
			Logger.info("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		String inputFileName = sourceFiles.get(0);
		// Only the file name of the first source file is kept, and it is placed in the project
		// directory. For example, "src/main.s" becomes "<projectDir>/main.s", then
		// "<projectDir>/main", then "<projectDir>/main.axf".
		inputFileName = projectDirectory + "/" + inputFileName.substring(inputFileName.lastIndexOf("/") + 1);
		
		//Get rid of any file extension since we want axf extension (we will be putting in the file
		//separator (/) after the directory so we need to make sure we have no file separator
		//that specifies part of the directory path
		int lastDot = inputFileName.lastIndexOf('.');
		int lastSlash = inputFileName.lastIndexOf('/');
		
		// The dot counts only when it comes after the last slash, so a dot in a directory name is
		// not taken as an extension.
		if(lastDot > lastSlash)
			inputFileName = inputFileName.substring(0, lastDot);
		
		//Need to convert any (platform specific file separator (\ or /) to the correct type for our program (/)
		inputFileName = inputFileName.replace(File.separatorChar, '/');
		
		//We want the axf file to correspond to this program (it should be in the same directory and have
		//the same name but with the axf extension)
		inputFileName = inputFileName + ".axf";
		
		Vector<String> objcpyParams = new Vector<String>();
		
		objcpyParams.add("arm-altera-eabi-objcopy");
		objcpyParams.add("--output-target=binary");
		objcpyParams.add(inputFileName);
		objcpyParams.add(projectDirectory + "/" + "program.bin");
		
		try
		{
			String[] objcpyParamsArray = objcpyParams.toArray(new String[objcpyParams.size()]);
			
			ProcessBuilder objcpyProcBuilder = NiosIIShell.executeCommand(objcpyParamsArray);
			Process objcpyProc = objcpyProcBuilder.start();
			
			//Output what we executed
			Logger.info(NiosIIShell.combineCommandParts(objcpyParamsArray), BUILD_COMMAND_COLOR);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(objcpyProc.getInputStream()));

			String line;
			
			// Standard output is drained before waitFor, so the child process cannot stall on a
			// full pipe. Lines containing "Error" are logged as errors, but only the exit value
			// decides success.
			while((line = in.readLine()) != null)
			{
				if(line.contains("Error"))
				{
					Logger.error(line);
				}
				else
				{
					Logger.info(line, BUILD_MESSAGE_COLOR);
				}
			}
			
			in.close();
			
			objcpyProc.waitFor();
			procExitVal = objcpyProc.exitValue();
		}
		catch(Exception e)
		{
			Logger.info("Error running objcpy. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		if(procExitVal != 0)
		{
			Logger.error("arm-altera-eabi-objcopy terminated with return value: " + String.valueOf(procExitVal) + ".");
			Logger.error("Could not complete the objcpy operation.");
			return false;
		}
		
		//Then, if we have a .sof file, create the FPGA programming file using quartus_cpf
		String sofFileName = Globals.gProject.getSOFFileName();
		
		if(sofFileName != null && sofFileName.length() > 0)
		{
			Logger.info("Creating the FPGA programming file (fpga.rbf) ...");
			
			Vector<String> quartuscpfParams = new Vector<String>();
			
			quartuscpfParams.add("quartus_cpf");			//Run quartus_cpf
			quartuscpfParams.add("--option=\"bitstream_compression=on\"");
			quartuscpfParams.add("-c");						//Convert .sof to .rbf
			quartuscpfParams.add("--configuration_mode=FPP");
			quartuscpfParams.add(sofFileName);				//The .sof file
			quartuscpfParams.add(projectDirectory + "/" + "fpga.rbf");	//The name of the .rbf file
			
			try
			{
				String[] quartuscpfParamsArray = quartuscpfParams.toArray(new String[objcpyParams.size()]);
				
				ProcessBuilder quartuscpfProcBuilder = NiosIIShell.executeCommand(quartuscpfParamsArray);
				Process quartuscpfProc = quartuscpfProcBuilder.start();
				
				//Output what we executed
				Logger.info(NiosIIShell.combineCommandParts(quartuscpfParamsArray), BUILD_COMMAND_COLOR);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(quartuscpfProc.getInputStream()));

				String line;
				
				while((line = in.readLine()) != null)
				{
					if(line.contains("Error"))
					{
						Logger.error(line);
					}
					else
					{
						Logger.info(line, BUILD_MESSAGE_COLOR);
					}
				}
				
				in.close();
				
				quartuscpfProc.waitFor();
				procExitVal = quartuscpfProc.exitValue();
			}
			catch(Exception e)
			{
				Logger.info("Error running quartus_cpf. (" + e + ")", BUILD_ERROR_COLOR);
				return false;
			}
			
			if(procExitVal != 0)
			{
				Logger.error("quartus_cpf terminated with return value: " + String.valueOf(procExitVal) + ".");
				Logger.error("Could not complete the quartus_cpf operation.");
				return false;
			}
		}
		
		//Finally, create the U-Boot environment setup script (setup_environment) using readelf and mkimage
		boolean symbolFound = false;
		BigInteger startAddress = null;
		
		Logger.info("Creating the U-Boot environment setup script (setup_environment.bin) ...");
		
		//First, get the address of the program     (readelf)
		Vector<String> readelfParams = new Vector<String>();
		
		readelfParams.add("arm-altera-eabi-readelf");
		readelfParams.add("--symbols");
		readelfParams.add(inputFileName);
		
		String startSymbol = this.startSymbol;
		
		// An empty start symbol falls back to "_start".
		if(startSymbol.contentEquals(""))
			startSymbol = "_start";
		
		try
		{
			String[] readelfParamsArray = readelfParams.toArray(new String[readelfParams.size()]);
			
			ProcessBuilder readelfProcBuilder = NiosIIShell.executeCommand(readelfParamsArray);
			Process readelfProc = readelfProcBuilder.start();
			
			//Output what we executed
			Logger.info(NiosIIShell.combineCommandParts(readelfParamsArray), BUILD_COMMAND_COLOR);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(readelfProc.getInputStream()));

			String line;
			
			while((line = in.readLine()) != null)
			{
				// A readelf symbol row looks like "12: 00000040 0 NOTYPE GLOBAL DEFAULT 1 _start".
				// The value is the token after the first ": ", here "00000040", which parses as
				// hex 0x40. The match requires a space before the name, so "my_start" does not
				// match "_start".
				if(line.endsWith(" " + startSymbol))
				{
					//This is the line containing our start symbol
					int startIndex = line.indexOf(": ", 0) + 2;
					int endIndex = line.indexOf(" ", startIndex);
					
					Logger.info("Entrypoint (" + startSymbol + ") address: 0x" + line.substring(startIndex, endIndex));
					
					startAddress = new BigInteger(line.substring(startIndex, endIndex), 16);
					
					symbolFound = true;
					
					break;
				}
			}
			
			in.close();
		}
		catch(Exception e)
		{
			Logger.info("Error running arm-altera-eabi-readelf. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		//Now use the address to create the script text file
		if(symbolFound && startAddress != null)
		{
			//Write the temporary U-Boot script to the project directory
			try
			{
				PrintWriter writer = new PrintWriter(projectDirectory + "/" + "script.temp");
				// toString(16) writes lower-case hex without a 0x prefix, so 0x40 becomes "setenv
				// startaddr 40".
				writer.println("setenv startaddr " + startAddress.toString(16));	//This is the key variable that the U-Boot project needs to know where to run the program from
				
				// bmusefpga is written only under the same condition that produced fpga.rbf.
				if(sofFileName != null && sofFileName.length() > 0)
					writer.println("setenv bmusefpga true");
				
				writer.close();
			}
			catch(Exception ex)
			{
				// A failed write is only logged. mkimage still runs on whatever script.temp is
				// present.
				Logger.error("Could not write script.temp.");
			}
			
			Vector<String> mkImageParams = new Vector<String>();
			
			mkImageParams.add("mkimage");			//Run mkimage
			mkImageParams.add("-T");
			mkImageParams.add("script");
			mkImageParams.add("-C");
			mkImageParams.add("none");
			mkImageParams.add("-n");
			mkImageParams.add("'setup_environment'");
			mkImageParams.add("-d");
			mkImageParams.add("script.temp");
			mkImageParams.add("setup_environment.bin");
			
			try
			{
				String[] mkImageParamsArray = mkImageParams.toArray(new String[objcpyParams.size()]);
				
				ProcessBuilder mkImageProcBuilder = NiosIIShell.executeCommand(mkImageParamsArray);
				// mkimage gets script.temp and setup_environment.bin as relative names, so it must
				// run in the project directory.
				mkImageProcBuilder.directory(new File(projectDirectory));
				
				Process mkImageProc = mkImageProcBuilder.start();
				
				//Output what we executed
				Logger.info(NiosIIShell.combineCommandParts(mkImageParamsArray), BUILD_COMMAND_COLOR);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(mkImageProc.getInputStream()));

				String line;
				
				while((line = in.readLine()) != null)
				{
					if(line.contains("Error"))
					{
						Logger.error(line);
					}
					else
					{
						Logger.info(line, BUILD_MESSAGE_COLOR);
					}
				}
				
				in.close();
				
				mkImageProc.waitFor();
				procExitVal = mkImageProc.exitValue();
			}
			catch(Exception e)
			{
				Logger.info("Error running mkimage. (" + e + ")", BUILD_ERROR_COLOR);
				return false;
			}
			
			if(procExitVal != 0)
			{
				Logger.error("mkimage terminated with return value: " + String.valueOf(procExitVal) + ".");
				Logger.error("Could not complete the mkimage operation.");
				return false;
			}
			
			//Delete the U-Boot script now that we've processed it
			File scriptTempFile = new File(projectDirectory + "/" + "script.temp");
			
			try
			{
				scriptTempFile.delete();
			}
			catch(Exception e)
			{
				Logger.warning("Could not delete script.temp");
			}
		}
		else
		{
			Logger.error("Could not determine the address of the entry point (symbol: " + startSymbol + ").");
			return false;
		}
		
		Logger.info("\nFinished generating binaries for U-Boot Baremetal SD Card.", BUILD_MESSAGE_COLOR);
		
		return true;
	}
	
	/**
	 * Writes a HEX image covering the .text range of the program's .elf. Success is judged only
	 * from the elf2hex output lines, because its exit value is not read.
	 */
	public boolean convertProgToHex()
	{	
		Logger.info("Converting program to a HEX file ...");
		
		//Get the binary file (should be the first and only source file)
		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(this.getSourceFiles()));
		
		if(sourceFiles.isEmpty())
		{
			Logger.info("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Vector<String> elf2hexParams = new Vector<String>();
		
		// These two parts only work when the parts are joined into one shell line. The semicolon
		// ends the export before elf2hex runs.
		elf2hexParams.add("export");
		elf2hexParams.add("QUARTUS_BINDIR=${QUARTUS_ROOTDIR}/bin;");
		elf2hexParams.add("elf2hex");													//Base the HEX file on the program's .elf file
		
		//What is the range we will be outputting?
		long textSectionStart = getLinkerSectionBaseAddress(".text");
		long textSectionEnd = getLinkerSectionEndAddress(".text");
			
		elf2hexParams.add("--base=0x" + Util.longToHex(textSectionStart, 8));					//Start at the beginning of the .text range
		elf2hexParams.add("--end=0x" + Util.longToHex(textSectionEnd, 8));					//End at the end of the .text range
		elf2hexParams.add("--width=32");												//32-bit words
		
		String projectDirectory = Globals.gProject.getProjectDirectoryString();
		String inputFileName = sourceFiles.get(0);
		inputFileName = projectDirectory + "/" + inputFileName.substring(inputFileName.lastIndexOf("/") + 1);
		
		//Get rid of any file extension since we want hex extension (we will be putting in the file
		//separator (/) after the directory so we need to make sure we have no file separator
		//that specifies part of the directory path
		int lastDot = inputFileName.lastIndexOf('.');
		int lastSlash = inputFileName.lastIndexOf('/');
		
		if(lastDot > lastSlash)
			inputFileName = inputFileName.substring(0, lastDot);
		
		//Need to convert any (platform specific file separator (\ or /) to the correct type for our program (/)
		inputFileName = inputFileName.replace(File.separatorChar, '/');
		
		//We want the hex file to correspond to this program (it should be in the same directory and have
		//the same name but with the hex extension (unless the memory device we are using has a different
		//pre-defined file name for its initialization file)
		String outputFileName = inputFileName + ".hex";
		inputFileName = inputFileName + ".elf";
		
		// A .text section must exist, otherwise getLinkerSectionConnection returns null and this
		// line throws. The exact class is compared, so subclasses of OnchipMemoryComponent are
		// rejected.
		if(getLinkerSectionConnection(".text").getSlaveInterface().getComponent().getClass() != OnchipMemoryComponent.class)
		{
			//Only on-chip memories can be initialized
			Logger.info("Conversion failed: Current memory device cannot be initialized.", BUILD_ERROR_COLOR);
			return false;
		}
		
		String memoryInitFile = ((OnchipMemoryComponent)getLinkerSectionConnection(".text").getSlaveInterface().getComponent()).getMemoryInitializationFileName();
		
		if(memoryInitFile != null && memoryInitFile.length() > 0)
		{
			//Since the SOPC builder info is based on a file separator of /, we need to find it
			lastSlash = memoryInitFile.lastIndexOf('/');
			
			memoryInitFile = memoryInitFile.substring(lastSlash + 1);

			lastDot = memoryInitFile.lastIndexOf('.');
			
			if(lastDot >= 0)
				memoryInitFile = memoryInitFile.substring(0, lastDot);
			
			//But, sometimes we have a placeholder construct included in the file name
			if(memoryInitFile.startsWith("$${FILENAME}"))
			{
				//We will instead use the base name of the system file
				int endOfFirstCB = memoryInitFile.indexOf('}');
				
				memoryInitFile = memoryInitFile.substring(endOfFirstCB + 1);
				
				String systemName = Globals.gProject.getSystemInfo().getSystemFileName();
				
				lastDot = systemName.lastIndexOf('.');
				lastSlash = systemName.lastIndexOf('/');
				
				// The system file name needs a dot after its last slash. Without one, lastDot is
				// -1 and substring throws.
				memoryInitFile = systemName.substring(lastSlash + 1, lastDot) + memoryInitFile;
			}
			
			//Leave the hex file in the user program project directory
			outputFileName = projectDirectory + '/' + memoryInitFile + ".hex";
			
			//Convert any platform specific file separator to /
			outputFileName = outputFileName.replace(File.separatorChar, '/');
		}
		
		elf2hexParams.add("--input=" + inputFileName);
		elf2hexParams.add("--output=" + outputFileName);
		
		boolean errorFound = false;
		
		try
		{
			String[] elf2hexParamsArray = elf2hexParams.toArray(new String[elf2hexParams.size()]);
			
			ProcessBuilder elf2hexProcBuilder = NiosIIShell.executeCommand(elf2hexParamsArray);
			Process elf2hexProc = elf2hexProcBuilder.start();
			
			//Output what we executed
			Logger.info(NiosIIShell.combineCommandParts(elf2hexParamsArray), BUILD_COMMAND_COLOR);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(elf2hexProc.getInputStream()));

			String line;
			Matcher m;
			
			while((line = in.readLine()) != null)
			{
				// Only a captured type of "warning", in any case, is treated as non-fatal. Any
				// other match, including a null group, counts as an error.
				if((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
				{
					Color cl;
					String type = m.group(1);
					
					if(type != null && type.equalsIgnoreCase("warning"))
					{
						cl = BUILD_WARNING_COLOR;
					}
					else
					{
						cl = BUILD_ERROR_COLOR;
						errorFound = true; 
					}
					
					Logger.info(line, cl);
				}
				else if(GCC_LD_ERROR.matcher(line).matches())
				{
					Logger.info(line, BUILD_ERROR_COLOR);
					errorFound = true;
				}
				else if(AS_MESSAGES.matcher(line).matches())
				{
					// Lines that match AS_MESSAGES are dropped from the log.
					continue;
				}
				else
				{	
					Logger.info(line, BUILD_MESSAGE_COLOR);
				}
			}
			
			in.close();
		}
		catch(Exception e)
		{
			Logger.info("Error running elf2hex. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		if(errorFound)
		{
			Logger.info("Conversion failed.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Logger.info("Converting program to a HEX file complete.", BUILD_MESSAGE_COLOR);
		
		return true;
	}
	
	/**
	 * Saves the superclass data, an empty options element, and linker sections when the program
	 * uses them and has at least one.
	 */
	@Override
	public Element save(Document doc, Element parent) 
	{
		Element elemFromSuper = super.save(doc, parent);
		
		// The options element is returned for subclasses to fill, but linker sections are saved as
		// its sibling under the program element. loadLinkerSections searches that same program
		// element.
		Element elemOptions = (Element)elemFromSuper.appendChild(doc.createElement(XML_OPTIONS_ELEMENT));
		
		//If the program uses linker sections and has linker sections that have been set
		if(usesLinkerSections() && linkerSections != null && linkerSections.size() > 0)
			saveLinkerSections(doc, elemFromSuper);
		
		return elemOptions;
	}

	private void saveLinkerSections(Document doc, Node parent)
	{
		Element elemSections = (Element)parent.appendChild(doc.createElement(XML_LINKER_SECTIONS_ELEMENT));

		//For each linker section
		for(LinkerSection linkerSection : linkerSections)
		{
			Element elemSection = (Element)elemSections.appendChild(doc.createElement(XML_LINKER_SECTION_ELEMENT));
				
			elemSection.setAttribute(XML_LINKER_SECTION_NAME_ATTRIBUTE, linkerSection.getName());

			//Save linker section memory name
			Element elemMemDevice = (Element)elemSection.appendChild(doc.createElement(XML_LINKER_SECTION_MEM_DEVICE_ELEMENT));
			// The slave interface full name stored here is what loadLinkerSections passes back to
			// the cpu to find the connection, so it must stay in that form.
			elemMemDevice.appendChild(doc.createTextNode(linkerSection.getMemoryConnection().getSlaveInterface().getFullName()));
			
			//Save linker section memory start address
			Element elemBaseAddress = (Element)elemSection.appendChild(doc.createElement(XML_LINKER_SECTION_BASE_ADDRESS_ELEMENT));
			elemBaseAddress.appendChild(doc.createTextNode(Util.convertToString(linkerSection.getBaseAddress(), 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)));
			
			//Save linker section end address
			Element elemEndAddress = (Element)elemSection.appendChild(doc.createElement(XML_LINKER_SECTION_END_ADDRESS_ELEMENT));
			elemEndAddress.appendChild(doc.createTextNode(Util.convertToString(linkerSection.getEndAddress(), 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)));
			
			//If this is a required section then set it
			if(linkerSection.isRequiredSection())
				elemSection.appendChild(doc.createElement(XML_LINKER_SECTION_REQUIRED_ELEMENT));
			
			//If this section has a fixed base address
			if(linkerSection.hasFixedBaseAddress())
				elemSection.appendChild(doc.createElement(XML_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT));
		}
	}
	
	/**
	 * Loads the superclass data and the linker sections, then marks the program unmodified. The
	 * options element is returned to the caller.
	 */
	@Override
	public Element load(Element parent, double amp_file_version, ProcessorComponent cpu) throws ConfigurationSerializeException
	{
		Element elemFromSuper = super.load(parent, amp_file_version, cpu);
		Element elemOptions = (Element)Util.XMLGetElementsByTagName(elemFromSuper, XML_OPTIONS_ELEMENT, 1).item(0);
		
		if(usesLinkerSections())
			loadLinkerSections(elemFromSuper, cpu);

		// A freshly loaded program counts as unmodified.
		isModified = false;	
			
		return elemOptions;
	}
	
	public void loadLinkerSections(Element parent, ProcessorComponent cpu) throws ConfigurationSerializeException
	{
		//Read in any linker sections we have
		NodeList linkerSectionList = null;

		try
		{
			linkerSectionList = Util.XMLGetElementsByTagName(parent, XML_LINKER_SECTION_ELEMENT, -1);
		}
		catch(ConfigurationSerializeException e)
		{
			linkerSectionList = null;
		}
		
		if(linkerSectionList != null)
		{
			// Sections are cleared only when the lookup succeeded. If the lookup throws, the
			// existing sections are kept.
			linkerSections.clear();
			
			//For each linker section
			for(int i = 0; i < linkerSectionList.getLength(); i++)
			{
				Element elemSection = (Element)linkerSectionList.item(i);

				Element elemMemDevice = (Element)Util.XMLGetElementsByTagName(elemSection, XML_LINKER_SECTION_MEM_DEVICE_ELEMENT, 1).item(0);
				String memDevice = Util.XMLGetElementText(elemMemDevice);
				
				//Get the base address of the section
				BigInteger baseAddress;
				Element elemBaseAddress = (Element)Util.XMLGetElementsByTagName(elemSection, XML_LINKER_SECTION_BASE_ADDRESS_ELEMENT, 1).item(0);
				String baseAddressStr = Util.XMLGetElementText(elemBaseAddress);
				
				try
				{
					// The optional prefix is removed, so "0x00001000" and "00001000" parse the
					// same way.
					if(baseAddressStr.startsWith("0x"))
					{
						baseAddressStr = baseAddressStr.replaceFirst("0x", "");
					}
					
					baseAddress = Util.convertFromString(baseAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
				}
				catch(Exception e)
				{
					// Any parse failure is reported as a ConfigurationSerializeException that
					// carries the original text.
					throw new ConfigurationSerializeException("Linker section base address '" + baseAddressStr + "' cannot be parsed.");
				}
				
				//Get the end address of the section
				BigInteger endAddress;
				Element elemEndAddress = (Element)Util.XMLGetElementsByTagName(elemSection, XML_LINKER_SECTION_END_ADDRESS_ELEMENT, 1).item(0);
				String endAddressStr = Util.XMLGetElementText(elemEndAddress);
				
				try
				{
					if(endAddressStr.startsWith("0x"))
					{
						endAddressStr = endAddressStr.replaceFirst("0x", "");
					}
					
					endAddress = Util.convertFromString(endAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
				}
				catch(Exception e)
				{
					throw new ConfigurationSerializeException("Linker section end address '" + endAddressStr + "' cannot be parsed.");
				}
				
				//All the info should be valid, so create the linker section
				LinkerSection linkerSection = new LinkerSection();
				
				linkerSection.setName(elemSection.getAttribute(XML_LINKER_SECTION_NAME_ATTRIBUTE));
				linkerSection.setMemoryConnection(cpu.getTextSectionMemoryConnectionBySlaveName(memDevice));
				linkerSection.setBaseAddress(baseAddress);
				linkerSection.setEndAddress(endAddress);

				//Check if this is a required section
				NodeList isRequiredNodeList = Util.XMLGetElementsByTagName(elemSection, XML_LINKER_SECTION_REQUIRED_ELEMENT, -1);
				
				// The required and fixed-base markers are presence-only empty elements, matching
				// what saveLinkerSections writes.
				if(isRequiredNodeList.getLength() > 0)
					linkerSection.setAsRequiredSection();
				
				//Check if this section has a fixed base address
				NodeList hasFixedBaseAddressNodeList = Util.XMLGetElementsByTagName(elemSection, XML_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT, -1);
				
				if(hasFixedBaseAddressNodeList.getLength() > 0)
					linkerSection.setHasFixedBaseAddress();
				
				linkerSections.add(linkerSection);
			}
		}
		
		isModified = false;	
	}
	
	@Override
	protected void getCopyOfProgram(Program program)
	{
		ProgramWithOptions newProgram = (ProgramWithOptions)program;
		
		newProgram.startSymbol = this.startSymbol;
		newProgram.compilerFlags = this.compilerFlags;
		newProgram.linkerFlags = this.linkerFlags;
		newProgram.emulateUnimplInstructions = this.emulateUnimplInstructions;
		newProgram.useSmallCLibrary = this.useSmallCLibrary;
		newProgram.bspTclFileName = this.bspTclFileName;
		
		// Existing target sections are replaced. Each section is copied through getCopyOf, so
		// edits to the copy's sections do not reach this program's section objects.
		newProgram.linkerSections.clear();
		
		for(LinkerSection linkerSection : linkerSections)
		{
			newProgram.linkerSections.add(linkerSection.getCopyOf());
		}

		super.getCopyOfProgram(program);
	}
	
	private boolean flagsUpdated = false;
	
	private String startSymbol;
	
	private String compilerFlags;
	private String linkerFlags;
	private boolean emulateUnimplInstructions;
	private boolean useSmallCLibrary;
	private String bspTclFileName;
	public ArrayList<LinkerSection> linkerSections;
	
	public static final String XML_OPTIONS_ELEMENT = "options";
	
	public static final String XML_LINKER_SECTIONS_ELEMENT = "linker_sections";
	public static final String XML_LINKER_SECTION_ELEMENT = "linker_section";
	public static final String XML_LINKER_SECTION_NAME_ATTRIBUTE = "name";
	public static final String XML_LINKER_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
	public static final String XML_LINKER_SECTION_BASE_ADDRESS_ELEMENT = "base_address";
	public static final String XML_LINKER_SECTION_END_ADDRESS_ELEMENT = "end_address";
	public static final String XML_LINKER_SECTION_REQUIRED_ELEMENT = "required_section";
	public static final String XML_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT = "fixed_base_address";
}
