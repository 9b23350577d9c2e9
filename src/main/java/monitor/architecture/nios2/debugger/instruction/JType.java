package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

/**
 * Represents the Nios II J type instructions.
 */
public class JType extends NInstruction {

    /**
     * The order in which these fields are listed for an op code is the order of the displayed
     * values and of their type codes.
     */
    private static enum Fields {
        /* The instruction's op code. */
        OP_CODE,
        /* The unsigned immediate value imm26,
         * which is provided by the instruction's 26 high-order bits. */
        UNSIGNED_IMM,
        /* The unsigned immediate value imm26 multiplied by 4, for instruction addresses. */
        ADDRESS_LINK_X4;
    }

    /* Fields type mapping - maps the Fields objects to their display type codes. */
    private static final HashMap<Fields, Integer> fieldTypesMap = new HashMap<Fields, Integer>();

    static {
        // Every field listed for an op code needs an entry here. A missing one yields null, and
        // the unboxing below fails with a NullPointerException during class initialization.
        fieldTypesMap.put(Fields.OP_CODE, 0);
        fieldTypesMap.put(Fields.UNSIGNED_IMM, 8);
        fieldTypesMap.put(Fields.ADDRESS_LINK_X4, 9);
    }

    /* The op code values of the J-type instructions. */
    public static final int OP_CALL = 0;
    public static final int OP_JMPI = 1;

    /**
     * Keys are the J-type op codes. Lookups for any other op code return null, so the getters
     * below throw on them.
     */
    private static final HashMap<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap;

    static {
        opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
        UniqueArrayCollection<Fields> fieldsArrayCollection = new UniqueArrayCollection<Fields>();

        opCodeDispInfoMap.put(OP_CALL, new InternalDisplayInfo<Fields>("call",
                fieldsArrayCollection.getArray(new Fields[] {
                        Fields.OP_CODE,
                        Fields.UNSIGNED_IMM,
                        Fields.ADDRESS_LINK_X4})));
        opCodeDispInfoMap.put(OP_JMPI, new InternalDisplayInfo<Fields>("jmpi",
                fieldsArrayCollection.getArray(new Fields[] {
                        Fields.OP_CODE,
                        Fields.UNSIGNED_IMM,
                        Fields.ADDRESS_LINK_X4})));

        // Static blocks run in textual order, so this pass sees fieldTypesMap already filled and
        // both op codes already registered.
        UniqueArrayCollection<Integer> fieldTypesArrayCollection = new UniqueArrayCollection<Integer>();
        Collection<InternalDisplayInfo<Fields>> dispInfos = opCodeDispInfoMap.values();
        Iterator<InternalDisplayInfo<Fields>> iterator = dispInfos.iterator();
        while (iterator.hasNext()) {
            InternalDisplayInfo<Fields> dispInfo = iterator.next();
            Fields[] fields = dispInfo.getFields();
            Integer[] fieldTypes = new Integer[fields.length];
            for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
                // The type codes keep the same index order as the fields, so entry i of
                // getFieldTypes() describes entry i of the display values.
                fieldTypes[fieldIndex] = fieldTypesMap.get(fields[fieldIndex]);
            }
            fieldTypes = fieldTypesArrayCollection.getArray(fieldTypes);
            int[] fieldTypesArray = new int[fieldTypes.length];
            for (int i = 0; i < fieldTypesArray.length; i++) {
                fieldTypesArray[i] = fieldTypes[i].intValue();
            }
            // Entries built with the two-argument constructor have null field types until this
            // line sets them, and getDisplayInfo depends on that.
            dispInfo.setFieldTypes(fieldTypesArray);
        }
    }



    // Offset and mask of the 26-bit immediate field above the op code
    public static final int IMM_OFFSET = 6;
    /**
     * Java's >> copies the sign bit, so the mask also drops the sign-filled top bits. For example,
     * word 0xFFFFFFC0 gives -64 >> 6 = -1, and -1 & 0x03ffffff = 0x03ffffff.
     */
    public static final int IMM_MASK = 0x03ffffff;

    /**
     * Constructs a J-type instruction, given the instruction's address and word.
     *
     * @param address the instruction's address.
     * @param word the instruction's word.
     */
    public JType(BigInteger address, BigInteger word) {
        super(address, word);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCodeAsString()
     */
    @Override
    public String getOpCodeAsString() {
        // An op code without an entry gives a NullPointerException here.
        return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
    }

    /**
     * Tells whether this JType fits the specified type.
     *
     * @param type the type to be tested.
     *
     * @return true if this JType fits the specified type, otherwise false.
     */
    @Override
    public boolean isType(int type) {

        // Both J-type op codes accept exactly the type codes 3 and 0. Every other op code answers
        // false.
        boolean ret = false;

        switch(getOpCode()) {
            case OP_CALL:
                ret = (type == 3
                        || type == 0);
                break;
            case OP_JMPI:
                ret = (type == 3
                        || type == 0);
                break;
            default:
                // Nothing to do here - ret is already false.
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.Instruction#getDisplayInfo()
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCode());
        Fields[] fields = info.getFields();
        Object[] fieldValues = new Object[fields.length];
        for (int i = 0; i < fieldValues.length; i++) {
            switch (fields[i]) {
                case OP_CODE:
                    fieldValues[i] = info.getOpCodeString();
                    break;
                case UNSIGNED_IMM:
                    // Always in 0..0x03ffffff because of the mask.
                    fieldValues[i] = BigInteger.valueOf(getImmValue());
                    break;
                case ADDRESS_LINK_X4:
                    // The int product cannot overflow: at most 0x03ffffff * 4 = 0x0ffffffc. For
                    // example, imm 0x100 gives 0x400.
                    fieldValues[i] = BigInteger.valueOf(getImmValue() * 4);
                    break;
                default:
                    // Reached only if a field is added to an op code's list without a case here.
                    throw new RuntimeException("Invalid J-type field.");
            }
        }
        return new DisplayInfo(info.getFieldTypes(), fieldValues);
    }

    /**
     * Gets the immediate value provided by the imm26 field.
     *
     * @return the imm26 field value.
     */
    public int getImmValue() {
        // Word fits in an int because an instruction word is 32 bits
        return (getWord().intValue() >> IMM_OFFSET) & IMM_MASK;
    }
}
