package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

/**
 * Represents the Nios II I type instructions: register A in bits 31..27, register B in bits
 * 26..22, the 16-bit immediate in bits 21..6 and the op code in bits 5..0.
 */
public class IType extends NInstruction {

    /**
     * The fields an op code displays, each with its display type code and, for memory operands,
     * the accessed element size in bytes.
     */
    private static enum Fields implements OpCodeTable.Field {
        OP_CODE(0),
        REG_A(1),
        REG_B(1),
        /* The sign-extended immediate, e.g. of addi. */
        SIGNED_IMM(7),
        /* The zero-extended immediate, e.g. of andi. */
        UNSIGNED_IMM(7),
        /* The signed byte offset of a branch from the next instruction. */
        BRANCH_OFFSET(10),
        /* The branch target address. */
        ADDRESS_LINK(9),
        /* offset(rA) operands of loads and stores, and of the cache instructions. */
        BYTE_ADDRESS(3, 1),
        HALF_WORD_ADDRESS(3, 2),
        WORD_ADDRESS(3, 4),
        CACHE_ADDRESS(2, 0);

        final int type;
        final int memSize;

        Fields(int type) {
            this(type, 0);
        }

        Fields(int type, int memSize) {
            this.type = type;
            this.memSize = memSize;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /* The mnemonic, displayed fields and instruction types of each op code. */
    private static final OpCodeTable<Fields> opCodes = new OpCodeTable<Fields>();

    static {
        Fields[] signedArith = { Fields.OP_CODE, Fields.REG_B, Fields.REG_A, Fields.SIGNED_IMM };
        Fields[] unsignedArith = { Fields.OP_CODE, Fields.REG_B, Fields.REG_A,
                Fields.UNSIGNED_IMM };
        Fields[] byteAccess = { Fields.OP_CODE, Fields.REG_B, Fields.BYTE_ADDRESS };
        Fields[] halfWordAccess = { Fields.OP_CODE, Fields.REG_B, Fields.HALF_WORD_ADDRESS };
        Fields[] wordAccess = { Fields.OP_CODE, Fields.REG_B, Fields.WORD_ADDRESS };
        Fields[] cache = { Fields.OP_CODE, Fields.CACHE_ADDRESS };
        Fields[] condBranch = { Fields.OP_CODE, Fields.REG_A, Fields.REG_B, Fields.BRANCH_OFFSET,
                Fields.ADDRESS_LINK };
        int[] none = {};
        int[] load = { TYPE_LOAD };
        int[] store = { TYPE_STORE };
        int[] cond = { TYPE_CONDITIONAL_BRANCH, TYPE_FLOW_CONTROL };

        opCodes.put(0x03, "ldbu", byteAccess, load);
        opCodes.put(0x04, "addi", signedArith, none);
        opCodes.put(0x05, "stb", byteAccess, store);
        opCodes.put(0x06, "br",
                new Fields[] { Fields.OP_CODE, Fields.BRANCH_OFFSET, Fields.ADDRESS_LINK },
                new int[] { TYPE_UNCONDITIONAL_BRANCH, TYPE_FLOW_CONTROL });
        opCodes.put(0x07, "ldb", byteAccess, load);
        opCodes.put(0x08, "cmpgei", signedArith, none);
        opCodes.put(0x0b, "ldhu", halfWordAccess, load);
        opCodes.put(0x0c, "andi", unsignedArith, none);
        opCodes.put(0x0d, "sth", halfWordAccess, store);
        opCodes.put(0x0e, "bge", condBranch, cond);
        opCodes.put(0x0f, "ldh", halfWordAccess, load);
        opCodes.put(0x10, "cmplti", signedArith, none);
        opCodes.put(0x14, "ori", unsignedArith, none);
        opCodes.put(0x15, "stw", wordAccess, store);
        opCodes.put(0x16, "blt", condBranch, cond);
        opCodes.put(0x17, "ldw", wordAccess, load);
        opCodes.put(0x18, "cmpnei", signedArith, none);
        opCodes.put(0x1b, "flushda", cache, none);
        opCodes.put(0x1c, "xori", unsignedArith, none);
        opCodes.put(0x1e, "bne", condBranch, cond);
        opCodes.put(0x20, "cmpeqi", signedArith, none);
        opCodes.put(0x23, "ldbuio", byteAccess, load);
        opCodes.put(0x24, "muli", signedArith, none);
        opCodes.put(0x25, "stbio", byteAccess, store);
        opCodes.put(0x26, "beq", condBranch, cond);
        opCodes.put(0x27, "ldbio", byteAccess, load);
        opCodes.put(0x28, "cmpgeui", unsignedArith, none);
        opCodes.put(0x2b, "ldhuio", halfWordAccess, load);
        opCodes.put(0x2c, "andhi", unsignedArith, none);
        opCodes.put(0x2d, "sthio", halfWordAccess, store);
        opCodes.put(0x2e, "bgeu", condBranch, cond);
        opCodes.put(0x2f, "ldhio", halfWordAccess, load);
        opCodes.put(0x30, "cmpltui", unsignedArith, none);
        opCodes.put(0x33, "initd", cache, none);
        opCodes.put(0x34, "orhi", unsignedArith, none);
        opCodes.put(0x35, "stwio", wordAccess, store);
        opCodes.put(0x36, "bltu", condBranch, cond);
        opCodes.put(0x37, "ldwio", wordAccess, load);
        opCodes.put(0x3b, "flushd", cache, none);
        opCodes.put(0x3c, "xorhi", unsignedArith, none);
    }

    // Offsets and masks of the register and immediate fields
    public static final int REG_A_OFFSET = 27;
    public static final int REG_B_OFFSET = 22;
    public static final int REG_MASK = 0x1f;
    public static final int IMM_OFFSET = 6;
    public static final int IMM_MASK = 0xffff;

    /**
     * Constructs an I-type instruction, given the instruction's address and word.
     *
     * @param address the instruction's address.
     * @param word the instruction's word.
     */
    public IType(BigInteger address, BigInteger word) {
        super(address, word);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCodeAsString()
     */
    @Override
    public String getOpCodeAsString() {
        return opCodes.get(getOpCode()).getOpCodeString();
    }

    /**
     * Tells whether this IType fits the specified type: branches are flow control, br
     * unconditional and the others conditional; loads and stores are of their own types.
     *
     * @param type the type to be tested.
     *
     * @return true if this IType fits the specified type, otherwise false.
     */
    @Override
    public boolean isType(int type) {
        return opCodes.isType(getOpCode(), type);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getDisplayInfo()
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        InternalDisplayInfo<Fields> info = opCodes.get(getOpCode());
        Fields[] fields = info.getFields();
        Object[] fieldValues = new Object[fields.length];
        // The immediate as a signed 16-bit value, e.g. 0xfff0 gives -16.
        int signedImm = (short) getImmValue();
        for (int i = 0; i < fieldValues.length; i++) {
            switch (fields[i]) {
                case OP_CODE:
                    fieldValues[i] = info.getOpCodeString();
                    break;
                case REG_A:
                    fieldValues[i] = getRegA();
                    break;
                case REG_B:
                    fieldValues[i] = getRegB();
                    break;
                case SIGNED_IMM:
                    fieldValues[i] = BigInteger.valueOf(signedImm);
                    break;
                case UNSIGNED_IMM:
                    fieldValues[i] = BigInteger.valueOf(getImmValue());
                    break;
                case BRANCH_OFFSET:
                    fieldValues[i] = signedImm;
                    break;
                case ADDRESS_LINK:
                    // Branch offsets count from the instruction after the branch.
                    fieldValues[i] = getAddress().add(BigInteger.valueOf(4 + signedImm));
                    break;
                default:
                    // offset(rA): the offset in the upper half, the element size in the next
                    // byte and register A in the low byte, as the line renderer unpacks it.
                    fieldValues[i] = (getImmValue() << 16) | (fields[i].memSize << 8) | getRegA();
            }
        }
        return new DisplayInfo(info.getFieldTypes(), fieldValues);
    }

    /**
     * Gets the register A index.
     *
     * @return the rA field value.
     */
    public int getRegA() {
        return (getWord().intValue() >> REG_A_OFFSET) & REG_MASK;
    }

    /**
     * Gets the register B index.
     *
     * @return the rB field value.
     */
    public int getRegB() {
        return (getWord().intValue() >> REG_B_OFFSET) & REG_MASK;
    }

    /**
     * Gets the immediate value provided by the imm16 field, unsigned.
     *
     * @return the imm16 field value, 0 to 0xffff.
     */
    public int getImmValue() {
        return (getWord().intValue() >> IMM_OFFSET) & IMM_MASK;
    }
}
