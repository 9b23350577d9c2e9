package monitor.architecture.nios2.debugger.instruction;

import java.util.HashMap;

/**
 * The op codes of one Nios II instruction format: for each, its display info (mnemonic and
 * displayed fields) and the instruction types (Instruction.TYPE_*) it fits.
 *
 * @param <F> the fields of the format
 */
class OpCodeTable<F extends OpCodeTable.Field> {

    /** A field of an instruction format, with its display type code. */
    interface Field {
        int getType();
    }

    private final HashMap<Integer, NInstruction.InternalDisplayInfo<F>> dispInfos =
            new HashMap<Integer, NInstruction.InternalDisplayInfo<F>>();
    private final HashMap<Integer, int[]> instrTypes = new HashMap<Integer, int[]>();

    /**
     * Registers an op code with its mnemonic, displayed fields and instruction types.
     */
    void put(int opCode, String name, F[] fields, int[] types) {
        int[] fieldTypes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldTypes[i] = fields[i].getType();
        }
        dispInfos.put(opCode, new NInstruction.InternalDisplayInfo<F>(name, fields, fieldTypes));
        instrTypes.put(opCode, types);
    }

    /**
     * Gets the display info of an op code, or null if the op code was not registered.
     */
    NInstruction.InternalDisplayInfo<F> get(int opCode) {
        return dispInfos.get(opCode);
    }

    /**
     * Tells whether an op code fits the instruction type; an unregistered op code fits none.
     */
    boolean isType(int opCode, int type) {
        int[] types = instrTypes.get(opCode);
        if (types != null) {
            for (int instrType : types) {
                if (instrType == type) {
                    return true;
                }
            }
        }
        return false;
    }
}
