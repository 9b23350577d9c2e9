package monitor.project;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.project.program.AsmProgram;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithOptions;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Class used to parse sample systems and sample programs XML file. */
public class SamplesStore {

	/** FilenameFilter used to search for system directories within each
	 *  development kit/board directory. */
	private static final FilenameFilter DIR_FILTER = new FilenameFilter() {
		// Accepts only entries that are directories under the listed parent.
		public boolean accept(File dir, String name)
		{ return new File(dir, name).isDirectory(); }
	};
	
	/** FilenameFilter used to search for highest-level sample systems and
	 *  sample programs XML file within each system directory. */
	private static final FilenameFilter XML_FILTER = new FilenameFilter() {
		// This is a loose extension match only. Exact file names are checked in
		// searchForSampleSystemsAndPrograms.
		public boolean accept(File dir, String name)
		{ return name.toLowerCase().endsWith(".xml"); }
	};
	
	/** Base computer systems directory path. */
	private String baseCompSystemsDirectoryPath;
	
	/** Version of 'samples.xml' file loaded by parseSystemXML(). */
	private double file_version;
	
	/** List of sample systems. */
	private List<SampleSystem> sampleSystems;

	private static final String SAMPLES_XML_FILE_NAME = "samples.xml";
	private static final String SAMPLES_XML_NIOS_FILE_NAME = "samples_nios.xml";
	private static final String SAMPLES_XML_ARM_FILE_NAME = "samples_arm.xml";
	// XML elements and attributes
	private static final String SAMPLES_ROOT_ELEMENT = "samples";
	private static final String FILE_VERSION_ATTRIBUTE = "version";
	private static final String SAMPLE_SYSTEMS_ROOT_ELEMENT = "sample_systems";
	private static final String SAMPLE_SYSTEM_ELEMENT = "sample_system";
	private static final String SAMPLE_SYSTEM_TITLE_ELEMENT = "system_title";
	private static final String SAMPLE_DISPLAY_NAME_ELEMENT = "display_name";
	private static final String SAMPLE_SYSTEM_BASE_DIR_ELEMENT = "base_dir";
	private static final String SAMPLE_SYSTEM_SYS_INFO_ELEMENT = "sys_file";
	private static final String SAMPLE_SYSTEM_SOF_ELEMENT = "sof_file";
	private static final String SAMPLE_SYSTEM_JDI_ELEMENT = "jdi_file";
	private static final String SAMPLE_SYSTEM_DOC_ELEMENT = "doc_file";
	private static final String SAMPLE_SYSTEM_DESCRIPTION_ELEMENT = "description";
	private static final String SAMPLE_SYSTEM_ARCHTIECTURE_ELEMENT = "architecture";
	private static final String SAMPLE_SYSTEM_ARCHTIECTURE_TYPE_ATTRIBUTE = "type";
	private static final String SAMPLE_SYSTEM_DEFAULT_PARAMETERS_ELEMENT = "default_system_parameters";
	private static final String SAMPLE_SYSTEM_DEFAULT_PROCESSOR_ELEMENT = "processor";
	private static final String SAMPLE_SYSTEM_DEFAULT_TERMINAL_ELEMENT = "terminal";
	private static final String SAMPLE_PROGRAMS_ROOT_ELEMENT = "sample_programs";
	private static final String SAMPLE_PROGRAM_ELEMENT = "sample_program";
	private static final String SAMPLE_PROGRAM_TITLE_ELEMENT = "program_title";
	private static final String SAMPLE_PROGRAM_DESCRIPTION_ELEMENT = "description";
	private static final String SAMPLE_PROGRAM_DETAILS_ELEMENT = "details";
	private static final String SAMPLE_PROGRAM_LINKER_SECTION_PRESET_ELEMENT = "linker_section_preset";
	private static final String ASSOCIATED_SYSTEMS_ROOT_ELEMENT = "associated_systems";
	private static final String ASSOCIATED_SYSTEM_ELEMENT = "associated_system";
	private static final String ASSOCIATED_SYSTEM_TITLE_ATTRIBUTE = "system_title";
	private static final String ASSOCIATED_SYSTEM_PROCESSOR_ELEMENT = "processor";
	private static final String ASSOCIATED_SYSTEM_TERMINAL_ELEMENT = "terminal";
    private static final String SAMPLE_PROGRAM_VERSIONS_ROOT_ELEMENT = "versions";
	private static final String SAMPLE_PROGRAM_VERSION_ELEMENT = "version";
	private static final String SAMPLE_PROGRAM_ADDITIONAL_FILES_ROOT_ELEMENT = "additional_files";
	private static final String SAMPLE_PROGRAM_ADDITIONAL_FILE_ELEMENT = "additional_file";
	private static final String AMP_FILE_ELEMENT = "amp_file";
	
	/**
	 * The generic ARM Cortex-A9 system goes in first, ahead of every XML-loaded system. If its
	 * system info fails to load, the list starts empty.
	 */
	public SamplesStore(){
		sampleSystems = new ArrayList<SampleSystem>();
		// Load and put generic A9 system into sample system list
		SystemInfo genericArmA9SystemInfo = SystemInfo.createNewSystemInfo("arm_a9_system.sopcinfo", null);
		if (genericArmA9SystemInfo != null) {
			SampleProgramSystemParameters genericArmA9SystemParams = new SampleProgramSystemParameters("ARM Cortex-A9", genericArmA9SystemInfo.getProcessorComponentByName("hps_arm_a9_0"), null);
			sampleSystems.add(new SampleSystem("ARM Cortex-A9 System", "ARM Cortex-A9 System", "./", "arm_a9_system.sopcinfo", null, null, genericArmA9SystemInfo, null, "Creates a project for the ARM Cortex-A9 HPS.", genericArmA9SystemParams));
		}
			
		
		
	}
	

	/**
	 * Systems are appended and the list is never cleared, so a second call adds them again. A
	 * missing or non-directory path leaves only the generic system.
	 */
	public void Init(String Computer_Systems_Dir) {
		baseCompSystemsDirectoryPath = Computer_Systems_Dir;
		
		File baseDir = new File(baseCompSystemsDirectoryPath);
        
        if (baseDir.exists() && baseDir.isDirectory())
        	searchForSampleSystemsAndPrograms(baseDir);
		
	}
	
	/** Searches for the highest-level XML file (typically samples.xml) within
	 *  the specified directory by checking within each system directory of
	 *  each development kit/board directory.
	 * 
	 * @param boardsDirectory - reference to the directory to search
	 */
	private void searchForSampleSystemsAndPrograms(File boardsDirectory) {
		File[] boards = boardsDirectory.listFiles(DIR_FILTER);
		for (File board : boards) {
			File[] systems = board.listFiles(DIR_FILTER);
			for (File system : systems) {
				File[] xmls = system.listFiles(XML_FILTER);
				for (File xml : xmls) {
					String xml_filename = xml.getName();
					// Names match case-insensitively. A system directory holding several of these
					// files is parsed once per file, and each file may add its own system.
					if (xml_filename.equalsIgnoreCase(SAMPLES_XML_FILE_NAME) || xml_filename.equalsIgnoreCase(SAMPLES_XML_NIOS_FILE_NAME) || xml_filename.equalsIgnoreCase(SAMPLES_XML_ARM_FILE_NAME)) {
						parseSystemXML(xml);
					}
				}
			}
		}
	}
	
	/** Parses the XML file at the specified file path.
	 * 
	 * @param xmlFile - reference to the XML file to parse
	 */
	private void parseSystemXML(File xmlFile) {
		// Get the XML file path to use later for logging.
		String xmlFilePath = xmlFile.getPath();

		// Each stage logs its own error. A failure stops only this file, and the remaining XML
		// files are still parsed.
		Document doc = createXMLDoc(xmlFile);
		if (doc == null) {
			return;
		}

		Element root = extractRootAndFileVersion(doc);
		if (root == null) {
			return;
		}

		// True only means a <sample_system> element was found. The system itself may still have
		// been skipped inside extractSampleSystemInfo.
		if (!extractSystem(root, xmlFilePath)) {
			return;
		}

		extractSamplePrograms(root, xmlFilePath);
	}

	private Document createXMLDoc(File xmlFile){
			
		// Create a document builder
		DocumentBuilder builder;
		Document doc;
		try {
			// setFeature throws if the parser does not support a feature. That exception is caught
			// below, so this file is skipped rather than parsed with entities enabled.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(xmlFile);
		} catch (Exception e) {
				Logger.error("Error loading sample systems and programs: unable to load and/or parse the specified "
	                                               + "samples listing XML file!");
			return null;
		}

		// Merges adjacent text nodes, so the getFirstChild().getNodeValue() reads below get an
		// element's whole text rather than a fragment of it.
		doc.normalizeDocument();
		
		return doc;
	}

	private Element extractRootAndFileVersion(Document doc){
		Element elemRoot;
		try {
			// Get root element.
			elemRoot = (Element)doc.getElementsByTagName(SAMPLES_ROOT_ELEMENT).item(0);
		} catch (Exception e) {
			Logger.error("Error loading sample systems and programs: unable to parse the samples listing XML file!");
			return null;
		}

		if (elemRoot == null) {
			Logger.error("Error loading sample systems and programs: unable to parse the samples listing XML file!");
			return null;
		}

		// Get the overall document version.
		try {
			// A missing or non-numeric version falls back to 0.9. The field is overwritten for
			// each file parsed, so it holds the last file's version.
			file_version = Double.parseDouble(elemRoot.getAttribute(FILE_VERSION_ATTRIBUTE));
		}
		catch (NumberFormatException e) {
			file_version = 0.9; // version 0.9 just in case
		}
		return elemRoot;
	}

	private boolean extractSystem(Element root, String filepath){

		///////////////////////////////////////////////////////////////////////
		// Parse <sample_system> section
		///////////////////////////////////////////////////////////////////////
		// only the first <sample_system> is used
		NodeList list = root.getElementsByTagName(SAMPLE_SYSTEM_ELEMENT);
		if (list.getLength() > 0) {
			extractSampleSystemInfo((Element)list.item(0));
		} else {
			Logger.error("Error loading sample system from: " + filepath);
			return false;
		}
		return true;
	}

	private boolean extractSamplePrograms(Element root, String filepath){

		NodeList sampleProgramsRootNodeList = root.getElementsByTagName(SAMPLE_PROGRAMS_ROOT_ELEMENT);
		if (sampleProgramsRootNodeList.getLength() > 0) {
			Element sampleProgramsRoot = (Element)sampleProgramsRootNodeList.item(0);

			NodeList samplePrograms = sampleProgramsRoot.getElementsByTagName(SAMPLE_PROGRAM_ELEMENT);
			for (int i = 0; i < samplePrograms.getLength(); i ++)
			{
				extractSampleProgram((Element)samplePrograms.item(i));
			}

		} else {
			Logger.error("Error loading sample programs from: " + filepath);
			return false;
		}

		return true;
	}

	private void extractSampleProgram(Element program) {
		String programTitle;
		String programDescription;
		String programDetails;
		String programLinkerSectionPreset;

		try
		{
			Element elemProgramTitle = (Element)program.getElementsByTagName(SAMPLE_PROGRAM_TITLE_ELEMENT).item(0);
			// An empty element has no first child, which throws and skips the program. A null
			// value is logged, but parsing continues with a null title.
			programTitle = elemProgramTitle.getFirstChild().getNodeValue();
			if (programTitle == null) {
				Logger.error("Error loading sample program: failed to parse sample program's title!");
			}
		}
		catch (Exception e) {
			Logger.error("Error loading sample program: failed to parse sample program's title!");
			return;
		}

		programDescription = null; // not required
		try {
			Element elemProgramDescription = (Element)program.getElementsByTagName(SAMPLE_PROGRAM_DESCRIPTION_ELEMENT).item(0);
			programDescription = elemProgramDescription.getFirstChild().getNodeValue();
			// The (?m) flag makes ^ match at every line start, and \s also matches newlines, so
			// blank lines disappear too. For example "  a\n\n    b" becomes "a\nb".
			programDescription = programDescription.replaceAll("(?m)^\\s*",""); // remove all whitespace at the begin of lines
		} catch (Exception e) { }

		programDetails = null; // not required
		try {
			Element elemProgramDetails = (Element)program.getElementsByTagName(SAMPLE_PROGRAM_DETAILS_ELEMENT).item(0);
			programDetails = elemProgramDetails.getFirstChild().getNodeValue();
			programDetails = programDetails.replaceAll("(?m)^\\s*",""); // remove all whitespace at the begin of lines
		} catch (Exception e) { }
		
		// Starts as an empty string rather than null, because detectDefaultLinkerSectionPreset
		// calls isEmpty() on it. An empty preset is what triggers auto-detection.
		programLinkerSectionPreset = ""; // not required
		try {
			Element elemProgramDescription = (Element)program.getElementsByTagName(SAMPLE_PROGRAM_LINKER_SECTION_PRESET_ELEMENT).item(0);
			programLinkerSectionPreset = elemProgramDescription.getFirstChild().getNodeValue();
		} catch (Exception e) { }

		// This holds only the XML-level fields and acts as a template. A full copy is made for
		// each <version> and added to a system.
		SampleProgram sampleProgram = new SampleProgram(programTitle, programLinkerSectionPreset, programDescription, programDetails);

		Element elemSampleProgramVersions = (Element)program.getElementsByTagName(SAMPLE_PROGRAM_VERSIONS_ROOT_ELEMENT).item(0);

		NodeList versionNodes = (elemSampleProgramVersions == null) ? null : elemSampleProgramVersions.getElementsByTagName(SAMPLE_PROGRAM_VERSION_ELEMENT);
		if (versionNodes != null && versionNodes.getLength() != 0){
			for (int i = 0; i < versionNodes.getLength(); i ++){
				extractVersionInfo((Element)versionNodes.item(i),sampleProgram);
			}
		} else {
			Logger.error("Error loading sample program '" + sampleProgram.title + "': found zero program versions!");
			return;
		}
	}

	private void extractVersionInfo(Element programElement, SampleProgram sampleProgram){
		String ampRelativeFilePath = "";
		String[] additionalFiles;
		Project tmpProject;

		// First, load the AMP file
		try{ // AMP file is required
			Element ampFilePathElem = (Element)programElement.getElementsByTagName(AMP_FILE_ELEMENT).item(0);
			ampRelativeFilePath = ampFilePathElem.getFirstChild().getNodeValue();
		} catch (Exception e){ // can't find AMP file; this is an error.
		}

		// The relative AMP path is resolved against the process working directory, not against the
		// XML file's folder or baseCompSystemsDirectoryPath. Backslashes are then turned into
		// forward slashes on every platform.
		File ampFile = new File(ampRelativeFilePath);
		String ampAbsPath = ampFile.getAbsolutePath().replace("\\", "/");

		try {
			// Only ConfigurationSerializeException is caught here. The null result is logged in
			// the else branch.
			tmpProject = Project.load(ampAbsPath);
		} catch (ConfigurationSerializeException ex) {
			tmpProject = null;
		}

		if (tmpProject != null){
			additionalFiles = extractAdditionalFiles(programElement);

			// The program is attached to the SampleSystem the loaded project reports, not
			// necessarily the system parsed from this same XML file.
			SampleSystem system = tmpProject.getSampleSystem();
			AssociatedSystem asystem = new AssociatedSystem(system, system.systemParameters);
			Program program = tmpProject.getProgram();

			// The processor's architecture picks which address-map file gets appended.
			Architecture systemArch = asystem.systemParameters.processorComponent.getArctitecture();
			String[] systemSpecificAdditionalFiles = addSystemSpecificFiles(additionalFiles, systemArch, program, asystem);
			
			SampleProgram fullSampleProgram = new SampleProgram(sampleProgram, asystem.systemParameters, program, systemSpecificAdditionalFiles);
			// Runs on the per-version copy, so the template built from the XML fields keeps its
			// original preset for later versions.
			detectDefaultLinkerSectionPreset(tmpProject, fullSampleProgram, system);
			asystem.sampleSystem.addSampleProgram(fullSampleProgram);
		} else {
			Logger.error("Error parsing AMP file for: " + sampleProgram.title + ", at: " + ampAbsPath);
		}
	}
	
	/**
	 * Only fills in a preset the XML left empty, and only for ProgramWithOptions. If the first
	 * linker section is .reset or .vectors the preset is "Exceptions". Any other first section
	 * gives "Basic", and no sections at all gives "Custom". Other program types keep the empty
	 * preset.
	 */
	private void detectDefaultLinkerSectionPreset(Project tmpProject, SampleProgram curr, SampleSystem ss){
		Program progGen = tmpProject.getProgram();
		if (progGen != null && progGen instanceof ProgramWithOptions && curr.linker_section_preset.isEmpty()){
			ProgramWithOptions prog = (ProgramWithOptions) tmpProject.getProgram();
			if (!prog.linkerSections.isEmpty()){
				if (prog.linkerSections.get(0).getName().equals(".reset") || prog.linkerSections.get(0).getName().equals(".vectors")){
					curr.linker_section_preset = "Exceptions";
				} else {
					curr.linker_section_preset = "Basic";
				}
			} else {
				curr.linker_section_preset = "Custom";
			}
		}
	}

	/**
	 * A missing <additional_files> section yields the empty array.
	 */
	private String[] extractAdditionalFiles(Element programElement){
		String[] programAdditionalFiles = new String[0];

		try{
			Element elemProgramAdditionalFiles = (Element)programElement.getElementsByTagName(SAMPLE_PROGRAM_ADDITIONAL_FILES_ROOT_ELEMENT).item(0);

			NodeList programAdditionalFilesNodes = elemProgramAdditionalFiles.getElementsByTagName(SAMPLE_PROGRAM_ADDITIONAL_FILE_ELEMENT);
			int numAdditionalFiles = programAdditionalFilesNodes.getLength();
			programAdditionalFiles = new String[numAdditionalFiles];

			for (int fileCount = 0; fileCount < numAdditionalFiles; fileCount++){
				Element elemAdditionalFile = (Element)programAdditionalFilesNodes.item(fileCount);
				String additionalFile = elemAdditionalFile.getFirstChild().getNodeValue();
				// This only changes anything where the platform separator is not '/'. On such
				// platforms backslashes in the XML are kept as they are, unlike the AMP path
				// above.
				programAdditionalFiles[fileCount] = additionalFile.replace(File.separatorChar, '/');
			}

		} catch (Exception e) { }
		
		return programAdditionalFiles;
	}

	/**
	 * The result lists the XML files first, with one address-map file last for Asm and C programs.
	 * For example, two files for a C program on ArmA9 give a length-3 array whose index 2 is
	 * baseDirectory + "/app_software_arm_C/address_map_arm.h". Any architecture other than ArmA9
	 * gets the Nios II file.
	 */
	private String[] addSystemSpecificFiles(String[] files, Architecture systemArch, Program program, AssociatedSystem asystem){
		String[] systemSpecificAdditionalFiles = new String[0];
		
		int numAdditionalFiles = files.length;

		if (program instanceof AsmProgram) {

			// add the address map .s file
			systemSpecificAdditionalFiles = new String[numAdditionalFiles+1];
			if (systemArch instanceof ArmA9) {
				
				systemSpecificAdditionalFiles[numAdditionalFiles] = asystem.sampleSystem.baseDirectory + "/app_software_arm_asm/address_map_arm.s";
				
			} else {
				
				systemSpecificAdditionalFiles[numAdditionalFiles] = asystem.sampleSystem.baseDirectory + "/app_software_nios2_asm/address_map_nios2.s";
				
			}
		} else if (program instanceof CProgram) {

			// add the address map .h file
			systemSpecificAdditionalFiles = new String[numAdditionalFiles+1];
			if (systemArch instanceof ArmA9) {
				
				systemSpecificAdditionalFiles[numAdditionalFiles] = asystem.sampleSystem.baseDirectory + "/app_software_arm_C/address_map_arm.h";
				
			} else {
				
				systemSpecificAdditionalFiles[numAdditionalFiles] = asystem.sampleSystem.baseDirectory + "/app_software_nios2_C/address_map_nios2.h";
				
			}
			
		} else if (numAdditionalFiles > 0) {

			// Other program types get a copy of the listed files, or the empty array when there
			// are none.
			systemSpecificAdditionalFiles = new String[numAdditionalFiles];
		}
		System.arraycopy(files,0, systemSpecificAdditionalFiles, 0, numAdditionalFiles);
		
		return systemSpecificAdditionalFiles;
		
	}
	
	
	/**
	 * These paths must stay the same as the ones appended in addSystemSpecificFiles. Returns null
	 * for any null argument or for a program that is neither Asm nor C.
	 */
	public String getSystemSpecificHeaderFile(Architecture systemArch, Program program, SampleSystem sampleSystem) {
		
		if ((systemArch == null) || (program == null) || (sampleSystem == null))
			return null;
		
		if (program instanceof AsmProgram)
			return sampleSystem.baseDirectory + ((systemArch instanceof ArmA9) ? "/app_software_arm_asm/address_map_arm.s" : "/app_software_nios2_asm/address_map_nios2.s" );
		else if (program instanceof CProgram)
			return sampleSystem.baseDirectory + ((systemArch instanceof ArmA9) ? "/app_software_arm_C/address_map_arm.h" : "/app_software_nios2_C/address_map_nios2.h" );
		else
			return null;
		
	}

	/** Extracts the individual sample system information from the specified
	 *  element and stores it within sampleSystems. */
	private void extractSampleSystemInfo(Element elemSampleSystem)
	{
		String systemTitle;
		String systemBaseDir;
		String systemDescFile;
		String systemSOFFile;
		String systemJDIFile;
		SystemInfo systemInfo;
		String systemDocFile;
		String systemDescription;
		SampleProgramSystemParameters systemParams;
		String displayName;

		// The title, base_dir and sys_file are required, and a failure on any of them skips the
		// whole system. The SOF, JDI, doc and description stay null when absent.
		try
		{
		Element elemSystemTitle = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_TITLE_ELEMENT).item(0);
		systemTitle = elemSystemTitle.getFirstChild().getNodeValue();
		if (systemTitle == null)
		{
			Logger.error("Error loading sample systems: failed to parse sample system's title!");
		}
		}
		catch (Exception e){
			Logger.error("Error loading sample systems: failed to parse sample system's title!");
			return; // skip this system
		} 
		
		try
		{
		// The display name falls back to the title when it is absent or has no text value.
		Element elemDisplayName = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_DISPLAY_NAME_ELEMENT).item(0);
		displayName = elemDisplayName.getFirstChild().getNodeValue();
		if (displayName == null)
		{
			displayName = systemTitle;
		}
		}
		catch (Exception e){
			// Use the title for the display name if no display name was specified
			displayName = systemTitle;
		} 
		
		try
		{
		Element elemSystemBaseDir = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_BASE_DIR_ELEMENT).item(0);
		systemBaseDir = elemSystemBaseDir.getFirstChild().getNodeValue().replace(File.separatorChar, '/');
		}
		catch (Exception e) {
			Logger.error("Error loading sample system '" + systemTitle + "': failed to find system's base directory!");
			return; // skip this system
		}
		
		try
		{
		Element elemSystemDescFile = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_SYS_INFO_ELEMENT).item(0);
		systemDescFile = elemSystemDescFile.getFirstChild().getNodeValue().replace(File.separatorChar, '/');
		}
		catch (Exception e) {
			Logger.error("Error loading sample system '" + systemTitle + "': failed to get system info file!");
			return; // skip this system
		}
			
		systemSOFFile = null; // not required
		try {
			Element elemSystemSOFFile = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_SOF_ELEMENT).item(0);
			systemSOFFile = elemSystemSOFFile.getFirstChild().getNodeValue().replace(File.separatorChar, '/');
		} catch (Exception e) { }

		systemJDIFile = null; // not required
		try {
			Element elemSystemJDIFile = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_JDI_ELEMENT).item(0);
			systemJDIFile = elemSystemJDIFile.getFirstChild().getNodeValue().replace(File.separatorChar, '/');
		} catch (Exception e) { }
		
		// attempt to create SystemInfo object from the system info file
		systemInfo = SystemInfo.createNewSystemInfo(systemDescFile, systemJDIFile);
		if (systemInfo == null) {
			Logger.error("Error loading sample system '" + systemTitle + "': failed to parse system info file!");
			return; // skip this system
		}

		systemDocFile = null; // not required
		try {
			Element elemSystemDocFile = 
				(Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_DOC_ELEMENT).item(0);
			systemDocFile = elemSystemDocFile.getFirstChild().getNodeValue().replace(File.separatorChar, '/');
		} catch (Exception e) { }
		
		systemDescription = null; // not required
		try {
			Element elemSystemDescription = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_DESCRIPTION_ELEMENT).item(0);
			systemDescription = elemSystemDescription.getFirstChild().getNodeValue();	
			systemDescription = systemDescription.replaceAll("(?m)^\\s*",""); // remove all whitespace at the begin of lines
		} catch (Exception e) { }
		
		
		// parse architecture and default system parameters
		try // get <architecture> info
		{
			// type (attribute)
			Element elemArchitecture = (Element)elemSampleSystem.getElementsByTagName(SAMPLE_SYSTEM_ARCHTIECTURE_ELEMENT).item(0);
			String architecture = elemArchitecture.getAttribute(SAMPLE_SYSTEM_ARCHTIECTURE_TYPE_ATTRIBUTE);
	
			// <default_system_parameters> section
			Element elemDefaults = (Element)elemArchitecture.getElementsByTagName(SAMPLE_SYSTEM_DEFAULT_PARAMETERS_ELEMENT).item(0);  
	
			// <processor>
			Element elemDefaultProcessor = (Element)elemDefaults.getElementsByTagName(SAMPLE_SYSTEM_DEFAULT_PROCESSOR_ELEMENT).item(0);
			String defaultProcessor = elemDefaultProcessor.getFirstChild().getNodeValue();
			
			// <terminal>
			Element elemDefaultTerminal = (Element)elemDefaults.getElementsByTagName(SAMPLE_SYSTEM_DEFAULT_TERMINAL_ELEMENT).item(0);
			String defaultTerminal = elemDefaultTerminal.getFirstChild().getNodeValue();
	
			// check to see if the processor specified in XML exists in the sopcinfo file:
			ProcessorComponent defaultProcessorComponent = systemInfo.getProcessorComponentByName(defaultProcessor); // can be null
			if (defaultProcessorComponent == null) {
				Logger.error("Error loading sample system '" + systemTitle + "': can't find default processor '" + defaultProcessor + "'!");
				return; // skip this system
			}
			systemParams = new SampleProgramSystemParameters(architecture, defaultProcessorComponent, defaultTerminal);
		}
		catch (Exception e) {
			Logger.error("Error loading sample system '" + systemTitle + "': failed to parse the architecture for this system!");
			return; // skip this system
		}
		
		//// If we made it this far, we hopefully have parsed the sample system info successfully!
		//// Create an object for the sample system!
		SampleSystem sampleSys = new SampleSystem(systemTitle, displayName,
				systemBaseDir, systemDescFile, systemSOFFile, systemJDIFile, systemInfo,
				systemDocFile, systemDescription, systemParams);
		// This is appended after the generic system, and duplicate titles are not checked.
		sampleSystems.add(sampleSys); // store the new sample system
	}

	/**
	 * Returns the live list, so changes by callers affect the store.
	 */
	public List<SampleSystem> getSampleSystems(){
		return sampleSystems;
	}
	
	/**
	 * Exact, case-sensitive match that returns the first system with the title, so an earlier
	 * entry shadows later ones. A null title matches nothing.
	 */
	public SampleSystem getSampleSystemByTitle(String sampleSystemTitle){
		for (SampleSystem sampleSystem : sampleSystems){
			if (sampleSystem.systemTitle.equals(sampleSystemTitle))
				return sampleSystem;
		}

		return null;
	}

	/** Class to store various information about a supported computer system
	 *  that is listed within the samples XML file found in the directory
	 *  pointed to by baseCompSystemsDirectoryPath. */
	public static class SampleSystem
	{
		/** The system's title, as seen within the samples XML file. */
		public final String systemTitle;

		/** The system's title, as seen within the GUI. */
		public final String displayName;

		/** The base directory for the system (relative to the directory pointed to by
		 *  baseCompSystemsDirectoryPath. */
		public final String baseDirectory;

		/** The name (SOPCINFO or QSYS file) of the system. */
		public final String sysFileName;

		/** The name (SOF file) of the system, if specified. */
		public final String sofFileName;

		/** The name (.jdi file) of the system, if specified. */
		public final String jdiFileName;

		/** Reference to object for the parsed system info (SOPCINFO or QSYS file) file. */
		public final SystemInfo systemInfo;

		/** The name (document file) of the system, if specified */
		public final String docFileName;

		/** A brief description of the system. */
		public final String description;

		/** Architecture and default system parameters reference. */
		public final SampleProgramSystemParameters systemParameters;

		/** The list of sample programs associated with this system. */
		private final ArrayList<SampleProgram> samplePrograms;
		
		public SampleSystem(String systemTitle, String displayName,
				String baseDirectory, String sysFileName, 
				String sofFileName, String jdiFileName, SystemInfo systemInfo,
				String docFileName, String description,
				SampleProgramSystemParameters systemParameters)
		{
			this.systemTitle = systemTitle;
			this.displayName = displayName;
			this.baseDirectory = baseDirectory;
			this.sysFileName = sysFileName;
			this.sofFileName = sofFileName;
			this.jdiFileName = jdiFileName;
			this.systemInfo = systemInfo;
			this.docFileName = docFileName;
			this.description = description;
			this.systemParameters = systemParameters;
			this.samplePrograms = new ArrayList<SampleProgram>();
		}
		
		/**
		 * Null programs are ignored.
		 */
		protected void addSampleProgram(SampleProgram sampleProgram) {
			if (sampleProgram != null) {
				this.samplePrograms.add(sampleProgram);
			}
		}
		
		/**
		 * Returns the live list, not a copy.
		 */
		public ArrayList<SampleProgram> getSamplePrograms() {
			return samplePrograms;
		}
		
		/**
		 * The display name is what lists show for this system.
		 */
		public String toString()
		{
			return displayName;
		}
	}

	/** Class to store various information about a sample software program that is listed within
	 * the samples XML file found in the directory pointed to by baseCompSystemsDirectoryPath. */
	public static class SampleProgram {
		public final String title;
		public final SampleProgramSystemParameters systemParameters;
		public final Program program;
		public final String[] additionalFiles;
		/**
		 * Not final, because detectDefaultLinkerSectionPreset assigns it after construction.
		 */
		public String linker_section_preset;

		/** A brief description/summary of the sample program. */
		public final String description;
		
		/** A more-detailed description/summary of the sample program. */
		public final String details;

		/**
		 * Template form that carries only the XML text fields. The system parameters, program and
		 * additional files are null.
		 */
		public SampleProgram(String title, String linker_section_preset, String description, String details){
			this.title = title;
			systemParameters = null;
			program = null;
			additionalFiles = null;
			this.linker_section_preset = linker_section_preset;
			this.description = description;
			this.details = details;
		}

		/**
		 * Copies the template's text fields and preset, and adds the per-version project data.
		 */
		public SampleProgram(SampleProgram sampleProgram, SampleProgramSystemParameters systemParameters, Program program, String[] additionalFiles){
			title = sampleProgram.title;
			this.systemParameters = systemParameters;
			this.program = program;
			this.additionalFiles = additionalFiles;
			this.linker_section_preset = sampleProgram.linker_section_preset;
			description = sampleProgram.description;
			details = sampleProgram.details;
		}
		
		public String toString(){
			return title;
		}
	}

	/** Class (made static nested) to store various information about a
	 *  supported computer system hardware resource that is listed within
	 *  the samples XML file found in the directory pointed to by
	 *  baseCompSystemsDirectoryPath. */
	
	public static class SampleProgramSystemParameters {

		/** The system's architecture, as seen within the samples XML file. */
		public final String architecture;
		
		public final ProcessorComponent processorComponent; 

		/** The default terminal device name as seen within the samples XML file. */
		public final String terminalDeviceName; 

	
		public SampleProgramSystemParameters(String architecture, ProcessorComponent processorComponent, String terminalDeviceName){
			this.architecture = architecture;
			this.processorComponent = processorComponent;
			this.terminalDeviceName = terminalDeviceName;
		}
	}
	
	/**
	 * Pairs a system with its parameters. In extractVersionInfo the parameters are always the
	 * system's own.
	 */
	private static class AssociatedSystem {
		public final SampleSystem sampleSystem;
		public final SampleProgramSystemParameters systemParameters;

		public AssociatedSystem(SampleSystem sampleSystem, SampleProgramSystemParameters systemParameters){
			this.sampleSystem = sampleSystem;
			this.systemParameters = systemParameters;
		}
	}
}
