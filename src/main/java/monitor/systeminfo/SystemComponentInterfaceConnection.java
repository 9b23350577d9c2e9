/*
 * Records one link from a master interface to a slave interface, with the base address and span at
 * which the slave appears. Only the constructor sets these fields.
 */
package monitor.systeminfo;

import monitor.Util;

public class SystemComponentInterfaceConnection {
    private SystemComponentSlaveInterface slaveInterface;
    private long baseAddress;
    private long addressSpan;
    
    public SystemComponentInterfaceConnection(SystemComponentSlaveInterface slaveInterface, long baseAddress, long addressSpan) {
        setSlaveInterface(slaveInterface);
        setBaseAddress(baseAddress);
        setAddressSpan(addressSpan);
    }
    
    SystemComponentInterfaceConnection(SystemComponentSlaveInterface slaveInterface, int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public final SystemComponentSlaveInterface getSlaveInterface() {
        return slaveInterface;
    }
    
    private final void setSlaveInterface(SystemComponentSlaveInterface slaveInterface) {
        this.slaveInterface = slaveInterface;
    }
    
    public final long getBaseAddress() {
        return baseAddress;
    }
    
    private final void setBaseAddress(long baseAddress) {
        // Negative inputs are stored as -1, which toString treats as unknown.
        this.baseAddress = -1L;
        if (baseAddress >= 0) {
            this.baseAddress = baseAddress;
        }
    }
    
    public final long getAddressSpan() {
        return addressSpan;
    }
    
    private final void setAddressSpan(long addressSpan) {
        this.addressSpan = -1L;
        if (addressSpan >= 0) {
            this.addressSpan = addressSpan;
        }
    }
    
    @Override
    public String toString() {
        // Only memory slaves with both values non-negative show a range, running from base to base
        // + span - 1. Base 4096 with span 256 ends at 4351, while a span of 0 ends one below the
        // base.
        if (slaveInterface.isMemory() && baseAddress >= 0 && addressSpan >= 0) {
            return slaveInterface.getComponent().getName() + " (0x" + Util.longToHex(baseAddress, 0) + " - 0x" + Util.longToHex(baseAddress + addressSpan - 1, 0) + ")";
        } else {
            return slaveInterface.getComponent().getName();
        }
    }
}
