package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;

/**
 * Represents the Nios II R type instructions (op code 0x3a): register A in bits 31..27, register B
 * in bits 26..22, register C in bits 21..17, the extended op code OPX in bits 16..11 and a 5-bit
 * immediate in bits 10..6.
 */
public class RType extends NInstruction {

    /**
     * The fields an extended op code displays, each with its display type code.
     */
    private static enum Fields implements OpCodeTable.Field {
        OP_CODE(0),
        REG_A(1),
        REG_B(1),
        REG_C(1),
        /* The 5-bit immediate: a shift amount, or the number of trap and break. */
        IMM5(7),
        /* The control register number of rdctl and wrctl, held in the immediate field. */
        CONTROL_REG(4);

        final int type;

        Fields(int type) {
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /* The mnemonic, displayed fields and instruction types of each extended op code. */
    private static final OpCodeTable<Fields> opCodes = new OpCodeTable<Fields>();

    static {
        Fields[] none = { Fields.OP_CODE };
        Fields[] regA = { Fields.OP_CODE, Fields.REG_A };
        Fields[] regs = { Fields.OP_CODE, Fields.REG_C, Fields.REG_A, Fields.REG_B };
        Fields[] shift = { Fields.OP_CODE, Fields.REG_C, Fields.REG_A, Fields.IMM5 };
        Fields[] imm = { Fields.OP_CODE, Fields.IMM5 };
        Fields[] rdctl = { Fields.OP_CODE, Fields.REG_C, Fields.CONTROL_REG };
        Fields[] wrctl = { Fields.OP_CODE, Fields.CONTROL_REG, Fields.REG_A };
        int[] other = {};
        // eret and ret return to an address held in a register, which the trace takes as an
        // unconditional jump.
        int[] ret = { TYPE_UNCONDITIONAL_BRANCH, TYPE_INDIRECT_BRANCH, TYPE_FLOW_CONTROL };
        int[] indirect = { TYPE_INDIRECT_BRANCH, TYPE_FLOW_CONTROL };

        opCodes.put(0x01, "eret", none, ret);
        opCodes.put(0x02, "roli", shift, other);
        opCodes.put(0x03, "rol", regs, other);
        opCodes.put(0x04, "flushp", none, other);
        opCodes.put(0x05, "ret", none, ret);
        opCodes.put(0x06, "nor", regs, other);
        opCodes.put(0x07, "mulxuu", regs, other);
        opCodes.put(0x08, "cmpge", regs, other);
        opCodes.put(0x09, "bret", none, indirect);
        opCodes.put(0x0b, "ror", regs, other);
        opCodes.put(0x0c, "flushi", regA, other);
        opCodes.put(0x0d, "jmp", regA, indirect);
        opCodes.put(0x0e, "and", regs, other);
        opCodes.put(0x10, "cmplt", regs, other);
        opCodes.put(0x12, "slli", shift, other);
        opCodes.put(0x13, "sll", regs, other);
        opCodes.put(0x14, "wrprs", new Fields[] { Fields.OP_CODE, Fields.REG_C, Fields.REG_A },
                other);
        opCodes.put(0x16, "or", regs, other);
        opCodes.put(0x17, "mulxsu", regs, other);
        opCodes.put(0x18, "cmpne", regs, other);
        opCodes.put(0x1a, "srli", shift, other);
        opCodes.put(0x1b, "srl", regs, other);
        opCodes.put(0x1c, "nextpc", new Fields[] { Fields.OP_CODE, Fields.REG_C }, other);
        opCodes.put(0x1d, "callr", regA, indirect);
        opCodes.put(0x1e, "xor", regs, other);
        opCodes.put(0x1f, "mulxss", regs, other);
        opCodes.put(0x20, "cmpeq", regs, other);
        opCodes.put(0x24, "divu", regs, other);
        opCodes.put(0x25, "div", regs, other);
        opCodes.put(0x26, "rdctl", rdctl, other);
        opCodes.put(0x27, "mul", regs, other);
        opCodes.put(0x28, "cmpgeu", regs, other);
        opCodes.put(0x29, "initi", regA, other);
        opCodes.put(0x2d, "trap", imm, other);
        opCodes.put(0x2e, "wrctl", wrctl, other);
        opCodes.put(0x30, "cmpltu", regs, other);
        opCodes.put(0x31, "add", regs, other);
        opCodes.put(0x34, "break", imm, other);
        opCodes.put(0x36, "sync", none, other);
        opCodes.put(0x39, "sub", regs, other);
        opCodes.put(0x3a, "srai", shift, other);
        opCodes.put(0x3b, "sra", regs, other);
    }

    /* The number of control registers that NInstruction names (status to cpuid). */
    private static final int NAMED_CONTROL_REGISTERS = 6;

    // Offsets and masks of the register, extended op code and immediate fields
    public static final int REG_A_OFFSET = 27;
    public static final int REG_B_OFFSET = 22;
    public static final int REG_C_OFFSET = 17;
    public static final int REG_MASK = 0x1f;
    public static final int OPX_OFFSET = 11;
    public static final int OPX_MASK = 0x3f;
    public static final int IMM5_OFFSET = 6;

    /**
     * Constructs an R-type instruction, given the instruction's address and word.
     *
     * @param address the instruction's address.
     * @param word the instruction's word.
     */
    public RType(BigInteger address, BigInteger word) {
        super(address, word);
    }

    /**
     * Gets the extended op code (OPX), which selects the R-type operation, e.g. 0x31 for add,
     * 0x05 for ret and 0x34 for break.
     *
     * @return the OPX field value.
     */
    public int getOpCodeExtId() {
        return (getWord().intValue() >> OPX_OFFSET) & OPX_MASK;
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCodeAsString()
     */
    @Override
    public String getOpCodeAsString() {
        InternalDisplayInfo<Fields> info = opCodes.get(getOpCodeExtId());
        // Unused extended op codes read as "?", like an invalid instruction.
        return (info != null) ? info.getOpCodeString() : "?";
    }

    /**
     * Tells whether this RType fits the specified type: ret, eret, bret, jmp and callr are
     * indirect branches (ret and eret also unconditional ones), and so flow control.
     *
     * @param type the type to be tested.
     *
     * @return true if this RType fits the specified type, otherwise false.
     */
    @Override
    public boolean isType(int type) {
        return opCodes.isType(getOpCodeExtId(), type);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getDisplayInfo()
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        InternalDisplayInfo<Fields> info = opCodes.get(getOpCodeExtId());
        if (info == null) {
            return new DisplayInfo(InvalidInstruction.FIELD_TYPES, InvalidInstruction.FIELD_VALUES);
        }
        Fields[] fields = info.getFields();
        int[] fieldTypes = info.getFieldTypes();
        Object[] fieldValues = new Object[fields.length];
        for (int i = 0; i < fieldValues.length; i++) {
            switch (fields[i]) {
                case OP_CODE:
                    fieldValues[i] = info.getOpCodeString();
                    break;
                case REG_A:
                    fieldValues[i] = getField(REG_A_OFFSET);
                    break;
                case REG_B:
                    fieldValues[i] = getField(REG_B_OFFSET);
                    break;
                case REG_C:
                    fieldValues[i] = getField(REG_C_OFFSET);
                    break;
                case IMM5:
                    fieldValues[i] = BigInteger.valueOf(getField(IMM5_OFFSET));
                    break;
                case CONTROL_REG:
                    int ctlReg = getField(IMM5_OFFSET);
                    if (ctlReg < NAMED_CONTROL_REGISTERS) {
                        fieldValues[i] = ctlReg;
                    }
                    else {
                        // A control register with no name here is shown as ctlN, in the colour
                        // of invalid text.
                        fieldTypes = fieldTypes.clone();
                        fieldTypes[i] = Integer.MIN_VALUE;
                        fieldValues[i] = "ctl" + ctlReg;
                    }
                    break;
            }
        }
        return new DisplayInfo(fieldTypes, fieldValues);
    }

    /**
     * Gets the 5-bit field at the given offset: a register index or the 5-bit immediate.
     */
    private int getField(int offset) {
        return (getWord().intValue() >> offset) & REG_MASK;
    }
}
