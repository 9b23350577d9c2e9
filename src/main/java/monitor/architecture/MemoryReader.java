package monitor.architecture;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumMap;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;

/**
 * A class responsible for reading values from an architecture's memory.
 * 
 * Each architecture has different memory characteristics and conventions, particularly for things
 * like byte sizes and endianness. Because of this, careful knowledge of MemoryReader conventions
 * for each supported Architecture must be considered.
 *
 */
public abstract class MemoryReader {
	
	/**
	 * Static, so one map is shared by every MemoryReader instance and subclass.
	 */
	protected final static EnumMap<CBaseType, Integer> baseTypeSizeMap = new EnumMap<CBaseType, Integer>(CBaseType.class);
	/**
	 * Static and shared by all readers. A zero value makes the division in the cache lookup and
	 * the mod in alignAddressToWord throw.
	 */
	protected static int wordSize;
	protected static int BITS_PER_BYTE = 8;
	
	protected BigInteger[] preReadCache = null; // Cache of the memory values we just pre-read, if any
	protected BigInteger preReadCacheBaseAddress = null; // Address from which the cache was read
	
	/**
	 * Possibly reads from memory, depending on the CBaseType, and returns a Object
	 * containing an object of a Java primitive type.
	 * 
	 * @param d the Debugger from which to read
	 * @param type the CBaseType we want to read
	 * @param baseAddress the memory address to read from
	 * @param offset the offset to read
	 * @return an Object containing the value read, a (boxed) primitive
	 */
	public Object read(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		// A null debugger or an unlisted type yields null rather than an exception.
		if (d != null) {
			switch (type) {
				case CHAR:
					return readChar(d, type, baseAddress, offset);
				case INT:
					return readInt(d, type, baseAddress, offset);
				case SHORT:
					return readShort(d, type, baseAddress, offset);
				case LONG:
					return readLong(d, type, baseAddress, offset);
				case LONG_LONG:
					return readLongLong(d, type, baseAddress, offset);
				case FLOAT:
					return readFloat(d, type, baseAddress, offset);
				case DOUBLE:
					return readDouble(d, type, baseAddress, offset);
				case LONG_DOUBLE:
					return readLongDouble(d, type, baseAddress, offset);
				default:
					// unknown type
			}
		}
		return null;
	}
	
	/**
	 * Returns numValues words of wordSize bytes starting at baseAddress. The cache is used only if
	 * it covers the whole range; otherwise the debugger is read. Returns null if that read fails.
	 */
	protected BigInteger[] readFromMemory(Debugger d, BigInteger baseAddress, int numValues) {
		// If we have a preReadCache, we may be able to use it
		if (preReadCache != null && preReadCacheBaseAddress != null) {
			// Find the end of the range we want in address-space to see if we can satisfy it
			// out of the preReadCache
			BigInteger endAddress = baseAddress.add(BigInteger.valueOf(numValues*wordSize));
			// The end is exclusive. For example, base 0x1000 with 4 words of 4 bytes ends at
			// 0x1010.
			BigInteger cacheEnd = preReadCacheBaseAddress.add(BigInteger.valueOf(preReadCache.length*wordSize));
			
			// If both the start and end addresses are within the cache, we can satisfy this from it
			if (baseAddress.compareTo(preReadCacheBaseAddress) >= 0 && endAddress.compareTo(cacheEnd) <= 0) {
				BigInteger bigWordSize = BigInteger.valueOf(wordSize);
				// Find the indices into the cache for the range we want to read
				int startIndex = baseAddress.subtract(preReadCacheBaseAddress).divide(bigWordSize).intValue();
				int endIndex = endAddress.subtract(preReadCacheBaseAddress).divide(bigWordSize).intValue();
				
				// If the range makes sense, return it copied out of the pre-read cache.
				// Otherwise, fall through and read the data from the debugger
				if (startIndex >= 0 && startIndex < endIndex && startIndex < preReadCache.length && endIndex <= preReadCache.length) {
					// A copy, so callers cannot alter the cached words.
					return Arrays.copyOfRange(preReadCache, startIndex, endIndex);
				}
			}
		}
		
		// Didn't work out of the pre-read cache. Read the values from the debugger:
		BigInteger[] retVals = null;
		
		try {
			retVals = d.readMemoryValues(baseAddress, numValues, wordSize);
		} catch (DebuggerException ex) {
			// The failure is only printed, and the caller receives null.
			ex.printStackTrace();
		}
		
		return retVals;
	}
	
	/**
	 * Empty the pre-read cache
	 */
	public void emptyPreReadCache() {
		// The base address is kept, but the lookup needs both fields non-null, so this disables
		// the cache.
		this.preReadCache = null;
	}
	
	/**
	 * Returns the size of a word in bytes
	 * 
	 * @return Size of a word in bytes
	 */
	public int getWordSize() {
		return wordSize;
	}
	
	/**
	 * Populate the pre-read cache with num values starting at baseAddress + offset
	 * 
	 * @param d the Debugger contact for the reads
	 * @param baseAddress the base address of the data to read
	 * @param offset the offset to add to the base address to get the address to read
	 * @param numValues the number of words to read
	 */
	public void populatePreReadCache(Debugger d, BigInteger baseAddress, BigInteger offset, int numValues) {
		try {
			// The cache holds numValues words from baseAddress + offset. A failed read is
			// printed and leaves the cache empty.
			this.preReadCache = null;
			this.preReadCacheBaseAddress = baseAddress.add(offset);
			preReadCache = d.readMemoryValues(preReadCacheBaseAddress, numValues, wordSize);
		} catch (DebuggerException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns a memory address (RAM byte address) that is aligned
	 * according to the size of a word in this architecture's memory.
	 * 
	 * @param baseAddress the BigInteger representing the memory address to align
	 * @param offset the amount (in bytes) added to the address before it is aligned
	 * @return a BigInteger representing the aligned memory address
	 */
	public BigInteger alignAddressToWord(BigInteger baseAddress, BigInteger offset) {
		// Add the offset to the baseAddress
		BigInteger realBase = baseAddress.add(offset);
		// For example, base 0x1003 plus offset 2 with a 4-byte word gives 0x1005 - 1 = 0x1004.
		// BigInteger.mod is never negative, so the result never exceeds the input.
		BigInteger wordSizeBig = BigInteger.valueOf(wordSize);
		
		// Aligned addresses are always multiples of the word size
		return realBase.subtract(realBase.mod(wordSizeBig));
	}
	
	// Define the primitive type read methods. Must be overridden by child classes.
	// That is, a given architecture implementing this will need to set up this methodology
	protected abstract Character readChar(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	/**
	 * Each architecture supplies the reads, deciding type sizes and byte order.
	 */
	protected abstract Integer readInt(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract Short readShort(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract Long readLong(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract Long readLongLong(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract Float readFloat(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract Double readDouble(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
	protected abstract BigDecimal readLongDouble(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset);
}
