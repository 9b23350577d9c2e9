package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Base class for an instruction.
 */
public abstract class Instruction {

    /** The address for this instruction. */
    protected final BigInteger address;

    /** This instruction's word (big-endian format), or null if none. */
    protected final BigInteger word;

    /** Unconditional branch type. */
    public static final int TYPE_UNCONDITIONAL_BRANCH = 0;
    
    /** Conditional branch type. */
    public static final int TYPE_CONDITIONAL_BRANCH = 1;
    
    /** Indirect branch type. */
    public static final int TYPE_INDIRECT_BRANCH = 2;
    
    /** Control flow (i.e. Conditional branch or Unconditional branch or Indirect branch) type. */
    public static final int TYPE_FLOW_CONTROL = 3;
    
    /** Store instruction type. */
    public static final int TYPE_STORE = 4;
    
    /** Load instruction type. */
    public static final int TYPE_LOAD = 5;


    
    /**
     * Creates an instruction instance.
     * 
     * @param address  the address for this instruction
     */
    public Instruction(BigInteger address) {
        this.address = address;
        // With this constructor the word is always null.
        this.word = null;
    }
    
    /**
     * Creates an instruction instance.
     * 
     * @param address  the address for this instruction
     * @param word     the word for this instruction in big-endian format
     */
    public Instruction(BigInteger address, BigInteger word) {
        this.address = address;
        // The word may be null; InvalidInstruction(address) passes null here.
        this.word = word;
    }
    
    /**
     * Returns the address for this instruction.
     * @return the address for this instruction
     */
    public BigInteger getAddress() {
        // Disassembler creates instructions with the same instruction-aligned address that keys
        // them in InstructionCollection.
        return this.address;
    }
    
    /**
     * Returns the word for this instruction.
     * @return the word for this instruction
     */
    public BigInteger getWord() {
        // This can return null, for example for an InvalidInstruction built without a word.
        return this.word;
    }

    /**
     * Returns whether this instruction is of the given type.
     * @param type  the type
     * @return true if this instruction is of the given type
     */
    public abstract boolean isType(int type);
    
    /**
     * Returns the op code for this instruction.
     * @return the op code for this instruction
     */
    public abstract int getOpCode();
    
    /**
     * Returns the op code for this instruction as a string.
     * @return the op code for this instruction as a string
     */
    public abstract String getOpCodeAsString();

    /**
     * Returns the disassembled instruction broken up by fields.
     * @return the disassembled instruction broken up by fields
     */
    public abstract DisplayInfo getDisplayInfo();


    
    /**
     * If this is a stack-push instruction, returns the push offset.
     * 
     * This is used for autodetecting stack offsets and stack frame sizes.
     * Positive values imply push (e.g. +4 means that PC address is pushed onto
     * callstack).
     * 
     * @return push offset, or 0 if not a stack-push, or null if unknown
     *
     * @see #getFrameSetOffset()
     */
    public abstract BigInteger getStackPushOffset();

    /**
     * If this is a frame-set instruction, returns the frame set offset.
     * 
     * This is used for autodetecting stack offsets and stack frame sizes.
     * FrameSetOffset = 0 implies set fp = sp (e.g. for MIPS: "addu fp, sp, zero")
     * FrameSetOffset > 0 implies set fp = sp + offset (e.g. for SPARC: "sub fp, 4, sp")
     * FrameSetOffset < 0 implies set fp = sp - offset (e.g. for MIPS: "subi fp, sp, 40")
     * FrameSetOffset == null if unknown or nonexistent.
     * 
     * @return frame set frame set offset, or 0 if fp = sp, or null if unknown
     * 
     * @see #getStackPushOffset()
     */
    public abstract BigInteger getFrameSetOffset();

}
