/*
 * Reads a Qsys .sopcinfo XML system description and fills the component lists inherited from
 * SystemInfo with processors, JTAG UARTs, system ID modules, on-chip memories and generic
 * peripherals. load parses the file, requires exactly one EnsembleReport element and passes it to
 * extractSystemComponents. That method walks every module element, builds a component from its
 * kind attribute and records the slave interfaces of each module that is not a Nios II core. The
 * processor handlers also add fixed internal master interfaces carrying terminal connections, and
 * for ARM A9 they add DDR3 and on-chip memory mappings. Only after all modules exist does a second
 * pass read each processor's master interfaces and memoryBlock entries and link them to slave
 * interfaces by module and slave name.
 */
package monitor.systeminfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SopcinfoSpecifiedSystemInfo extends SystemInfo {

    protected SopcinfoSpecifiedSystemInfo(String systemFileName, Architecture arch) throws FileNotFoundException, IOException, SystemInfoParseException {
        super(systemFileName, arch);
    }
    
    /**
     * Turns configuration and parse failures into SystemInfoParseException and read failures into
     * IOException, with the original exception's text appended to the message, then extracts
     * components from the single EnsembleReport element.
     */
    @Override
    protected void load(String fileName, Architecture arch) throws FileNotFoundException, IOException, SystemInfoParseException {
        NodeList nodeList;
        
        // Load system file.
        try {
            // Load the XML document, then get references to the EnsembleReport elements.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities or external DTDs.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(systemFileName));
            doc.normalizeDocument();
            // getElementsByTagName searches all descendants, so a nested EnsembleReport also
            // counts toward the check below.
            nodeList = doc.getElementsByTagName("EnsembleReport");
        }
        catch (ParserConfigurationException e) {
            throw new SystemInfoParseException("Error creating a Document representation for Qsys system information file. (" + e + ")");
        }
        catch (SAXException e) {
            throw new SystemInfoParseException("Error parsing Qsys system information file. (" + e + ")");
        }
        catch (IOException e) {
            throw new IOException("Error reading Qsys system information file. (" + e + ")");
        }
        
        // Zero EnsembleReport elements fail here, and so do two or more.
        if (nodeList.getLength() != 1) {
            throw new SystemInfoParseException("Invalid configuration file. Expected one system element.");
        }
        
        Element rootElement = (Element) nodeList.item(0);

        extractSystemComponents(rootElement, arch);       
    }
    
    /**
     * First pass over every module element in document order, including any nested modules,
     * because getElementsByTagName searches all descendants. Each module with a non-empty kind and
     * name yields one component of its own appended to allComponents. Processors are remembered
     * together with their elements for the second pass.
     */
    private void extractSystemComponents(Element rootElement, Architecture arch) throws SystemInfoParseException, IOException {
        NodeList moduleElements = rootElement.getElementsByTagName("module");
        SystemComponent component = null;
        ArrayList<ProcessorInfo> processorInfoArray = new ArrayList<>();
        
        for (int i = 0; i < moduleElements.getLength(); i++) {
            Element moduleElement = (Element) moduleElements.item(i);
            String kind = moduleElement.getAttribute("kind");
            String name = moduleElement.getAttribute("name");
            
            // If this is not a valid entry, continue.
            if (kind == null || kind.length() == 0 || name == null || name.length() == 0) {
                continue;
            }
                    
            // Three Nios II kind strings are accepted, and the handler later tells gen2 apart by
            // substring. The cast in the JTAG call requires the Nios II component to be a
            // JTAGComponent, so the processor itself is registered as a JTAG device.
            if (kind.equals("altera_nios2_qsys") || kind.equals("altera_nios2") || kind.equals("altera_nios2_gen2")) {
                component = handleNiosIIProcessorComponent(moduleElement, arch);
                processorInfoArray.add(new ProcessorInfo(moduleElement, (ProcessorComponent) component));
                handleJTAGComponent((JTAGComponent) component, moduleElement);
            }
            else if (kind.equals("arm_a9")) {
                component = handleArmA9ProcessorComponent(moduleElement, arch);
                processorInfoArray.add(new ProcessorInfo(moduleElement, (ProcessorComponent) component));
            }
            else if (kind.equals("altera_avalon_jtag_uart")) {
                component = new JTAGUARTTerminalComponent(name);
                handleJTAGComponent((JTAGComponent) component, moduleElement);
            }
            else if (kind.equals("altera_avalon_sysid_qsys") || kind.equals("altera_avalon_sysid")) {
                // Each system ID module is also kept in systemIDComponents, in document order.
                component = handleSystemIDComponent(moduleElement);
                systemIDComponents.add((SystemIDComponent) component);
            }
            else if (kind.equals("altera_avalon_onchip_memory2")) {
                component = handleOnchipMemoryComponent(moduleElement);
            }
            else {
                // An unrecognized kind becomes a generic PeripheralComponent, so its slave
                // interfaces can still be matched by a processor's memory blocks.
                component = new PeripheralComponent(name); 
            }
            
            if (component != null) {
                // Nios II modules get no slave interfaces recorded, so no memoryBlock can map onto
                // a Nios II core. Every other component, including ARM A9 cores, has its Avalon or
                // AXI slave interfaces collected.
                if (!(component instanceof NiosIIProcessorComponent)) {
                    extractSlaveInterfaces(moduleElement, component);
                }
                allComponents.add(component);
            }
        }
        
        // Now that all of the slave interfaces have been found, extract the connections that 
        // outline what slaves the masters connect to.
        for (ProcessorInfo processorInfo : processorInfoArray) {
            // For example, a processor listed before its JTAG UART still links to it, because the
            // UART and its slave interfaces were already created in the first pass.
            extractConnections(processorInfo.processorElement, processorInfo.component);
        }
    }
    
    /**
     * Creates a SystemComponentSlaveInterface for each avalon_slave or altera_axi_slave interface
     * element under the module. It marks the interface as memory if a parameter named
     * isMemoryDevice, or an assignment named embeddedsw.configuration.isMemoryDevice, has the
     * value true or 1.
     */
    private void extractSlaveInterfaces(Element moduleElement, SystemComponent component) {
        // Get all slave interfaces.
        NodeList interfaceElements = moduleElement.getElementsByTagName("interface");
        for (int i = 0; i < interfaceElements.getLength(); i++) {
            Element interfaceElement = (Element) interfaceElements.item(i);
            String name = interfaceElement.getAttribute("name");
            String kind = interfaceElement.getAttribute("kind");
            if (kind == null || !(kind.contentEquals("avalon_slave") || kind.contentEquals("altera_axi_slave"))) {
                continue;
            }
            
            // Slave interfaces of the HPS on-chip RAM and SDRAM modules (names compared
            // case-insensitively) are dropped. Memory blocks naming them therefore find no slave
            // interface in extractConnections and yield no connection. The ARM A9 handler adds its
            // own fixed DDR3 and on-chip memory mappings.
            if (component.getName().equalsIgnoreCase("ARM_A9_HPS_axi_ocram") || component.getName().equalsIgnoreCase("ARM_A9_HPS_axi_sdram")) {
            	continue;
            }
            
            SystemComponentSlaveInterface slaveInterface = new SystemComponentSlaveInterface(name, component);
            
            // Check the currently selected slave parameters.
            NodeList parameterElements = interfaceElement.getElementsByTagName("parameter");
            for (int j = 0; j < parameterElements.getLength(); j++) {
                Element parameterElement = (Element) parameterElements.item(j);
                String parameter = parameterElement.getAttribute("name");
                if (parameter == null) {
                    continue;
                }
                
                NodeList valueElements = parameterElement.getElementsByTagName("value");
                Element valueElement = (Element) valueElements.item(0);
                String value = null;
                try {
                    value = valueElement.getTextContent();
                } catch (DOMException e) {}
                
                // Check if this is considered by the system to be memory or peripheral.
                if (value != null && parameter.contentEquals("isMemoryDevice") && (value.contentEquals("true") || value.contentEquals("1"))) {
                    slaveInterface.setIsMemory();
                }
            }
            
            // This information can also be found in the "assignment" elements of the "interface" element.
            NodeList assignmentElements = interfaceElement.getElementsByTagName("assignment");
            for (int j = 0; j < assignmentElements.getLength(); j++) {
                Element assignmentElement = (Element) assignmentElements.item(j);
                
                NodeList valueElements = assignmentElement.getElementsByTagName("value");
                Element valueElement = (Element) valueElements.item(0);
                String value = null;
                
                NodeList nameElements = assignmentElement.getElementsByTagName("name");
                Element nameElement = (Element) nameElements.item(0);
                String assignmentName = null;
                
                try {
                    value = valueElement.getTextContent();
                    assignmentName = nameElement.getTextContent();
                } catch (DOMException e) {}
                
                if (value != null && assignmentName.contentEquals("embeddedsw.configuration.isMemoryDevice") && (value.contentEquals("true") || value.contentEquals("1"))) {
                    slaveInterface.setIsMemory();
                }
            }
        }
    }
    
    /**
     * Second-pass step for one processor. Each avalon_master or altera_axi_master interface
     * becomes a master interface on the processor. Each non-bridge memoryBlock under it is
     * resolved by moduleName and slaveName to an existing slave interface and recorded with its
     * base address and span.
     */
    private void extractConnections(Element moduleElement, ProcessorComponent masterComponent) {
        NodeList interfaceElements = moduleElement.getElementsByTagName("interface");
        for (int i = 0; i < interfaceElements.getLength(); i++) {
            Element interfaceElement = (Element) interfaceElements.item(i);
            String name = interfaceElement.getAttribute("name");
            String kind = interfaceElement.getAttribute("kind");
            if (kind == null || !(kind.contentEquals("avalon_master") || kind.contentEquals("altera_axi_master"))) {
                continue;
            }
            
            SystemComponentMasterInterface masterInterface = new SystemComponentMasterInterface(name, masterComponent);
            masterComponent.addMasterInterface(masterInterface);
            
            NodeList memoryBlocks = interfaceElement.getElementsByTagName("memoryBlock");
            for (int j = 0; j < memoryBlocks.getLength(); j++) {
                Element memoryBlock = (Element) memoryBlocks.item(j);
                
                // Don't process memory blocks corresponding to bridges.
                Element isBridgeElement = (Element) memoryBlock.getElementsByTagName("isBridge").item(0);
                // A memoryBlock without an isBridge element makes getTextContent fail on null, and
                // the catch swallows that, so the block is treated as a non-bridge. Only the exact
                // text true skips a block.
                try {
                    String isBridge = isBridgeElement.getTextContent();
                    if (isBridge.contentEquals("true")) {
                        continue;
                    }
                } catch (Exception e) {}
                
                Element moduleNameElement = (Element) memoryBlock.getElementsByTagName("moduleName").item(0);
                Element slaveNameElement = (Element) memoryBlock.getElementsByTagName("slaveName").item(0);
                Element baseAddressElement = (Element) memoryBlock.getElementsByTagName("baseAddress").item(0);
                Element spanElement = (Element) memoryBlock.getElementsByTagName("span").item(0);
                
                String moduleName = null;
                String slaveName = null;
                long baseAddress = 0, span = 0;
                
                // A missing moduleName, slaveName, baseAddress or span element skips just this
                // block. So does a number that Long.parseLong cannot read as decimal, for example
                // 0x1000.
                try {
                    moduleName = moduleNameElement.getTextContent();
                    slaveName = slaveNameElement.getTextContent();
                    baseAddress = Long.parseLong(baseAddressElement.getTextContent());
                    span = Long.parseLong(spanElement.getTextContent());
                } catch (Exception e) {
                    continue;
                }
                
                // Blocks naming an unknown module, or a slave interface that module lacks, are
                // dropped without error.
                SystemComponent slaveComponent = getComponentByName(moduleName);
                if (slaveComponent != null) {
                    SystemComponentSlaveInterface slaveInterface = slaveComponent.getSlaveInterface(slaveName);
                    if (slaveInterface != null) {
                        SystemComponentInterfaceConnection newConnection = masterInterface.addSlaveConnection(slaveInterface, baseAddress, span);
                        // Besides going into the master interface's list, a terminal slave is
                        // added to the processor's terminal connections and a system ID slave
                        // becomes its system ID connection. Other slaves are kept only on the
                        // master interface.
                        if (slaveComponent instanceof TerminalComponent) {
                            masterComponent.addTerminalConnection(newConnection);
                        } else if (slaveComponent instanceof SystemIDComponent) {
                            masterComponent.setSysIDConnection(newConnection);
                        }
                    }
                }
            }
        }       
    }
    
    /**
     * Builds an ARM A9 core with a fixed memory map instead of reading its parameters. Each call
     * creates a new DDR3, on-chip memory, null terminal and semihosting component, adds each to
     * allComponents and wires them to one internal AXI master interface, so two cores yield two of
     * each.
     */
    private ProcessorComponent handleArmA9ProcessorComponent(Element moduleElement, Architecture arch) {
    	String componentName = moduleElement.getAttribute("name");
    	ArmA9ProcessorComponent component = new ArmA9ProcessorComponent(componentName);
    	allProcessorComponents.add(component);
        if (arch instanceof ArmA9) {
            archOnlyProcessorComponents.add(component);
        }
        
        // Determine which core the instance is acting as (if it is being instantiated).
        if (moduleElement.getAttribute("name").endsWith("arm_a9_0")) { // Core 0
        	component.setJTAGHubInstanceID(0);
        } else if (moduleElement.getAttribute("name").endsWith("arm_a9_1")) { // Core 1
        	component.setJTAGHubInstanceID(1);
        }
        
        // Set the reset and exception vectors to the start of DDR3.
        component.setResetAddress(0x0);
        component.setExceptionAddress(0x4);

        // The address spans are hard-coded.
        PeripheralComponent DDR3;
        PeripheralComponent onchip;
        NullTerminalComponent nullTerminal;
        SystemComponent semihostingComponent;
        
        // Create generic master interface and slave interfaces.
        SystemComponentMasterInterface internalAXIBus = new SystemComponentMasterInterface("_internal_AXI_Bus", component);
        component.addMasterInterface(internalAXIBus);
        
        // DDR3 interface and component reside at the below address.
        DDR3 = new PeripheralComponent("ARM_DDR3_SDRAM");
        allComponents.add(DDR3);
        SystemComponentSlaveInterface DDR3SlaveInterface = new SystemComponentSlaveInterface("axi_slave", DDR3);
        DDR3SlaveInterface.setIsMemory();
        // The DDR3 mapping covers 0x0 through 0x3FFFFFFF, a span of 0x40000000.
        internalAXIBus.addSlaveConnection(DDR3SlaveInterface, 0x0, 0x40000000);
        
        // Generate the on chip memory interface and component.
        onchip = new PeripheralComponent("ARM_onchip_memory");
        allComponents.add(onchip);
        SystemComponentSlaveInterface onchipSlaveInterface = new SystemComponentSlaveInterface("axi_slave", onchip);
        onchipSlaveInterface.setIsMemory();
        // The L suffix matters: as an int literal, 0xFFFF0000 is -65536. That would widen to a
        // negative long and be stored as -1 by the connection. A span of 0x10000 ends the mapping
        // at 0xFFFFFFFF.
        internalAXIBus.addSlaveConnection(onchipSlaveInterface, 0xFFFF0000L, 0x10000);
        
        // Generate the generic ARM terminal connection and component.
        nullTerminal = new NullTerminalComponent();
        allComponents.add(nullTerminal);
        SystemComponentSlaveInterface nullTerminalSlaveInterface = new SystemComponentSlaveInterface("axi_slave", nullTerminal);
	    // Terminal mappings use base and span 0, and their slave interfaces are not marked as
	    // memory, so they show no address range. The null terminal is added to the terminal
	    // connections before semihosting.
	    SystemComponentInterfaceConnection nullTerminalConnection = internalAXIBus.addSlaveConnection(nullTerminalSlaveInterface, 0x0, 0x0);
	    component.addTerminalConnection(nullTerminalConnection);
	    
	    // Generate the semihosting terminal connection and component.
	    semihostingComponent = new SemihostTerminalComponent("Semihosting");
	    allComponents.add(semihostingComponent);
	    SystemComponentSlaveInterface semihostingTerminalSlave = new SystemComponentSlaveInterface("axi_slave", semihostingComponent);
	    SystemComponentInterfaceConnection semihostingConnection = internalAXIBus.addSlaveConnection(semihostingTerminalSlave, 0x0, 0x0);
        component.addTerminalConnection(semihostingConnection);
	    
	    return component;
	}
    
    /**
     * Reads the Nios II module's parameters into the component, then gives it an internal Avalon
     * master interface holding a null-terminal connection. This runs in the first pass, so that
     * internal bus is always the processor's first master interface, ahead of any added by
     * extractConnections.
     */
    private ProcessorComponent handleNiosIIProcessorComponent(Element moduleElement, Architecture arch) {
        NiosIIProcessorComponent component = new NiosIIProcessorComponent(moduleElement.getAttribute("name"));
        allProcessorComponents.add(component);
        if (arch instanceof NiosII) {
            archOnlyProcessorComponents.add(component);
        }
        
        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");
        for (int i = 0; i < parameterElements.getLength(); i++) {
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {}
            
            // Parameters lacking a name or value are skipped. Address and JTAG ID values go
            // through Long.parseLong and Integer.parseInt, so non-decimal text throws
            // NumberFormatException out of load.
            if (name == null || name.length() == 0 || value == null || value.length() == 0) {
                continue;
            // Reset address.
            } else if (name.equals("resetAbsoluteAddr")) {
                component.setResetAddress(Long.parseLong(value));
            // Exception address.
            } else if (name.equals("exceptionAbsoluteAddr")) {
                component.setExceptionAddress(Long.parseLong(value));
            // Hardware divide.
            } else if (name.equals("muldiv_divider") && value.equals("true")) {
                component.setHardwareDivide();
            // Hardware multiply.
		    } else if (name.equals("muldiv_multiplierType") && !value.contains("None")) {
                component.setHardwareMultiply();
            // JTAG instance id.
            } else if (name.equals("debug_jtagInstanceID")) {
            	component.setJTAGHubInstanceID(Integer.parseInt(value));
            }
        }
        
        // Create a "fake" Avalon bus for this component that is used to
        // represent the terminal connection.
        SystemComponentMasterInterface fakeBus = new SystemComponentMasterInterface("_internal_Avalon_Bus", component);
        component.addMasterInterface(fakeBus);

        // Generate a NullTerminalComponent on fake bus. 
        NullTerminalComponent nullTerminal = new NullTerminalComponent();
        allComponents.add(nullTerminal);
        SystemComponentSlaveInterface nullTerminalSlaveInterface = new SystemComponentSlaveInterface("avalon_slave", nullTerminal);
        // Every Nios II core thus starts with a null-terminal connection at base and span 0.
        SystemComponentInterfaceConnection nullTerminalConnection = fakeBus.addSlaveConnection(nullTerminalSlaveInterface, 0, 0);
        component.addTerminalConnection(nullTerminalConnection);
        
        // Check and set generation information.
        if (moduleElement.getAttribute("kind").contains("gen2")) {
            component.setGeneration(2);
        } else {
            component.setGeneration(1);
        }
        
        return component;
    }
    
    /**
     * Adds the component to jtagComponents and stores the module's path attribute as its name for
     * the JDI file. That name is empty if the attribute is absent.
     */
    private void handleJTAGComponent(JTAGComponent component, Element moduleElement) {
        // Add this component to the ArrayList reserved for JTAG components.
        jtagComponents.add(component);
        component.setComponentNameForJDIFile(moduleElement.getAttribute("path"));
    }
    
    /**
     * Copies initialization settings from the parameters. The two file names are stored as text,
     * and the two flags are only ever set, and only when the value is exactly true.
     * matches("true") contains no regex metacharacters, so it acts as an exact comparison.
     */
    private OnchipMemoryComponent handleOnchipMemoryComponent(Element moduleElement) {
        OnchipMemoryComponent component = new OnchipMemoryComponent(moduleElement.getAttribute("name"));

        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");
        for (int i = 0; i < parameterElements.getLength(); i++) {
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {}
            
            if (name == null || name.length() == 0 || value == null || value.length() == 0) {
                continue;
            
            } else if (name.equals("autoInitializationFileName")) {
               component.setAutoInitializationFileName(value);
            } else if (name.equals("initializationFileName")){
                component.setInitializationFileName(value);
            } else if (name.equals("initMemContent")){
                if (value.matches("true")){
                  component.setInitMemContent();
                }
            } else if (name.equals("useNonDefaultInitFile") && value.matches("true")) {
                component.setUseNonDefaultInitFile();
            } 
        }
        
        return component;
    }
    
    /**
     * Reads the id parameter as text and stores the timestamp parameter with its last three
     * characters removed, so 1234567 becomes 1234. A timestamp of three characters or fewer is
     * ignored and stays empty.
     */
    private SystemIDComponent handleSystemIDComponent(Element moduleElement) {
        SystemIDComponent component = new SystemIDComponent(moduleElement.getAttribute("name"));

        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");
        for (int i = 0; i < parameterElements.getLength(); i++) {
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {}
            
            if (name == null || name.length() == 0 || value == null || value.length() == 0) {
                continue;
            
            } else if (name.equals("id")) {
               component.setID(value);
            } else if (name.equals("timestamp") && value.length() - 3 > 0 ) {
                component.setTimestamp(value.substring(0, value.length() - 3));
            }
        }
        
        return component;
    }
    
    /**
     * Pairs a processor's module element with the component built from it, so the second pass can
     * read that element's master interfaces after every slave exists.
     */
    public static class ProcessorInfo {
        public final Element processorElement;
        public final ProcessorComponent component;
        
        public ProcessorInfo(Element processorElement, ProcessorComponent component) {
            this.processorElement = processorElement;
            this.component = component;
        }
    }
}
