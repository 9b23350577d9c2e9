package monitor.systeminfo;

import java.util.ArrayList;

import monitor.architecture.Architecture;

/**
 * A processor with its master interfaces and what they connect to: memories, devices, terminals
 * and the system ID. The reset and exception addresses are expected inside a memory it sees.
 */
public abstract class ProcessorComponent extends SystemComponent {
    private ArrayList<SystemComponentMasterInterface> masterInterfaces;
    private ArrayList<SystemComponentInterfaceConnection> terminalConnections;
    private SystemComponentInterfaceConnection sysIDConnection;
    private long resetAddress;
    private long exceptionAddress;
    private boolean hasHardwareMultiply;
    private boolean hasHardwareDivide;
    private int jtagHubInstanceID;
    
    public ProcessorComponent(String name) {
        super(name);
        masterInterfaces = new ArrayList<SystemComponentMasterInterface>();
        terminalConnections = new ArrayList<SystemComponentInterfaceConnection>();
        sysIDConnection = null;
        resetAddress = 0;
        exceptionAddress = 0;
        hasHardwareMultiply = false;
        hasHardwareDivide = false;
        jtagHubInstanceID = 0;
    }
    
    /**
     * The architecture this processor runs.
     */
    public abstract Architecture getArctitecture();
    
    public final void addMasterInterface(SystemComponentMasterInterface masterInterface) {
        masterInterfaces.add(masterInterface);
    }
    
    public final ArrayList<SystemComponentMasterInterface> getMasterInterfaces() {
        return masterInterfaces;
    }
    
    /**
     * A null connection is ignored.
     */
    public final void addTerminalConnection(SystemComponentInterfaceConnection terminalConnection) {
        if (terminalConnection != null) {
            terminalConnections.add(terminalConnection);
        }
    }
    
    public final ArrayList<SystemComponentInterfaceConnection> getTerminalConnections() {
        return terminalConnections;
    }
    
    public final SystemComponentInterfaceConnection getSysIDConnection() {
        return sysIDConnection;
    }
    
    public final void setSysIDConnection(SystemComponentInterfaceConnection sysIDConnection) {
        this.sysIDConnection = sysIDConnection;
    }
    
    public final long getResetAddress() {
        return resetAddress;
    }
    
    public final void setResetAddress(long resetAddress) {
        this.resetAddress = resetAddress;
    }
    
    public final long getExceptionAddress() {
        return exceptionAddress;
    }
    
    public final void setExceptionAddress(long exceptionAddress) {
        this.exceptionAddress = exceptionAddress;
    }
    
    public final boolean hasHardwareMultiply() {
        return hasHardwareMultiply;
    }
    
    public final void setHardwareMultiply() {
        hasHardwareMultiply = true;
    }
    
    public final boolean hasHardwareDivide() {
        return hasHardwareDivide;
    }
    
    public final void setHardwareDivide() {
        hasHardwareDivide = true;
    }
    
    public int getJTAGHubInstanceID() {
        return jtagHubInstanceID;
    }
    
    public void setJTAGHubInstanceID(int jtagHubInstanceID) {
        this.jtagHubInstanceID = jtagHubInstanceID;
    }
    
    /**
     * Every slave connection of every master interface, in interface order, each slave interface
     * once (the first connection to it wins). With memory set, only memories; without, only the
     * others. addressableOnly drops connections that map no addresses (span 0).
     */
    private ArrayList<SystemComponentInterfaceConnection> getConnections(Boolean memory, boolean addressableOnly) {
        ArrayList<SystemComponentInterfaceConnection> connections = new ArrayList<SystemComponentInterfaceConnection>();
        ArrayList<SystemComponentSlaveInterface> slavesSeen = new ArrayList<SystemComponentSlaveInterface>();
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            for (SystemComponentInterfaceConnection connection : masterInterface.getSlaveConnections()) {
                SystemComponentSlaveInterface slaveInterface = connection.getSlaveInterface();
                if ((memory != null && slaveInterface.isMemory() != memory) || (addressableOnly && connection.getAddressSpan() <= 0) || slavesSeen.contains(slaveInterface)) {
                    continue;
                }
                slavesSeen.add(slaveInterface);
                connections.add(connection);
            }
        }
        return connections;
    }
    
    public final ArrayList<SystemComponentInterfaceConnection> getAddressableMemoryConnections() {
        return getConnections(true, true);
    }
    
    public final ArrayList<SystemComponentInterfaceConnection> getAddressableNonMemoryConnections() {
        return getConnections(false, true);
    }
    
    private static boolean isMapped(ArrayList<SystemComponentInterfaceConnection> connections, long address) {
        return getConnectionAt(connections, address) != null;
    }
    
    private static SystemComponentInterfaceConnection getConnectionAt(ArrayList<SystemComponentInterfaceConnection> connections, long address) {
        for (SystemComponentInterfaceConnection connection : connections) {
            if (address >= connection.getBaseAddress() && address < connection.getBaseAddress() + connection.getAddressSpan()) {
                return connection;
            }
        }
        return null;
    }
    
    public final boolean isMappedToAddressableMemoryComponents(long address) {
        return isMapped(getAddressableMemoryConnections(), address);
    }
    
    public final boolean isMappedToAddressableNonMemoryComponents(long address) {
        return isMapped(getAddressableNonMemoryConnections(), address);
    }
    
    /**
     * The memories that linker sections (code and data alike) may be placed in.
     */
    public final ArrayList<SystemComponentInterfaceConnection> getTextSectionMemoryConnections() {
        return getAddressableMemoryConnections();
    }
    
    /**
     * The memory holding the reset address, or null if no memory holds it.
     */
    public final SystemComponentInterfaceConnection getResetConnection() {
        return getConnectionAt(getTextSectionMemoryConnections(), resetAddress);
    }
    
    /**
     * The memory holding the exception address, or null if no memory holds it.
     */
    public final SystemComponentInterfaceConnection getExceptionConnection() {
        return getConnectionAt(getTextSectionMemoryConnections(), exceptionAddress);
    }
    
    /**
     * Finds a linker section memory by the slave's full name ("component.interface").
     */
    public final SystemComponentInterfaceConnection getTextSectionMemoryConnectionBySlaveName(String slaveName) {
        for (SystemComponentInterfaceConnection connection : getTextSectionMemoryConnections()) {
            if (connection.getSlaveInterface().getFullName().equals(slaveName)) {
                return connection;
            }
        }
        return null;
    }
    
    /**
     * Finds any slave this processor connects to, terminals included, by the name its connection
     * shows (the component name for all but memories), as project files store the terminal.
     */
    public final SystemComponentInterfaceConnection getDataSectionMemoryConnectionBySlaveName(String slaveName) {
        for (SystemComponentInterfaceConnection connection : getConnections(null, false)) {
            if (connection.toString().equals(slaveName)) {
                return connection;
            }
        }
        return null;
    }
}
