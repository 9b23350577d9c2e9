package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;

/**
 * Base class for an instruction disassembler.
 */
public class Disassembler {

    /** The debugger for this disassembler. */
    protected final Debugger debugger;

    /** Instruction factory */
    protected final InstructionFactory instrFactory;

    /** Number of instructions per block. */
    protected final int instrsPerBlock;
    
    /** Maximum number of instruction blocks. */
    protected final int maxBlocks;
    
    /** Collection of instructions. */
    protected InstructionCollection instructions;
    
    /**
     * Creates an instruction disassembler for the given debugger.
     * 
     * @param debugger   the debugger for this disassembler
     * @param instrFactory   the instruction factory
     */
    public Disassembler(Debugger debugger, InstructionFactory instrFactory) {
        // Instructions per block is the memory block size divided by the instruction size. For
        // example, 64-byte memory blocks and 4-byte instructions give 16. InstructionCollection
        // rejects a result that is not a power of two. The block limit is taken unchanged from the
        // memory.
        this(debugger, 
             instrFactory, 
             debugger.getMemory().getBytesPerBlock() / Globals.gProject.getArch().getInstructionSize(),
             debugger.getMemory().getMaxMemoryBlocks());
    }


    /**
     * Creates an instruction disassembler for the given debugger.
     * 
     * @param debugger   the debugger for this disassembler
     * @param instrFactory   the instruction factory
     * @param instrsPerBlock  number of instructions in each instruction block
     * @param maxBlocks       maximum number of instruction blocks
     */
    public Disassembler(Debugger debugger, InstructionFactory instrFactory, int instrsPerBlock, int maxBlocks) {
        this.debugger = debugger;        
        this.instrFactory = instrFactory;
        this.instrsPerBlock = instrsPerBlock;
        this.maxBlocks = maxBlocks;
        
        // This throws IllegalArgumentException when instrsPerBlock is not a power of two, so a
        // disassembler is never left without a collection.
        instructions = new InstructionCollection(debugger, instrsPerBlock, maxBlocks);
    }
    
    
    
    /**
     * Returns the number of instructions disassembled per block.
     * 
     * @return the number of instructions disassembled per block
     */
    public int getInstructionsPerBlock() {
        return instrsPerBlock;
    }


    /**
     * Returns the maximum number of blocks used when disassembling.
     * 
     * @return the maximum number of blocks used when disassembling
     */
    public int getMaxInstructionBlocks() {
        return maxBlocks;
    }


    /**
     * Disassembles the given address.
     * 
     * @param address   the address to disassemble
     * @return the instruction at the given address
     * 
     * @throws InstructionAddressException  if the given address not instruction-aligned
     * @throws MemoryAddressException  if the given address is out of range
     * @throws DebuggerException  if there is an error reading the debugger's memory
     */
    public Instruction disassemble(BigInteger address)
    throws InstructionAddressException, MemoryAddressException, DebuggerException {
        try {
            // The range [address, address + word size) covers exactly one instruction. A
            // DebuggerException with no cause is swallowed, so the lookup below still runs.
            mapAddressRange(address, address.add(instructions.instrWordSizeBI), false);
        }
        catch (DebuggerException e) {
            // only exceptions wrapping an underlying cause are passed on
            if (e.getCause() != null) throw(e);
        }
        
        // This returns null when the address's block is not held, for example when mapping was
        // skipped because debug actions were in progress.
        return instructions.getInstruction(address);
    }

    /**
     * Disassembles the given address, even while debug actions are in progress.
     * 
     * @param address   the address to disassemble
     * @return the instruction at the given address
     * 
     * @throws InstructionAddressException  if the given address not instruction-aligned
     * @throws MemoryAddressException  if the given address is out of range
     * @throws DebuggerException  if there is an error reading the debugger's memory
     */
    public Instruction disassembleOnHalt(BigInteger address)
    throws InstructionAddressException, MemoryAddressException, DebuggerException {
        try {
            // Forced mapping reads memory even while debug actions are in progress. Errors are
            // handled the same way as in disassemble.
            mapAddressRange(address, address.add(instructions.instrWordSizeBI), true);
        }
        catch (DebuggerException e) {
            // only exceptions wrapping an underlying cause are passed on
            if (e.getCause() != null) throw(e);
        }
        
        return instructions.getInstruction(address);
    }


    /**
     * Disassembles starting from the given startAddress through the given endAddress
     * (non-inclusive).
     * 
     * @param startAddress   the address to start disassembling (inclusive)
     * @param endAddress     the address to stop disassembling (non-inclusive)
     * @return an array of instructions starting at the start address through
     *         the end address (non-inclusive)
     *         
     * @throws InstructionAddressException  if the given address not instruction-aligned
     * @throws MemoryAddressException  if the given address is out of range
     * @throws DebuggerException  if there is an error reading the debugger's memory
     */
    public Instruction[] disassemble(BigInteger startAddress, BigInteger endAddress)
    throws InstructionAddressException, MemoryAddressException, DebuggerException {
        try {
            mapAddressRange(startAddress, endAddress, false);
        }
        catch (DebuggerException e) {
            // only exceptions wrapping an underlying cause are passed on
            if (e.getCause() != null) throw(e);
        }
        
        // Slots in blocks that are not held come back as InvalidInstruction. Unmapped slots inside
        // a held block come back as null.
        return instructions.getInstructions(startAddress, endAddress);
    }

    
    /**
     * Creates instructions in the range [startAddress, endAddress).
     * 
     * @param startAddress  the start address
     * @param endAddress    the end address (non-inclusive)
     * @param forced     if true, will disassemble immediately, otherwise nothing is
     *                   mapped while debug actions are in progress
     *                   
     * @throws InstructionAddressException  if the given address not instruction-aligned
     * @throws MemoryAddressException  if the given address is out of range
     * @throws DebuggerException  if there is an error reading the debugger's memory
     */
    public void mapAddressRange(BigInteger startAddress, 
                                BigInteger endAddress,
                                boolean forced)
    throws InstructionAddressException, MemoryAddressException, DebuggerException {

        // no instruction mapping while debug actions are running, unless forced
        instructions.checkSpan(startAddress, endAddress);
        // The span is checked first, so a misaligned or reversed range throws even when mapping is
        // then skipped.
        if (!forced && debugger.areDebugActionsInProgress()) return;

        // The result is null when every address in the range is already mapped. Otherwise each
        // entry is a block start, so whole blocks are read, not just the requested range.
        BigInteger[] unmappedBlocks = instructions.findBlocksWithUnmappedAddresses(startAddress, endAddress);
        if (unmappedBlocks != null) {
            for (int block = 0; block < unmappedBlocks.length; block++) {
                // One value is read per instruction word across the full block [base, base + bytes
                // per block).
                Memory.ContentIterator valueIter = debugger.getMemory().getValues(unmappedBlocks[block], 
                                                                                unmappedBlocks[block].add(instructions.bytesPerBlockBI),
                                                                                instructions.instrWordSize);
                // The address moves one word per value, so the values must arrive in address order
                // with one per word.
                BigInteger instrAddress = unmappedBlocks[block];
                while (valueIter.hasNext()) {
                    BigInteger memValue = valueIter.nextValue();
                    // Negative values are sentinels. Only INVALID_VALUE stores an
                    // InvalidInstruction. Any other negative value leaves the slot null, so it
                    // stays unmapped and is read again on a later call.
                    if (memValue.signum() >= 0) {
                        // mem value represents a valid instruction
                        // add instruction from memory to collection
                        instructions.addInstruction(instrAddress, instrFactory.createInstruction(instrAddress, memValue));
                    }
                    else {
                        // mem value represents empty value
                        // mark instr as invalid
                        if (memValue.equals(Memory.INVALID_VALUE)) {
                            // add invalid instruction to collection
                            instructions.addInstruction(instrAddress, new InvalidInstruction(instrAddress));
                        }
                    }
                    
                    // The address advances even for skipped values, so later values land in their
                    // own slots.
                    instrAddress = instrAddress.add(instructions.instrWordSizeBI);
                }
            }
        }
    }
}
