/*
 * Tooltip for a memory operand addressed as a register plus an offset. Each request reads the
 * register's current value, adds the offset, and reads memElemSize bytes at that address from the
 * debugger's memory. It returns the formatted address together with the value found there, or a
 * message when the address is misaligned or unreadable.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.misc.NumberFormat;

public class RegisterWithOffsetAsAddressHoverable extends Hoverable {
	
	public RegisterWithOffsetAsAddressHoverable(final int regId, final int offset, final int memElemSize) {
		this.regId = regId;
		// The offset is widened so it can be added to the BigInteger register value; a negative
		// offset subtracts, so a base of 0x1000 with an offset of -4 gives 0xFFC.
		this.offset = BigInteger.valueOf(offset);
		this.memElemSize = memElemSize;
	}
	
	@Override
	public String getToolTipText() {
		final Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		final BigInteger baseAddress = debugger.getRegisters().getValue(regId);
		final BigInteger addressWithOffset = baseAddress.add(offset);
		final String addressStr = Globals.gProject.getArch().convertMemoryAddressValueToString(addressWithOffset, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
        final BigInteger memValue;
        
        try {
        	memValue = debugger.getMemory().getValue(addressWithOffset, memElemSize);
        }
        catch (final MemoryAddressException e) {
        	// A MemoryAddressException is reported to the user as a misalignment for the element
        	// size.
        	return (addressStr + " not aligned on a " + memElemSize + "-byte boundary");
        }
        catch (final DebuggerException e) {
        	// Other debugger failures return null, so no tooltip is shown.
        	return null;
        }
        
        // A negative value from the memory read is treated as meaning the address could not be
        // read.
        if (memValue.signum() < 0) {
        	return addressStr + ": cannot read from memory address";
        }
        else {
        	return addressStr + ": " + Util.convertToString(memValue, memElemSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
        }
	}
	
	protected final int regId;
	protected final BigInteger offset;
	protected final int memElemSize;

}
