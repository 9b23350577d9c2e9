package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.Memory;

/**
 * Told when memory values in an address range have changed.
 */
public interface MemoryListener
{
    public abstract void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress);

}
