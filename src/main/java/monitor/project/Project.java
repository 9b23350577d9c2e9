/*
 * Holds the settings of one monitor project: architecture, system description files, cable,
 * processor, terminal connection, reset option and program. It reads and writes them as an XML
 * project file. Setters compare the new value with the old one and set a shared modified flag when
 * it differs. Changes to architecture, system, sample system, processor, program and sample
 * program also notify their own listener list, which calls the matching listener method with this
 * project. save builds a DOM tree, lets the Program append its part and writes it through a
 * stylesheet from this package; load reverses this, offers to upgrade older nios2_config files,
 * and must resolve the processor before it loads the Program.
 */
package monitor.project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.architecture.nios2.NiosII;
import monitor.misc.FileExtensionFilter;
import monitor.project.changelisteners.ArchitectureChangeListener;
import monitor.project.changelisteners.ProcessorChangeListener;
import monitor.project.changelisteners.ProgramTypeChangeListener;
import monitor.project.changelisteners.SampleProgramChangeListener;
import monitor.project.changelisteners.SampleSystemChangeListener;
import monitor.project.changelisteners.SystemChangeListener;
import monitor.project.program.Program;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;
import monitor.ui.EventListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Project implements ProjectEvent
{
	/**
	 * Each change event has its own listener list, so a listener registered for one kind of change
	 * is never called for another; copies made by getCopyOfProject start with fresh empty lists.
	 */
	private EventListenerList<ArchitectureChangeListener> architectureChangeListenerList = new EventListenerList<ArchitectureChangeListener>();
	private EventListenerList<SystemChangeListener> systemChangeListenerList = new EventListenerList<SystemChangeListener>();
	private EventListenerList<SampleSystemChangeListener> sampleSystemChangeListenerList = new EventListenerList<SampleSystemChangeListener>();
	private EventListenerList<ProcessorChangeListener> processorChangeListenerList = new EventListenerList<ProcessorChangeListener>();
	private EventListenerList<ProgramTypeChangeListener> programTypeChangeListenerList = new EventListenerList<ProgramTypeChangeListener>();
	private EventListenerList<SampleProgramChangeListener> sampleProgramChangeListenerList = new EventListenerList<SampleProgramChangeListener>();
	
	/**
	 * Non-null only when the project uses a stored sample system; save then writes just its title
	 * instead of the system, SOF and JDI file names.
	 */
	private SamplesStore.SampleSystem sampleSystem = null;
	private Program program;
	private SamplesStore.SampleProgram sampleProgram;
	private Architecture arch;
	/**
	 * Covers project settings only; isModified() also asks the Program, so the project counts as
	 * modified if either side says so.
	 */
	private boolean isModified;
	private String cableName;
	private ProcessorComponent cpu;
	private boolean resetProcessorDuringLoad;
	/**
	 * Kept only when the slave side of the connection is a TerminalComponent; both save and load
	 * enforce that check.
	 */
	private SystemComponentInterfaceConnection terminalConnection;
	private String projDirStr;
	private String projName;
	private SystemInfo systemInfo;
	private String sofFileName;
	
	/**
	 * Paths are built and split with '/' in both directions: getProjectFileName joins with this
	 * separator, and load and save split on the last '/'.
	 */
	public static final String fileSeparator = "/";
	public static final char fileSeparatorChar = '/';
	
	/**
	 * Initialization of the project
	 * @param args command line arguments that are passed to the project
	 * @return Always true
	 */
	public boolean init(String args[])
	{
		// The arguments are ignored; nothing is initialised here and the result is always true.
		return true;
	} // end of init()
	
	/**
	 * Gets whether the project data has been modified (should be saved)
	 * @return Whether the project has been modified
	 */
	public boolean isModified()
	{
		// The program field is read without a null check, so a program must be set before this is
		// called.
		return isModified || program.isModified();
	} // end of isModified()
	
	/**
	 * Marks the project as unmodified.
	 */
	public void clearModifiedFlag()
	{
		// Only the project's own flag is cleared; if the Program still reports itself modified,
		// isModified() keeps returning true.
		isModified = false;
	} // end of clearModifiedFlag()
	
	/**
	 * Returns the system info
	 * @return The system info object
	 */
	public SystemInfo getSystemInfo()
	{
		return systemInfo;
	} // end of getSystemInfo()
	
	/**
	 * Changes the current system
	 * @param systemInfo The current system object
	 */
	public void setSystemInfo(SystemInfo systemInfo)
	{
		// make sure this isn't just changing a reference to the same system
		boolean SystemInfoFileUnchanged = false;
		// Two systems count as the same when both their system file names and their JDI file names
		// match, with two nulls treated as a match.
		boolean JDIFileUnchanged = false;
		if (systemInfo == null)
			return;
		
		if (this.systemInfo != null)
		{
			if ((systemInfo.getSystemFileName() == null && this.systemInfo.getSystemFileName() == null) ||
				(systemInfo.getSystemFileName() != null && systemInfo.getSystemFileName().equals(this.systemInfo.getSystemFileName())))
			{
					SystemInfoFileUnchanged = true;
			}
			
			if ((systemInfo.getJDIFileName() == null && this.systemInfo.getJDIFileName() == null) ||
				(systemInfo.getJDIFileName() != null && systemInfo.getJDIFileName().equals(this.systemInfo.getJDIFileName())))
			{
					JDIFileUnchanged = true;
			}
		}
		
		// Example: replacing a system with another object that names the same system file and has
		// a null JDI on both sides returns here, so the modified flag is not set and system
		// listeners are not called.
		if ((this.systemInfo != null) && SystemInfoFileUnchanged && JDIFileUnchanged)
			return;
			
		// A first assignment, when no system was set yet, always lands here and notifies
		// listeners.
		isModified = true;
		this.systemInfo = systemInfo;
		
		onSystemChange();
	} // end of setSystemInfo()
	
	/**
	 * Returns the SOF programming file
	 * @return The name of the SOF file
	 */
	public String getSOFFileName()
	{
		return sofFileName;
	} // end of getSOFFileName()
	
	/**
	 * Sets the SOF file name
	 * @param SOFFileName The absolute name of the system's SOF file
	 */
	public void setSOFFilename(String SOFFileName)
	{
		// make sure we are setting a different file
		if (sofFileName == null)
		{
			// Starting from no SOF file, only a non-empty name counts as a change: null to ""
			// leaves the flag alone, while null to "top.sof" sets it.
			isModified |= SOFFileName != null && SOFFileName.length() > 0;
		} // end if
		else
		{
			// Once a name is set, any different value, including null or "", sets the flag,
			// because equals(null) is false.
			isModified |= !sofFileName.equals(SOFFileName);
		} // end else
		
		sofFileName = SOFFileName;
	} // end of setSOFFilename()
	
	public void addArchitectureChangeListener(ArchitectureChangeListener listener)
	{
		architectureChangeListenerList.addListener(listener);
	} // end of addArchitectureChangeListener()
	
	protected void onArchitectureChange()
	{
		try
		{
            // The listener method is looked up by name with a single Project parameter; the invoke
            // helper then calls it on each registered listener with this project.
            architectureChangeListenerList.invoke(ArchitectureChangeListener.class.getMethod("onArchitectureChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // A NoSuchMethodException here can only mean the listener interface and the method
            // name string disagree, so it is rethrown unchecked rather than declared by every
            // setter.
            throw new RuntimeException(e);
        }
	} // end of onArchitectureChange()
	
	public void addSystemChangeListener(SystemChangeListener listener)
	{
		systemChangeListenerList.addListener(listener);
	} // end of addSystemChangeListener()
	
	protected void onSystemChange()
	{
		try
		{
            systemChangeListenerList.invoke(SystemChangeListener.class.getMethod("onSystemChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
	} // end of onSystemChange()
	
	public void addSampleSystemChangeListener(SampleSystemChangeListener listener)
	{
		sampleSystemChangeListenerList.addListener(listener);
	} // end of addSampleSystemChangeListener()
	
	protected void onSampleSystemChange()
	{
		try
		{
            sampleSystemChangeListenerList.invoke(SampleSystemChangeListener.class.getMethod("onSampleSystemChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
	} // end of onSampleSystemChange()
	
	public void addProcessorChangeListener(ProcessorChangeListener listener)
	{
		processorChangeListenerList.addListener(listener);
	} // end of addProcessorChangeListener()
	
	protected void onProcessorChange()
	{
		try
		{
            processorChangeListenerList.invoke(ProcessorChangeListener.class.getMethod("onProcessorChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
	} // end of onProcessorChange()
	
	public void addProgramTypeChangeListener(ProgramTypeChangeListener listener)
	{
		programTypeChangeListenerList.addListener(listener);
	} // end of addProgramTypeChangeListener()
	
	protected void onProgramTypeChange()
	{
		try
		{
            programTypeChangeListenerList.invoke(ProgramTypeChangeListener.class.getMethod("onProgramTypeChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
	} // end of onProgramTypeChange()
	
	public void addSampleProgramChangeListener(SampleProgramChangeListener listener)
	{
		sampleProgramChangeListenerList.addListener(listener);
	} // end of addSampleProgramChangeListener()
	
	protected void onSampleProgramChange()
	{
		try
		{
            sampleProgramChangeListenerList.invoke(SampleProgramChangeListener.class.getMethod("onSampleProgramChange", Project.class), this);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
	} // end of onSampleProgramChange()
	
	public boolean isSampleSystem()
	{
		return sampleSystem != null;
	} // end of isSampleSystem()
	
	public SamplesStore.SampleSystem getSampleSystem()
	{
		return sampleSystem;
	} // end of getSampleSystem()
	
	public void setSampleSystem(SamplesStore.SampleSystem sampleSystem)
	{
		// Identity comparison: setting the same sample system object again is a no-op, and setting
		// null clears the sample and makes isSampleSystem() false.
		if (sampleSystem == this.sampleSystem)
			return;
		
		isModified = true;
		this.sampleSystem = sampleSystem;
		
		onSampleSystemChange();
	} // end of setSampleSystem()
	
	public void setProjectDirectoryString(String projDirStr)
	{
		// Strings are compared by reference, so only the same String object is skipped; any other
		// object, even with equal text, sets the modified flag. No listener is notified.
		if (this.projDirStr == projDirStr)
			return;
		
		isModified = true;
		this.projDirStr = projDirStr;
	} // end of setProjectDirectoryString()
	
	public String getProjectDirectoryString()
	{
		return projDirStr;
	} // end of getProjectDirectoryString()
	
	public void setProjectName(String projName)
	{
		// Same reference check as the directory setter; a name change marks the project modified
		// but notifies nobody.
		if (this.projName == projName)
			return;
		
		isModified = true;
		this.projName = projName;
	} // end of setProjectName()
	
	public String getProjectName()
	{
		return projName;
	} // end of getProjectName()
	
	public String getProjectFileName()
	{
		// Example: directory "work" and name "demo" give "work/demo.amp". save writes to this
		// path, so both fields must be set first.
		return new StringBuilder().append(projDirStr)
								  .append(fileSeparator)
								  .append(projName)
								  .append(".")
								  .append(AMP_PROJECT_FILE_EXTENSION)
								  .toString();
	} // end of getProjectFileName()
	
	public void setArch(Architecture arch)
	{
		if (this.arch == arch)
			return;
		
		// Changing the architecture drops the current system info without notifying system
		// listeners, because a system description belongs to one architecture; the caller must set
		// a new system.
		isModified = true;
		this.arch = arch;
		systemInfo = null;
		
		onArchitectureChange();
	} // end of setArch()
    
    public Architecture getArch()
    {
        return arch;
    } // end of getArch()
	
	public Program getProgram()
	{
		return program;
	} // end of getProgram()
	
	public void setProgram(Program program)
	{
		if (this.program == program)
			return;
		
		isModified = true;
		this.program = program;
		
		// Program changes are reported as program type changes; listeners receive this project and
		// can read the new program from it.
		onProgramTypeChange();
	} // end of setProgram()
	
	public boolean isSampleProgram()
	{
		// Reports only whether a sample program object is set; it does not look at the current
		// Program.
		if (sampleProgram == null)
			return false;
		
		return true;
	} // end of isSampleProgram()
	
	public SamplesStore.SampleProgram getSampleProgram()
	{
		return sampleProgram;
	} // end of getSampleProgram()
	
	public void setSampleProgram(SamplesStore.SampleProgram sampleProgram)
	{
		if (this.sampleProgram == sampleProgram)
			return;
		
		isModified = true;
		this.sampleProgram = sampleProgram;
		
		onSampleProgramChange();
	} // end of setSampleProgram()
    
    public void setCableName(String cableName)
    {
        // A null previous value always counts as a change, so the first call sets the flag even
        // when it passes null.
        isModified |= (this.cableName == null || !this.cableName.equals(cableName));
        this.cableName = cableName;
    } // end of setCableName()
    
    public String getCableName()
    {
        return cableName;
    } // end of getCableName()
    
    public void setCPU(ProcessorComponent cpu)
    {
        // The flag follows the same rule as the cable name, but unlike the other setters this one
        // notifies processor listeners on every call, even when the processor is unchanged.
        isModified |= (this.cpu == null || !this.cpu.equals(cpu));
        this.cpu = cpu;
        onProcessorChange();
    } // end of setCPU()
    
    public ProcessorComponent getCPU()
    {
        return cpu;
    } // end of getCPU()
	
	/**
	 * Sets whether the processor should be reset before upload.
	 * @param reset True if the processor should be reset before loading a program,
	 * 				false if the processor should not be reset before program upload
	 */
	public void setResetProcessorDuringLoad(boolean reset)
	{
		// Only a real change of the boolean marks the project modified.
		if (resetProcessorDuringLoad == reset)
			return;
		
		isModified = true;
		this.resetProcessorDuringLoad = reset;
	} // end of setResetProcessorDuringLoad()
	
	public boolean getResetProcessorDuringLoad()
	{
		return resetProcessorDuringLoad;
	} // end of getResetProcessorDuringLoad()
    
    public void setTerminalConnection(SystemComponentInterfaceConnection terminalConnection)
    {
        // null to non-null sets the flag, and null to null leaves it alone.
        isModified |= ((this.terminalConnection == null && terminalConnection != null));
        if (this.terminalConnection != null)
        {
            // Once a connection is set, passing null or an unequal connection sets the flag.
            isModified |= !this.terminalConnection.equals(terminalConnection);
        }
        this.terminalConnection = terminalConnection;
    } // end of setTerminalConnection()
    
    public SystemComponentInterfaceConnection getTerminalConnection()
    {
        return terminalConnection;
    } // end of getTerminalConnection()
    
    public static FileExtensionFilter[] getConfigFileExtFilters()
    {
        FileExtensionFilter extensionFilters[] = new FileExtensionFilter[1];
        
        // One filter for the project file extension; the same constant names the file written by
        // save.
        extensionFilters[0] = new FileExtensionFilter("Intel FPGA Monitor Program Configuration File (*."+AMP_PROJECT_FILE_EXTENSION+")",
                                                      AMP_PROJECT_FILE_EXTENSION);
        
        return extensionFilters;
    } // end of getConfigFileExtFilters()
	
    /**
     * The constants below are the XML tag and attribute names shared by save and load; renaming
     * one breaks reading files written before the change.
     */
    private static final String AMP_PROJECT_FILE_EXTENSION                      = "amp";
    private static final String XML_AMP_PROJECT_ELEMENT                         = "altera_monitor_program_project";
    private static final String XML_NCF_PROJECT_ELEMENT                         = "nios2_config";
    private static final String XML_AMP_PROJECT_FILE_VERSION_ATTRIBUTE          = "version";
    /**
     * Written into every saved file; load compares the parsed number against 1.0 to decide whether
     * the project still needs saving.
     */
    private static final String XML_CURRENT_AMP_PROJECT_FILE_VERSION            = "1.0";
    private static final String XML_ARCHITECTURE_ELEMENT                        = "architecture";
    private static final String XML_SYSTEM_ELEMENT                              = "system";
    private static final String XML_SYSTEM_INFO_ELEMENT                         = "system_info";
    private static final String XML_SYSTEM_PTF_ELEMENT                          = "system_ptf";
    private static final String XML_CABLE_ELEMENT                               = "cable";
    private static final String XML_CPU_ELEMENT                                 = "processor";
    private static final String XML_RESET_CPU_DURING_LOAD_ELEMENT               = "reset_processor_during_load";
    private static final String XML_TERMINAL_ELEMENT                            = "terminal";
    private static final String XML_SAMPLE_SYSTEM_TITLE_ELEMENT                 = "sample_system_title";
    private static final String XML_SYSTEM_SOF_ELEMENT                          = "system_sof";
    private static final String XML_SYSTEM_JDI_ELEMENT                          = "system_jdi";
    
    public void save() throws ConfigurationSerializeException
    {
        // The target path comes from the project directory and name, not from the file that was
        // loaded; an upgraded .ncf project is saved as a new .amp file this way.
        String fileName = getProjectFileName();
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try
        {
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new ConfigurationSerializeException("Could not create DocumentBuilder. ("+e+")");
        }
        
        Document doc = docBuilder.newDocument();
        
        // make root <altera_monitor_program_project version="1.0" ...> element
        Element ampElement = doc.createElement(XML_AMP_PROJECT_ELEMENT);
        ampElement.setAttribute(XML_AMP_PROJECT_FILE_VERSION_ATTRIBUTE, XML_CURRENT_AMP_PROJECT_FILE_VERSION);
        Element elemRoot = (Element)doc.appendChild(ampElement);
        
        // create architecture <architecture> element
        Element elemArch = (Element)elemRoot.appendChild(doc.createElement(XML_ARCHITECTURE_ELEMENT));
        // Stored as the architecture's text form; load turns it back with
        // Architecture.getArchitectureByName, so the two must agree.
        elemArch.appendChild(doc.createTextNode(arch.toString()));

        // create system <system> element
        Element elemSystem = (Element)elemRoot.appendChild(doc.createElement(XML_SYSTEM_ELEMENT));
        
        if (sampleSystem != null)
        {
            // create sample system title <sample_system_title> element
            Element elemSampleSystemTitle = (Element)elemSystem.appendChild(doc.createElement(XML_SAMPLE_SYSTEM_TITLE_ELEMENT));
            // Only the title is stored; load finds the sample again with getSampleSystemByTitle
            // and takes the system info and SOF name from it.
            elemSampleSystemTitle.appendChild(doc.createTextNode(sampleSystem.systemTitle));
        }
        else
        {
            // create system info <system_info> element
            Element elemSysInfo = (Element)elemSystem.appendChild(doc.createElement(XML_SYSTEM_INFO_ELEMENT));
            // systemInfo must be non-null on this branch. The three file elements carry
            // filepath="true".
            elemSysInfo.setAttribute("filepath", "true");
            elemSysInfo.appendChild(doc.createTextNode(systemInfo.getSystemFileName()));
            
            // create system SOF <system_sof> element
            Element elemSystemSOF = (Element)elemSystem.appendChild(doc.createElement(XML_SYSTEM_SOF_ELEMENT));
            elemSystemSOF.setAttribute("filepath", "true");
            // A missing SOF name is written as empty text; load turns empty text back into null.
            elemSystemSOF.appendChild(doc.createTextNode((sofFileName != null && sofFileName.length() > 0) ? sofFileName : ""));
            
            // create system JDI <system_jdi> element
            Element elemSystemJDI = (Element)elemSystem.appendChild(doc.createElement(XML_SYSTEM_JDI_ELEMENT));
            elemSystemJDI.setAttribute("filepath", "true");
            elemSystemJDI.appendChild(doc.createTextNode((systemInfo.getJDIFileName() != null) ? systemInfo.getJDIFileName() : ""));
        } // end else
        
        // create cable <cable> element
        Element elemCable = (Element)elemSystem.appendChild(doc.createElement(XML_CABLE_ELEMENT));
        // A null cable is stored as the literal text "null", which load maps back to null.
        if (cableName != null)
        {
            elemCable.appendChild(doc.createTextNode(cableName));
        } // end if
        else
        {
            elemCable.appendChild(doc.createTextNode("null"));
        } // end else
        
        // create processor <processor> element
        Element elemCPU = (Element)elemSystem.appendChild(doc.createElement(XML_CPU_ELEMENT));
		// cpu must be set before saving; its name is what load later resolves through the system
		// info.
		elemCPU.appendChild(doc.createTextNode(cpu.getName()));
		
		// create reset processor during load <reset_processor_during_load> element
		Element elemResetProcessorDuringLoad = (Element)elemSystem.appendChild(doc.createElement(XML_RESET_CPU_DURING_LOAD_ELEMENT));
		// Written as "true" or "false"; load treats any text other than "false" (ignoring case) as
		// true.
		elemResetProcessorDuringLoad.appendChild(doc.createTextNode(resetProcessorDuringLoad ? "true" : "false"));
		
		// create terminal <terminal> element
		if (terminalConnection != null && terminalConnection.getSlaveInterface().getComponent() instanceof TerminalComponent)
		{
			Element elemTerminal = (Element)elemSystem.appendChild(doc.createElement(XML_TERMINAL_ELEMENT));
			elemTerminal.appendChild(doc.createTextNode(terminalConnection.toString()));
		} // end if
		
        // The Program appends its own elements under the project root, so its format is defined by
        // the Program class.
        program.save(doc, elemRoot);
		
        doc.normalizeDocument();
        // The base directory is the part of the file name before the last '/'; load calls the same
        // helper with false and the same directory.
        Util.processXMLDocFilePaths(doc, fileName.substring(0, fileName.lastIndexOf('/')), true);
		
        // write out document
        TransformerFactory xmlTransFactory = TransformerFactory.newInstance();
        
        // The stylesheet is loaded from this package on the class path and shapes the file that
        // the Transformer writes.
        InputStream configFileXSLStream = Project.class.getResourceAsStream("config_file.xsl");
        StreamSource configFileXSL = new StreamSource(configFileXSLStream);
        
        Transformer xmlTransformer;
        try
        {
            xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
        }
        catch (TransformerConfigurationException e)
        {
            throw new ConfigurationSerializeException("Could not create Transformer. ("+e+")");
        }
        finally
        {
            // The stream is closed once the Transformer has been built, whether or not building it
            // succeeded.
            if (configFileXSLStream != null)
            {
                try
                {
                    configFileXSLStream.close();
                }
                catch (IOException e)
                {
                    // nothing more to do with the stylesheet stream
                }
            }
        }
        DOMSource domSource = new DOMSource(doc);
        StreamResult xmlStream = new StreamResult(new File(fileName));
        
        try
        {
			// Transforming to a File result creates or overwrites the project file at fileName.
			xmlTransformer.transform(domSource, xmlStream);
        }
        catch (TransformerException e)
        {
            throw new ConfigurationSerializeException("Could not transform XML to file output stream. ("+e+")");
        }
        
        // Reached only after a successful write, so a failed save leaves the project marked
        // modified.
        isModified = false;
    } // end of save()
	
    public static Project load(String fileName) throws ConfigurationSerializeException
    {
        // The new project starts with empty listener lists; listeners are registered after load
        // returns.
        Project newProject = new Project();
        boolean upgradeProjectFile = false;

        // set project name
        newProject.projName = fileName.substring(fileName.lastIndexOf('/')+1, fileName.lastIndexOf('.'));
        
        // set project directory name
        newProject.projDirStr = fileName.substring(0, fileName.lastIndexOf('/'));
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try
        {
            // keep external entities out of the parsed project file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new ConfigurationSerializeException("Could not create DocumentBuilder. ("+e+")");
        }
        
        // parse config file
        Document doc;
        try
        {
			doc = docBuilder.parse(new File(fileName));
        }
        catch (SAXException e)
        {
            throw new ConfigurationSerializeException("Error parsing configuration file. ("+e+")");
        }
        catch (IOException e)
        {
            throw new ConfigurationSerializeException("Error reading configuration file. ("+e+")");
        }
        
        // normalize configuration file
        doc.normalizeDocument();
        // The same helper save uses, called with false and the directory of the file being read.
        Util.processXMLDocFilePaths(doc, fileName.substring(0, fileName.lastIndexOf('/')), false);

        // check for older version .ncf files and upgrade if needed
        NodeList ncfNodeList = doc.getElementsByTagName(XML_NCF_PROJECT_ELEMENT);
        Element elemRoot;
        double amp_file_version;
        // Exactly one nios2_config element marks an old format file; with any other count the file
        // must have exactly one project root element.
        if (ncfNodeList.getLength() == 1)   // old version project file detected
        {
            elemRoot = (Element)ncfNodeList.item(0);
            // Old files are treated as version 0.9, which later marks the project modified and is
            // passed to Program.createAndLoad.
            amp_file_version = 0.9;
            
            int response = JOptionPane.showConfirmDialog(Globals.gUIManager.getMainWindow().getFrame(),
                                                         "The selected project file needs to be upgraded. Upgrading the project file will delete the old .ncf project file\n" +
                                                         "and replace it with the new .amp project file.\n\n" +
                                                         "Do you want to upgrade and continue to open this project?",
                                                         "Open Project",
                                                         JOptionPane.YES_NO_OPTION,
                                                         JOptionPane.WARNING_MESSAGE);

            // Only an explicit No stops loading and returns null; Yes or closing the dialog goes
            // on and schedules the upgrade.
            switch (response)
            {
                case JOptionPane.NO_OPTION:
                    return null;
                    
                default:
                    upgradeProjectFile = true;
                    break;
            }
        }
        else    // AMP project file found
        {
            NodeList nodeList = doc.getElementsByTagName(XML_AMP_PROJECT_ELEMENT);
            if (nodeList.getLength() != 1)
                throw new ConfigurationSerializeException("Invalid configuration file. Expected 1 '"+XML_AMP_PROJECT_ELEMENT+"' element.");
            elemRoot = (Element)nodeList.item(0);
            
            try
            {
                // A missing version attribute reads as an empty string, which parseDouble rejects,
                // so such a file also counts as version 0.9.
                amp_file_version = Double.parseDouble(elemRoot.getAttribute(XML_AMP_PROJECT_FILE_VERSION_ATTRIBUTE));
            }
            catch (NumberFormatException e)
            {
                amp_file_version = 0.9;
            }
        } // end else
        
        // get architecture element
        NodeList archNodeList = Util.XMLGetElementsByTagName(elemRoot, XML_ARCHITECTURE_ELEMENT, -1);
        // Zero architecture elements default to Nios II, more than one is rejected, and exactly
        // one must name a known architecture.
        if (archNodeList.getLength() == 0)
		{
			// file does not contain achitecture element, this is a Nios II project (for backwards compatibility)
			newProject.arch = new NiosII();
		} // end if
		else if (archNodeList.getLength() != 1)
            throw new ConfigurationSerializeException("Invalid configuration file. Expected 1 '"+XML_ARCHITECTURE_ELEMENT+"' element.");
		else
		{
			// architecture element available
			Element elemArch = (Element)archNodeList.item(0);
			
			// get architecture name from the element text
			String archName = Util.XMLGetElementText(elemArch);
			
			// get architecture corresponding to architecture element
			newProject.arch = Architecture.getArchitectureByName(archName);
			if (newProject.arch == null)
            	throw new ConfigurationSerializeException("Invalid configuration file.\nUnable to find architecture named: '"+archName+"'.");
		} // end else
        
        // load system info
        Element elemSystem = (Element)Util.XMLGetElementsByTagName(elemRoot, XML_SYSTEM_ELEMENT, 1).item(0);
        
        // attempt to load sample system
        try
        {
            // A missing title element makes the lookup throw, which the catch turns into a custom
            // project; a title with no matching sample also leaves sampleSystem null.
            Element elemSampleSystem = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_SAMPLE_SYSTEM_TITLE_ELEMENT, 1).item(0);
            String sampleSystemTitle = Util.XMLGetElementText(elemSampleSystem);
            newProject.sampleSystem = Globals.gSamplesStore.getSampleSystemByTitle(sampleSystemTitle);
        } // end try
        catch (ConfigurationSerializeException e)
        {
            newProject.sampleSystem = null;
        } // end catch
        
        if (newProject.sampleSystem != null)        // this project is a sample system
        {
            newProject.systemInfo = newProject.sampleSystem.systemInfo;
            // A sample system's info object is taken from the store and reused, and its processor
            // list is refreshed for the architecture just read.
            newProject.systemInfo.updateArchSpecificProcessorList(newProject.arch);
            newProject.sofFileName = newProject.sampleSystem.sofFileName;
        } // end if
        else    // this is a custom user project
        {
            Element elemSystemInfo;
            try
            {
                elemSystemInfo = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_SYSTEM_INFO_ELEMENT, 1).item(0);
            }
            catch (ConfigurationSerializeException e)   // try loading in NCF project file system info tag for backwards compatibility
            {
                // Older project files name the system file with a system_ptf element instead of
                // system_info.
                elemSystemInfo = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_SYSTEM_PTF_ELEMENT, 1).item(0);
            } // end catch

            String systemInfoFileName = Util.XMLGetElementText(elemSystemInfo);
            String systemJDIFileName = null;
            try
            {
                Element elemSystemJDI = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_SYSTEM_JDI_ELEMENT, 1).item(0);
                systemJDIFileName = Util.XMLGetElementText(elemSystemJDI);
                // An empty JDI element is stored as null, the same as a missing one, matching how
                // save writes a null JDI name.
                systemJDIFileName = ((systemJDIFileName != null) && (systemJDIFileName.length() > 0)) ? systemJDIFileName : null;
            } // end try
            catch (ConfigurationSerializeException e)
            {
                systemJDIFileName = null;
            } // end catch
            // Built from the file names and the architecture; a null result ends loading below.
            newProject.systemInfo = SystemInfo.createNewSystemInfo(systemInfoFileName, systemJDIFileName, newProject.arch);
            
            try
            {
                Element elemSystemSOF = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_SYSTEM_SOF_ELEMENT, 1).item(0);
                newProject.sofFileName = Util.XMLGetElementText(elemSystemSOF);
                newProject.sofFileName = ((newProject.sofFileName != null) && (newProject.sofFileName.length() > 0)) ? newProject.sofFileName : null;
            } // end try
            catch (ConfigurationSerializeException e)
            {
                systemJDIFileName = null;
            } // end catch
        } // end else
        
		// system encountered an error loading
		if (newProject.systemInfo == null)
            return null;
		
        // load cable
        Element elemCable = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_CABLE_ELEMENT, 1).item(0);
        newProject.cableName = Util.XMLGetElementText(elemCable);
        // The element text must be present: "null" is the stored form of no cable.
        if (newProject.cableName.equals("null"))
		{
            newProject.cableName = null;
		} // end if
        
        // load CPU
		String cpuName = null;
		try
		{
			Element elemCPU = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_CPU_ELEMENT, 1).item(0);
			cpuName = Util.XMLGetElementText(elemCPU);
			// The name is resolved against the processors of the loaded system; an unknown name
			// leaves cpu null, and the check below rejects it.
			newProject.cpu = newProject.systemInfo.getProcessorComponentByName(cpuName);
		} // end try
		catch (ConfigurationSerializeException e)
		{
			newProject.cpu = null;
		} // end catch
		
		// load reset processor during load setting
		String resetProcessorDuringLoad = null;
		try
		{
			Element elemResetProcessorDuringLoad = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_RESET_CPU_DURING_LOAD_ELEMENT, 1).item(0);
			resetProcessorDuringLoad = Util.XMLGetElementText(elemResetProcessorDuringLoad);
			// Example: "FALSE" gives false, while "true", "yes" or empty text all give true.
			newProject.resetProcessorDuringLoad = !resetProcessorDuringLoad.equalsIgnoreCase("false");
		} // end try
		catch (ConfigurationSerializeException e)
		{
			// for backwards compatibility default to true
			newProject.resetProcessorDuringLoad = true;
		} // end catch
		
        // The processor must resolve before the terminal and program can be loaded. cpuName is
        // null in the message when the processor element itself was missing.
        if (newProject.cpu == null)
            throw new ConfigurationSerializeException("Invalid configuration file.\nUnable to find processor named: '"+cpuName+"'.");
        
        // load terminal
        if (newProject.cpu != null)
        {
            try
            {
                Element elemTerminal = (Element)Util.XMLGetElementsByTagName(elemSystem, XML_TERMINAL_ELEMENT, 1).item(0);
                String terminalName = Util.XMLGetElementText(elemTerminal);
                // The terminal is looked up by slave name among the processor's data memory
                // connections and kept only when its slave component is a TerminalComponent.
                SystemComponentInterfaceConnection terminalConnection = newProject.cpu.getDataSectionMemoryConnectionBySlaveName(terminalName);
                if (terminalConnection != null && terminalConnection.getSlaveInterface().getComponent() instanceof TerminalComponent)
                    newProject.terminalConnection = terminalConnection;
            } // end try
            catch (ConfigurationSerializeException e)
            {
                newProject.terminalConnection = null;
            } // end catch
        } // end if
		
        // The Program is rebuilt from the same root element, using the file version, architecture
        // and processor already resolved above.
        newProject.program = Program.createAndLoad(elemRoot,
												   amp_file_version,
												   newProject.arch,
												   newProject.cpu);
		
        // Files at version 1.0 or later load as unmodified; older files load as modified so the
        // user is asked to save them in the current format.
        if (amp_file_version >= 1.0)
        {
            newProject.isModified = false;
        }
        else
        {
            newProject.isModified = true;
        }
        
        if (upgradeProjectFile) // check if we want to overwrite the old project file
        {
            // save new upgraded project file
            try
            {
                // save writes "dir/name.amp" next to the old file and clears the modified flag; if
                // it fails, the old file stays and the project is still returned.
                newProject.save();
                
                // delete old project file
                File oldFile = new File(fileName);
                // The old .ncf file is deleted only after a successful save; if deletion fails the
                // user is warned and both files remain.
                if (!oldFile.delete())
                {
                    JOptionPane.showMessageDialog(Globals.gUIManager.getMainWindow().getFrame(),
                                                  "There was error deleting the old project file. Make sure to use the new .amp project file when opening the project.",
                                                  "Open Project",
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }
            catch (ConfigurationSerializeException e)
            {
                // no need to worry about this, we can just leave it as is
            } // end catch
        } // end if
        
        return newProject;
    } // end of load()
    
    public Project getCopyOfProject()
    {
        // Fresh listener lists come with the new object; registered listeners are not carried
        // over.
        Project projectCopy = new Project();
        
        // Everything except the program is shared by reference with this project, so changes made
        // inside those objects show in both projects.
        projectCopy.arch = arch;
        // The copy starts unmodified whatever the state of the original.
        projectCopy.isModified = false;
        projectCopy.cableName = cableName;
        // The program is the one field copied through its own copy method; program must be
        // non-null here.
        projectCopy.program = program.getCopyOfProgram();
        projectCopy.projDirStr = projDirStr;
        projectCopy.projName = projName;
        projectCopy.sampleProgram = sampleProgram;
        projectCopy.sampleSystem = sampleSystem;
        projectCopy.sofFileName = sofFileName;
        projectCopy.systemInfo = systemInfo;
        projectCopy.cpu = cpu;
		projectCopy.resetProcessorDuringLoad = resetProcessorDuringLoad;
        projectCopy.terminalConnection = terminalConnection;
        
        return projectCopy;
    } // end of getCopyOfProject()
} // end class Project
