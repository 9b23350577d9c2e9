/*
 * Models a DWARF structure type parsed from objdump lines, and supplies StructureMemberType
 * members and its header tag to the shared struct/union base through the AddMember and StartString
 * overrides. Before a structure's fields are read, preReadFromMemory fills the memory reader's
 * cache with every word the structure spans, so that the member reads that follow can be served
 * from that cache.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;

public class StructureType extends StructUnionBaseType
{	
	public static final String START_TAG = "(DW_TAG_structure_type)";
			
	public StructureType(List<String> objdumpLines) 
	{
		super(objdumpLines);
	}
	
	@Override
	protected void AddMember(List<String> objdumpLines) {
		members.add(new StructureMemberType(objdumpLines));		
	}

	@Override
	protected String StartString() {		
		return START_TAG;
	}
	
	@Override
	public void preReadFromMemory(Debugger d, MemoryReader reader, BigInteger baseAddress, BigInteger offset, CompileUnit parentCU)
	{
		if (d == null || reader == null || baseAddress == null || offset == null)
			return;
		
		//need to know how many addresses to read: size / word size + 1
		
		BigInteger alignedAddr = reader.alignAddressToWord(baseAddress, offset);
		// lastAddr is one byte past the structure; aligning it gives the word holding the end. For
		// example, with 4-byte words, an aligned start of 0x1004 and an aligned end of 0x100C give
		// 8 / 4 = 2, plus 1, so three words are read.
		BigInteger lastAddr = baseAddress.add(offset).add(BigInteger.valueOf(byteSize));
		BigInteger alignedLastAddr = reader.alignAddressToWord(lastAddr, BigInteger.ZERO);
		
		int numAddressesToRead = (alignedLastAddr.subtract(alignedAddr).abs().divide(BigInteger.valueOf(reader.getWordSize()))).intValue() + 1;	//plus one for same address
		
		reader.populatePreReadCache(d, baseAddress, offset, numAddressesToRead);
	}
}
