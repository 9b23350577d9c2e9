package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;

/**
 * Collection of instructions.
 */
public class InstructionCollection {

    /** The debugger for this instruction collection. */
    protected final Debugger debugger;

    /** Instruction collection. */
    protected Map<BigInteger, Instruction[]> instrBlockMap;

    /** Queue for keeping track of LRU instruction blocks in instruction collection. */
    protected LinkedList<BigInteger> instrBlockQueue;
    
    /** Number of instructions per block. */
    protected final int instrsPerBlock;
    
    /** Size of instruction in bytes. */
    protected final int instrWordSize;
    
    /** Size of instruction in bytes (BigInteger) */
    protected final BigInteger instrWordSizeBI;
    
    /** Number of bytes per block (BigInteger). */
    protected final BigInteger bytesPerBlockBI;

    /** Maximum number of instruction blocks. */
    protected final int maxBlocks;
    
    /** Base address mask. */
    protected final BigInteger baseAddressMask;
    
   
    /**
     * Creates an instruction collection for the given debugger.
     * 
     * @param debugger   the debugger for this disassembler
     * @param instrsPerBlock  number of instructions in each instruction block
     * @param maxBlocks       maximum number of instruction blocks
     * 
     */
    public InstructionCollection(Debugger debugger, int instrsPerBlock, int maxBlocks) {

        // The base-address mask only yields block starts when the block's byte size is a power of
        // two.
        if (!Util.isPowerOf2(instrsPerBlock)) {
            throw new IllegalArgumentException("Number of instructions per block is not a power of two.");
        }
        
        // The map and the queue hold the same base addresses. The queue is ordered from least to
        // most recently used, and the two must be changed together.
        instrBlockMap = new HashMap<BigInteger,Instruction[]>();
        instrBlockQueue = new LinkedList<BigInteger>();

        this.debugger = debugger;

        this.instrsPerBlock = instrsPerBlock;
        this.maxBlocks = maxBlocks;

        // The word size is read once from the project architecture. The alignment check and the
        // offset math assume it is a power of two.
        this.instrWordSize = Globals.gProject.getArch().getInstructionSize();
        this.instrWordSizeBI = BigInteger.valueOf(instrWordSize);
        // For example, 16 instructions of 4 bytes give 64 bytes per block. The product is computed
        // in int arithmetic.
        this.bytesPerBlockBI = BigInteger.valueOf(instrsPerBlock * instrWordSize);
        // For 64-byte blocks the mask is ~0x3F. valueOf of a negative int gives a sign-extended
        // BigInteger, so and() clears only the low 6 bits of an address of any width: 0x1234
        // becomes 0x1200.
        this.baseAddressMask = BigInteger.valueOf(~((instrsPerBlock * instrWordSize) - 1));
    }

    
    /**
     * Returns the debugger.
     * @return  the debugger
     */
    public Debugger getDebugger() {
        return debugger;
    }


    /**
     * Clears the instruction collection.
     */
    public void clear() {
        // Both are cleared together so the map and the queue stay in step.
        instrBlockMap.clear();
        instrBlockQueue.clear();
    }

    
    /**
     * Checks if the given address aligns to the instruction word size.
     * 
     * @param address         the address to check
     * @throws InstructionAddressException  if the given address not instruction-aligned
     */
    public void checkAlignment(BigInteger address) throws InstructionAddressException {
        // Only the low 32 bits are tested, which is enough for a small power-of-two word size.
        // With 4-byte words, 0x1002 & 3 = 2, so it throws.
        if ((address.intValue() & (instrWordSize - 1)) != 0) {
            throw new InstructionAddressException("Address value " + 
                                                  Globals.gProject.getArch().convertMemoryAddressValueToString(
                                                      address, 
                                                      NumberFormat.UNSIGNED_HEXADECIMAL, 
                                                      true, 
                                                      true) +
                                                  " is not aligned to " + 
                                                  instrWordSize +
                                                  "-byte boundary.");
        }
    }

    
    /**
     * Checks if the given addresses start and end aligns to the instruction word size.
     * It also checks to see if the end address occurs before the start address. 
     * 
     * @param startAddress  the start address 
     * @param endAddress    the end address
     * 
     * @throws InstructionAddressException  if the given address not instruction-aligned
     */
    public void checkSpan(BigInteger startAddress, BigInteger endAddress)
            throws InstructionAddressException {
        checkAlignment(startAddress);
        checkAlignment(endAddress);
        // Equal start and end addresses are accepted and denote an empty range.
        if (endAddress.compareTo(startAddress) < 0) {
            throw new InstructionAddressException("End address " +
                    Globals.gProject.getArch().convertMemoryAddressValueToString(
                            endAddress, 
                            NumberFormat.UNSIGNED_HEXADECIMAL, 
                            true,
                            true) +
                            " occurs before the start address " +
                            Globals.gProject.getArch().convertMemoryAddressValueToString(
                                    startAddress, 
                                    NumberFormat.UNSIGNED_HEXADECIMAL, 
                                    true,
                                    true) +
                            ".");
        }
    }


    /**
     * Adds the given instruction into the instruction collection.
     * 
     * @param address  the address corresponding to the given instruction
     * @param instr    the instruction to add
     * 
     * @throws InstructionAddressException  if the given address is not instruction-aligned
     */
    public void addInstruction(BigInteger address, Instruction instr) 
    throws InstructionAddressException {
        checkAlignment(address);
        
        // For example, with 64-byte blocks and 4-byte words, 0x1234 has base 0x1200 and offset
        // 0x34 / 4 = 13.
        BigInteger baseAddress = address.and(baseAddressMask);
        // This creates the block if it is absent and marks it most recently used, which may evict
        // the oldest block.
        Instruction[] instrs = getInstructionBlockFromBaseAddress(baseAddress);
        int offset = address.subtract(baseAddress).intValue() / instrWordSize;
        // Any instruction already in this slot is replaced.
        instrs[offset] = instr;
    }

    
    /**
     * Adds the given instructions into the instruction collection.
     * 
     * @param startAddress  the start address (inclusive)
     * @param endAddress    the end address (non-inclusive)
     * @param instrs        instructions
     * 
     * @throws InstructionAddressException  if the given address is not instruction-aligned
     */
    public void addInstructions(BigInteger startAddress, 
                                BigInteger endAddress, 
                                Instruction[] instrs)
    throws InstructionAddressException {
        addInstructions(startAddress, endAddress, Arrays.asList(instrs));
    }


    /**
     * Adds the given instructions into the instruction collection.
     * 
     * @param startAddress  the start address (inclusive)
     * @param endAddress    the end address (non-inclusive)
     * @param instrs        instructions
     * 
     * @throws InstructionAddressException  if the given address is not instruction-aligned
     */
    public void addInstructions(BigInteger startAddress, 
                                BigInteger endAddress,
                                List<Instruction> instrs)
    throws InstructionAddressException {
        checkSpan(startAddress, endAddress);
        // The expected count is (end - start) / word size. For example, 0x1000 to 0x1010 with
        // 4-byte words needs 4 instructions. The difference is taken through intValue.
        if (instrs.size() != (endAddress.subtract(startAddress).intValue() / instrWordSize)) {
            throw new IllegalArgumentException("Number of instructions provided does not match address region size.");
        }
        
        BigInteger curBaseAddress = null;
        BigInteger curAddress = startAddress;
        Instruction[] curInstrBlock = null;

        Iterator<Instruction> instrIter = instrs.iterator();
        while (instrIter.hasNext()) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);
            // The block is fetched only when the address crosses into a new block. Because
            // curBaseAddress starts as null, the first pass always fetches.
            if (!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                curInstrBlock = getInstructionBlockFromBaseAddress(curBaseAddress);
            }
            
            int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;
            // The list order must match ascending address order.
            curInstrBlock[offset] = instrIter.next();

            curAddress = curAddress.add(instrWordSizeBI);
        }
    }

    
    /**
     * Returns the instruction at the given address.
     * 
     * @param address   the address to disassemble
     * @return the instruction at the given address
     * 
     * @throws InstructionAddressException  if the given address is not instruction-aligned
     */
    public Instruction getInstruction(BigInteger address)
    throws InstructionAddressException {
        checkAlignment(address);
        
        BigInteger baseAddress = address.and(baseAddressMask);
        Instruction[] instrs = instrBlockMap.get(baseAddress);
        // A missing block gives null here, while getInstructions gives InvalidInstruction for the
        // same case.
        if (instrs == null) return null;

        int offset = address.subtract(baseAddress).intValue() / instrWordSize;
        // This is null when the slot in a held block was never filled.
        return instrs[offset];
    }


    /**
     * Returns instructions in the range of addresses [startAddress, endAddress).
     * 
     * @param startAddress  the start address (inclusive)
     * @param endAddress    the end address (non-inclusive)
     * @return array of instructions in the given address range
     *         
     * @throws InstructionAddressException  if given address is not instruction-aligned
     */
    public Instruction[] getInstructions(BigInteger startAddress, 
                                         BigInteger endAddress)
    throws InstructionAddressException {
        checkSpan(startAddress, endAddress);
        
        // An empty range yields a zero-length array.
        int instrCount = endAddress.subtract(startAddress).intValue() / instrWordSize;
        Instruction[] instrs = new Instruction[instrCount];
       
        BigInteger curAddress = startAddress;
        BigInteger curBaseAddress = null;
        Instruction[] curInstrBlock = null;

        for (int index = 0; index < instrCount; index++) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);
            if (!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                // A plain map get does not refresh the LRU order, so reading a block never
                // protects it from eviction.
                curInstrBlock = instrBlockMap.get(curBaseAddress);
            }

            if (curInstrBlock != null) {
                int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;
                instrs[index] = curInstrBlock[offset];
            }
            else {
                // A new InvalidInstruction is made for each address in a block that is not held;
                // it is not stored.
                instrs[index] = new InvalidInstruction(curAddress);
            }

            curAddress = curAddress.add(instrWordSizeBI);
        }
        
        return instrs;
    }


    /**
     * Returns true if the given address has been mapped to an instruction.
     * 
     * @param address  the address of the instruction to look at
     * @return true if the given address has been mapped to an instruction
     * 
     * @throws InstructionAddressException  if the given address not instruction-aligned
     */
    public boolean isAddressMapped(BigInteger address) 
    throws InstructionAddressException {
        checkAlignment(address);
        
        BigInteger baseAddress = address.and(baseAddressMask);
        // This lookup leaves the LRU order unchanged.
        Instruction[] instrBlock = instrBlockMap.get(baseAddress);
        if (instrBlock != null) {
            int offset = address.subtract(baseAddress).intValue() / instrWordSize;
            // A stored InvalidInstruction counts as mapped; only null slots are unmapped.
            return (instrBlock[offset] != null);
        }

        return false;
    }


    /**
     * Finds the virtual addresses (per-instruction block) that haven't been disassembled
     * through the given start address and end address.
     * 
     * @param startAddress   the start address (inclusive)
     * @param endAddress     the end address (non-inclusive)
     * @return  an array of addresses containing the starting address of each unmapped instruction block,
     *          or null if there are none
     * 
     * @throws InstructionAddressException  if given address is not instruction-aligned
     */
    public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger startAddress, 
                                                        BigInteger endAddress)
    throws InstructionAddressException {

        checkSpan(startAddress, endAddress);

        Vector<BigInteger> unmappedBlocks = new Vector<BigInteger>();

        BigInteger curBaseAddress = null;
        BigInteger curAddress = startAddress;
        Instruction[] curInstrBlock = null;
        
        // An empty range skips the loop and ends with a null result.
        while (curAddress.compareTo(endAddress) < 0) {
            BigInteger baseAddress = curAddress.and(baseAddressMask);
            if (!baseAddress.equals(curBaseAddress)) {
                curBaseAddress = baseAddress;
                curInstrBlock = instrBlockMap.get(baseAddress);
            }

            if (curInstrBlock == null) {
                unmappedBlocks.add(curBaseAddress);
                // The scan jumps to the next block start, so each block is listed at most once.
                // With 64-byte blocks, 0x1234 + 0x40 = 0x1274, which masks to 0x1240.
                curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
                continue;
            }
            
            int offset = curAddress.subtract(curBaseAddress).intValue() / instrWordSize;
            if (curInstrBlock[offset] == null) {
                // One null slot at or after curAddress marks the whole block, and the block's
                // remaining slots are not examined.
                unmappedBlocks.add(curBaseAddress);
                curAddress = curAddress.add(bytesPerBlockBI).and(baseAddressMask);
                continue;
            }

            // The slot is mapped, so the scan moves to the next word.
            curAddress = curAddress.add(instrWordSizeBI);
        }

        // if there were any unmapped blocks, copy values from vector into array
        if (unmappedBlocks.size() > 0) {
            BigInteger[] rv = new BigInteger[unmappedBlocks.size()];
            for (int i = 0; i < rv.length; i++) rv[i] = unmappedBlocks.elementAt(i);
            return rv;
        }

        // The result is null rather than an empty array, and callers test for null.
        return null;
    }


    /**
     * Returns the instruction block for the given base address, creating it if not found,
     * and marks it as most recently used.
     * 
     * @param baseAddress  retrieve an instruction block starting with the given base address
     * @return the instruction block using the given base address as the starting address
     *         of this instruction block.
     */
    protected Instruction[] getInstructionBlockFromBaseAddress(BigInteger baseAddress) {
        // This is the only method that reorders the LRU queue or adds blocks.
        Instruction[] instrs = instrBlockMap.get(baseAddress);
        
        if (instrs == null) {
            // first need to trim instruction blocks to make room for new one
            trimInstructionBlocks();
            
            // create a new instruction array and put into map
            instrs = new Instruction[instrsPerBlock];
            // Trimming happens before this put, so after insertion the map holds no more than
            // maxBlocks blocks.
            instrBlockMap.put(baseAddress, instrs);
        }
        else {
            // need to move to end of queue
            instrBlockQueue.remove(baseAddress);
        }
        
        // add base address to end of queue
        instrBlockQueue.addLast(baseAddress);
        
        return instrs;
    }

    
    /**
     * Trims instruction blocks to remove the least-recently accessed blocks.
     */
    protected void trimInstructionBlocks() {
        // The test uses >= to free one slot for the block about to be added. With maxBlocks 8 and
        // 8 held, the single oldest block is dropped.
        while (instrBlockQueue.size() >= maxBlocks) {
            instrBlockMap.remove(instrBlockQueue.removeFirst());
        }
    }
}
