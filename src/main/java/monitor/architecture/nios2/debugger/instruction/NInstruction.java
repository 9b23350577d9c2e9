package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Represents a Nios II instruction.
 */
public abstract class NInstruction extends Instruction {

    /**
     * Display layout shared by every instruction with the same op code. fieldTypes must match
     * fields index by index.
     */
    protected static class InternalDisplayInfo<F> {

        private final String opCodeString; // The instruction's operator code string representation
        private final F[] fields;
        /**
         * Not final because it may be set after construction. It stays null until then.
         */
        private int[] fieldTypes;

        /**
         * Constructs a display info object, given an operator code string and the fields.
         *
         * @param opCodeString a string that represents the instruction's operation.
         * @param fields the fields of the instruction.
         */
        InternalDisplayInfo(String opCodeString, F[] fields) {
            this.opCodeString = opCodeString;
            this.fields = fields;
        }

        /**
         * Constructs a display info object, given an operator code string and fields array types.
         *
         * @param opCodeString a string that represents the instruction's operation.
         * @param fields the fields of the instruction.
         * @param fieldTypes the types of the instruction's fields.
         */
        InternalDisplayInfo(String opCodeString, F[] fields, int[] fieldTypes) {
            this.opCodeString = opCodeString;
            this.fields = fields;
            this.fieldTypes = fieldTypes;
        }

        /**
         * Gets the operator code string of the instruction.
         *
         * @return the instruction's operator code string.
         */
        String getOpCodeString() {
            return opCodeString;
        }

        F[] getFields() {
            return this.fields;
        }

        /**
         * Gets the instruction's fields types array.
         *
         * @return the fields types array.
         */
        int[] getFieldTypes() {
            return this.fieldTypes;
        }

        /**
         * Sets the instruction's fields types array.
         *
         * @param types the fields types array.
         */
        void setFieldTypes(int[] types) {
            this.fieldTypes = types;
        }
    }

    // OP code mask of the beginning 6 bits of the instruction
    public static final int OP_CODE_MASK = 0x003f;

    /**
     * Constructs a Nios II instruction, given the instruction's address and word.
     *
     * @param address the instruction's address.
     * @param word the instruction's word.
     */
    public NInstruction(BigInteger address, BigInteger word) {
        super(address, word);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCode()
     */
    @Override
    public int getOpCode() {
        // 6 lower bits of the word provide the operation code
        return this.word.intValue() & OP_CODE_MASK;
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getStackPushOffset()
     */
    @Override
    public BigInteger getStackPushOffset() {
        // null means the instruction does not match the pattern.
        BigInteger pushOffset = null;
        // Checks that the instruction matches the addi sp, sp, -N pattern
        Object[] instructionList = this.getDisplayInfo().getFieldValues();
        // Only four-value layouts are examined, so three-value J-type instructions always give
        // null.
        if (instructionList.length == 4) {
            // By REGISTER_NAME, index 27 is "sp" and 28 is "fp". The op code test is a substring
            // match on "addi".
            if ((instructionList[0] instanceof String) && (((String)instructionList[0])
                    .contains("addi")) && (instructionList[1] instanceof Integer)
                    && (instructionList[2] instanceof Integer)
                    && ((Integer)instructionList[1]).equals(27)
                    && ((Integer)instructionList[2]).equals(27)
                    && (instructionList[3] instanceof BigInteger)) {
                // The magnitude is returned whatever the sign, so -16 and 16 both give 16.
                pushOffset = ((BigInteger)instructionList[3]).abs();
            }
        }
        return pushOffset;
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getFrameSetOffset()
     */
    @Override
    public BigInteger getFrameSetOffset() {
        BigInteger frameOffset = null;
        // Checks that the instruction matches the addi fp, sp, N or add fp ,sp, r0 pattern
        Object[] instructionList = this.getDisplayInfo().getFieldValues();
        if (instructionList.length == 4) {
            // "addi" is tested first because "add" is a substring of it. An addi with other
            // registers stays in this branch and returns null instead of reaching the add test.
            if ((instructionList[0] instanceof String) && (((String)instructionList[0])
                    .contains("addi"))) {
                if ((instructionList[1] instanceof Integer) && (instructionList[2]
                        instanceof Integer) && ((Integer)instructionList[1]).equals(28)
                        && ((Integer)instructionList[2]).equals(27)
                        && (instructionList[3] instanceof BigInteger)) {
                    frameOffset = ((BigInteger)instructionList[3]).abs();
                }
            }
            else if ((instructionList[0] instanceof String) && (((String)instructionList[0])
                    .contains("add")) && (instructionList[1] instanceof Integer)
                    && (instructionList[2] instanceof Integer) && (instructionList[3]
                    instanceof Integer) && ((Integer)instructionList[1]).equals(28)
                    && ((Integer)instructionList[2]).equals(27)
                    && ((Integer)instructionList[3]).equals(0)) {
                // Register 0 is "zero", so fp = sp and the offset is zero.
                frameOffset = BigInteger.ZERO;
            }
        }
        return frameOffset;
    }

    /**
     * The index is the register number, 0 to 31.
     */
    private static final String[] REGISTER_NAME = {
        "zero",
        "r1",
        "r2",
        "r3",
        "r4",
        "r5",
        "r6",
        "r7",
        "r8",
        "r9",
        "r10",
        "r11",
        "r12",
        "r13",
        "r14",
        "r15",
        "r16",
        "r17",
        "r18",
        "r19",
        "r20",
        "r21",
        "r22",
        "r23",
        "et",
        "bt",
        "gp",
        "sp",
        "fp",
        "ea",
        "ba",
        "ra"
    };

    /**
     * Identity table: REGISTER_ID[i] equals i.
     */
    private static final int[] REGISTER_ID = {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        20,
        21,
        22,
        23,
        24,
        25,
        26,
        27,
        28,
        29,
        30,
        31
    };

    /**
     * Gets the textual name of the register at the specified index.
     *
     * @param regId the register index.
     *
     * @return the register name.
     */
    public static String getRegisterName(int regId) {
        // Any regId outside 0..31 throws ArrayIndexOutOfBoundsException.
        return REGISTER_NAME[regId];
    }

    /**
     * Gets the ID of the Nios 2 register at the specified index.
     *
     * @param registerId the register index.
     *
     * @return the ID of the register.
     */
    public static int getRegisterId(int registerId) {
        return REGISTER_ID[registerId];
    }

    /**
     * Parallel to CONTROL_REGISTER_ID. The name at index i goes with the ID at index i, e.g.
     * "status" at index 0 goes with 33.
     */
    private static final String[] CONTROL_REGISTER_NAME = {
        "status",
        "estatus",
        "bstatus",
        "ienable",
        "ipending",
        "cpuid"
    };
    /**
     * These IDs start at 33, so they sit after the 0..31 general register IDs.
     */
    private static final int[] CONTROL_REGISTER_ID = {
        33,
        34,
        35,
        36,
        37,
        38
    };

    /**
     * Gets the textual name of the control register at the specified index.
     *
     * @param regId the control register index.
     *
     * @return the register name.
     */
    public static String getControlRegisterName(int regId) {
        // Valid indexes are 0..5. Others throw ArrayIndexOutOfBoundsException.
        return CONTROL_REGISTER_NAME[regId];
    }

    /**
     * Gets the ID of the Nios 2 control register at the specified index.
     *
     * @param registerId the control register index.
     *
     * @return the ID of the control register.
     */
    public static int getControlRegisterId(int registerId) {
        // Valid indexes are 0..5. Others throw ArrayIndexOutOfBoundsException.
        return CONTROL_REGISTER_ID[registerId];
    }

}
