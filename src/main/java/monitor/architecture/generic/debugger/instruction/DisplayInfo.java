package monitor.architecture.generic.debugger.instruction;

/**
 * A disassembled instruction broken up by fields: entry i of the field types tells how the line
 * renderer shows entry i of the field values.
 */
public class DisplayInfo {

    /** The display type code of each field. */
    protected final int[] fieldTypes;

    /** The value of each field. */
    protected final Object[] fieldValues;

    /**
     * Creates the display info of an instruction.
     *
     * @param fieldTypes   the display type code of each field
     * @param fieldValues  the value of each field, in the same order as the types
     */
    public DisplayInfo(int[] fieldTypes, Object[] fieldValues) {
        this.fieldTypes = fieldTypes;
        this.fieldValues = fieldValues;
    }

    /**
     * Returns the display type code of each field.
     * @return the field types
     */
    public int[] getFieldTypes() {
        return fieldTypes;
    }

    /**
     * Returns the value of each field.
     * @return the field values
     */
    public Object[] getFieldValues() {
        return fieldValues;
    }
}
