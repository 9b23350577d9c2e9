/*
 * Decodes C scalar values from target memory words fetched with the inherited readFromMemory,
 * using little-endian byte lanes. A byte or half-word is cut from the word that holds it by
 * shifting by its offset within that word. Multi-word values treat the first word as the low half.
 * The static block fills the inherited size table and word size when the class is initialised,
 * before any read method uses them.
 */
package monitor.architecture.nios2.debugger;

import java.math.BigDecimal;
import java.math.BigInteger;

import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;
import monitor.architecture.nios2.NiosII;

/**
 * Reads C scalars from Nios II memory. Sizes are in bytes: long is 32-bit, long long is 64-bit,
 * and long double uses the 8-byte double layout.
 */
public class NiosMemoryReader extends MemoryReader {
	
	static {
		baseTypeSizeMap.put(CBaseType.CHAR, 1);
		baseTypeSizeMap.put(CBaseType.INT, 4);
		baseTypeSizeMap.put(CBaseType.SHORT, 2);
		baseTypeSizeMap.put(CBaseType.LONG, 4);
		baseTypeSizeMap.put(CBaseType.LONG_LONG, 8);
		baseTypeSizeMap.put(CBaseType.FLOAT, 4);
		baseTypeSizeMap.put(CBaseType.DOUBLE, 8);
		baseTypeSizeMap.put(CBaseType.LONG_DOUBLE, 8);
	
		wordSize = NiosII.INSTANCE.getMemoryWordSize();
	}
	
	@Override
	protected Character readChar(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		BigInteger realAddr		    = baseAddress.add(offset);
		BigInteger alignedAddr		= alignAddressToWord(baseAddress, offset);
        
        BigInteger[] values = readFromMemory(d, alignedAddr, 1);
        // With one-byte chars, mod equals wordSize. For a 4-byte word and address 0x1006 the lane
        // is 2, giving shift 16 and mask 0xFF0000, so word 0x44434241 yields 0x43, 'C'.
        int mod = wordSize / baseTypeSizeMap.get(CBaseType.CHAR);
		int shiftBits = realAddr.mod(BigInteger.valueOf(mod)).intValue() * BITS_PER_BYTE;
		BigInteger mask = BigInteger.valueOf(255).shiftLeft(shiftBits);
		BigInteger maskedVal = values[0].and(mask).shiftRight(shiftBits);
				
		return new Character((char)maskedVal.intValue());
	}

	@Override
	protected Integer readInt(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		BigInteger realAddr		= baseAddress.add(offset);        
		// Reads the word at the unadjusted address and keeps its low 32 bits.
		BigInteger values[] 	= readFromMemory(d, realAddr, 1);
		
		return new Integer(values[0].intValue());
	}

	@Override
	protected Short readShort(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		BigInteger realAddr	  	  	= baseAddress.add(offset);        
		BigInteger alignedAddr		= alignAddressToWord(baseAddress, offset);
		
		BigInteger values[] = readFromMemory(d, alignedAddr, 1);
		// Example with a 4-byte word: address 0x1002 gives shift 16 and mask 0xFFFF0000, so the
		// upper half-word is returned.
		int shiftBits       = realAddr.mod(BigInteger.valueOf(wordSize)).intValue() * BITS_PER_BYTE;
		BigInteger mask     = BigInteger.valueOf(65535).shiftLeft(shiftBits);
		BigInteger maskedVal= values[0].and(mask).shiftRight(shiftBits);
		
		return new Short(maskedVal.shortValue());
	}

	@Override
	protected Long readLong(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {		
		Integer val = readInt(d, type, baseAddress, offset);
		return val != null ? new Long(val.longValue()) : null;
	}

	@Override
	protected Long readLongLong(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		BigInteger realAddr	  	= baseAddress.add(offset);
		
		BigInteger values[] = readFromMemory(d, realAddr, 2);
		// The second word is the high half: with a 4-byte word, words 0x00000001 then 0x00000002
		// give 0x0000000200000001.
		long	   tmp		= values[1].longValue();
		tmp					<<= wordSize * BITS_PER_BYTE;
		tmp 				|= values[0].longValue();
		
		return new Long(tmp);
	}

	@Override
	protected Float readFloat(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		BigInteger realAddr8_32	  	= baseAddress.add(offset);
		
		BigInteger[] values 		= readFromMemory(d, realAddr8_32, 1);
		int tmp					    = values[0].intValue();
		
		// The 32 bits are reinterpreted, not converted, e.g. 0x3F800000 gives 1.0f.
		return Float.intBitsToFloat(tmp);
	}

	@Override
	protected Double readDouble(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		// A double has the two-word layout of a long long; its 64 bits are reinterpreted.
		return Double.longBitsToDouble(readLongLong(d, type, baseAddress, offset));
	}
	
	@Override
	protected BigDecimal readLongDouble(Debugger d, CBaseType type, BigInteger baseAddress, BigInteger offset) {
		Double val = readDouble(d, type, baseAddress, offset);
		// BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes
		// exactly 0.1 rather than its full binary expansion.
		return val != null ? BigDecimal.valueOf(val.doubleValue()) : null;
	}
}
