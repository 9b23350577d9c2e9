package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

/**
 * Represents the Nios II custom instructions (op code 0x32): A in bits 31..27, B in bits 26..22,
 * C in bits 21..17, the readra, readrb and writerc flags in bits 16, 15 and 14, and the custom
 * instruction number N in bits 13..6. Each of A, B and C names a processor register when its flag
 * is set, otherwise a custom register. Displayed as "custom N, C, A, B".
 */
public class CustomInstruction extends NInstruction {

    public static final String OP_CODE_STRING = "custom";

    // Offsets and masks of the fields
    public static final int REG_A_OFFSET = 27;
    public static final int REG_B_OFFSET = 22;
    public static final int REG_C_OFFSET = 17;
    public static final int REG_MASK = 0x1f;
    public static final int READ_RA_BIT = 16;
    public static final int READ_RB_BIT = 15;
    public static final int WRITE_RC_BIT = 14;
    public static final int N_OFFSET = 6;
    public static final int N_MASK = 0xff;

    /**
     * Constructs a custom instruction, given the instruction's address and word.
     *
     * @param address the instruction's address.
     * @param word the instruction's word.
     */
    public CustomInstruction(BigInteger address, BigInteger word) {
        super(address, word);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCodeAsString()
     */
    @Override
    public String getOpCodeAsString() {
        return OP_CODE_STRING;
    }

    /**
     * A custom instruction fits none of the instruction types.
     *
     * @param type the type to be tested.
     *
     * @return false.
     */
    @Override
    public boolean isType(int type) {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getDisplayInfo()
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        int word = getWord().intValue();
        // Type 1 shows a processor register, type 5 a custom register.
        int[] fieldTypes = {
                0,
                6,
                ((word >> WRITE_RC_BIT) & 1) != 0 ? 1 : 5,
                ((word >> READ_RA_BIT) & 1) != 0 ? 1 : 5,
                ((word >> READ_RB_BIT) & 1) != 0 ? 1 : 5 };
        Object[] fieldValues = {
                OP_CODE_STRING,
                (word >> N_OFFSET) & N_MASK,
                (word >> REG_C_OFFSET) & REG_MASK,
                (word >> REG_A_OFFSET) & REG_MASK,
                (word >> REG_B_OFFSET) & REG_MASK };
        return new DisplayInfo(fieldTypes, fieldValues);
    }
}
