package monitor.architecture;

import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.NiosII;
import monitor.misc.NumberFormat;
import monitor.project.program.ProgramType;

/**
 * A representation of a processor architecture and its organization.
 */
public abstract class Architecture {
	
	private BigInteger maxMemoryAddress;
	private BigInteger maxEndAddress;
		
	/**
	 * Returns null for any other name. Matching is exact and case-sensitive, and a null name
	 * throws.
	 */
	public static Architecture getArchitectureByName (String name) {
		if (name.equals("Nios II")) {
			return new NiosII();
		} else if (name.equals("ARM Cortex-A9")) {
			return new ArmA9();
		}
		
		return null;
	}
		
	// Abstract methods which must be implemented appropriately for subclasses:
	public abstract ArrayList<ProgramType> getProgramTypes ();
	public abstract ProgramType getNoProgramType ();
	
	// Class data information which must be implemented appropriately for subclasses:
	public abstract int getMemoryWordSize ();
	public abstract int getMemoryAddressSize ();
	/**
	 * Computed once on first call as one below the end address. For example, a 4-byte address size
	 * gives 2^32 - 1.
	 */
	public BigInteger getMaxMemoryAddress() {
		if (maxMemoryAddress == null) {
			maxMemoryAddress = getMaxEndAddress().subtract(BigInteger.ONE);			
		}
		return maxMemoryAddress;
	}
	/**
	 * The address size is in bytes, so it is shifted by 8 bits per byte. For example, 4 bytes
	 * gives 1 << 32 = 4294967296, one past the last address. The value is cached, so the address
	 * size must not change after the first call.
	 */
	public BigInteger getMaxEndAddress() {
		if (maxEndAddress == null) {
			maxEndAddress = BigInteger.ONE.shiftLeft(getMemoryAddressSize() * Byte.SIZE);
		}
		return maxEndAddress;		
	}
	
	// Class instruction information which must be implemented appropriately for subclasses:
	public int getInstructionSize() {
		// As a default the instruction size is equal to the memory word size:
		return getMemoryWordSize();
	}
	
	/**
	 * Subclasses override this when registers are wider or narrower than a memory word.
	 */
	public int getRegisterSize() {
		// As a default the register size is equal to the memory word size:
		return getMemoryWordSize();
	}
	
	// Class endianness which must be implemented appropriately for subclasses:
	public abstract Endianness getEndianness ();
	
	// Defines the element sizes used for loading a memory image into the target memory
	public abstract int[] getMemoryElementSizes();
	public abstract String getMemoryElementSizeName(int memoryElementSize);
	
	// Create classes derived from the base classes which must implemented appropriately for subclasses:
	public abstract InstructionDisplayManager createInstructionDisplayManager(); 	
	public abstract boolean loadProgram(boolean run);
	public abstract Debugger createDebugger();

	// Utility Functions to shorten the syntax and make it more uniform with the appropriate data size for each task:
	public BigInteger flipMemoryWordBytes(BigInteger value) {
		return Util.flipBytes(value, getMemoryWordSize());
	}
	
	public String convertMemoryWordValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, getMemoryWordSize(), numberFormat, pad, prefix);
	}
	
	public BigInteger convertStringToMemoryWordValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, getMemoryWordSize(), numberFormat);
	}
	
	public String convertMemoryAddressValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, getMemoryAddressSize(), numberFormat, pad, prefix);
	}
	
	public BigInteger convertStringToMemoryAddressValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, getMemoryAddressSize(), numberFormat);
	}
	
	/**
	 * Each helper passes the byte width of its kind of value. Overriding getInstructionSize or
	 * getRegisterSize changes the width these helpers use.
	 */
	public BigInteger flipInstructionValueBytes(BigInteger value) {
		return Util.flipBytes(value, getInstructionSize());
	}
	
	public String convertInstructionValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, getInstructionSize(), numberFormat, pad, prefix);
	}
	
	public BigInteger convertStringToInstructionValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, getInstructionSize(), numberFormat);	
	}
	
	public BigInteger flipRegisterValueBytes(BigInteger value) {
		return Util.flipBytes(value, getRegisterSize());
	}
	
	public String convertRegisterValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, getRegisterSize(), numberFormat, pad, prefix);
	}
	
	public BigInteger convertStringToRegisterValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, getRegisterSize(), numberFormat);	
	}
}
