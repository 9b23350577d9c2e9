package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Invalid instruction.
 */
public final class InvalidInstruction extends Instruction {

    /**
     * Creates an invalid instruction instance.
     * 
     * @param address  the address for this instruction
     */
    public InvalidInstruction(BigInteger address) {
        // The word is null, so getWord returns null for this instance.
        super(address, null);
    }

    /**
     * Creates an invalid instruction instance.
     * 
     * @param address  the address for this instruction
     * @param word     the word for this instruction in big-endian format
     */
    public InvalidInstruction(BigInteger address, BigInteger word) {
        super(address, word);
    }


    /**
     * Returns whether this instruction is of the given type.
     * @param type  the type
     * @return true if this instruction is of the given type
     */
    @Override
    public boolean isType(int type) {
        // This is false for every type, including TYPE_FLOW_CONTROL, so type-based checks never
        // match an invalid instruction.
        return false;
    }


    /**
     * Returns the op code for this instruction.
     * @return the op code for this instruction
     */
    @Override
    public int getOpCode() {
        // The value -1 stands in for an op code; no real decoding is done.
        return -1;
    }


    /**
     * Returns the op code for this instruction as a string.
     * @return the op code for this instruction as a string
     */
    @Override
    public String getOpCodeAsString() {
        // The "?" matches the single display field value.
        return "?";
    }


    /**
     * Returns the display info for this instruction.
     * @return the display info for this instruction
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        // Every instance passes the same two static arrays: one field, of type Integer.MIN_VALUE,
        // with value "?".
        return new DisplayInfo(FIELD_TYPES, FIELD_VALUES);
    }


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
    @Override
    public BigInteger getStackPushOffset() {
        // Null means unknown, which differs from 0 (not a stack push), so stack detection learns
        // nothing from this instruction.
        return null;
    }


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
    @Override
    public BigInteger getFrameSetOffset() {
        // Null means unknown or nonexistent, which differs from 0 (fp = sp).
        return null;
    }
    
    /** Field types for instruction. */
    public static final int[] FIELD_TYPES = { Integer.MIN_VALUE };
    
    /** Field values for instruction. */
    public static final String[] FIELD_VALUES = { "?" };
}
