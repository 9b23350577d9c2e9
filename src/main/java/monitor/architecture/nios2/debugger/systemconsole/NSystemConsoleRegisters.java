/*
 * Supplies the Nios II register layout to the generic Registers base: 39 registers, fixed IDs for
 * program counter, stack and frame pointer, and a row-to-ID map whose inverse is built once at
 * class load.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

public class NSystemConsoleRegisters extends Registers implements NRegisterIDConstants {
    private static final int[] REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];

    // Inverse of REGISTER_ID_MAP: maps each register ID to its row.
    static {
        // Each row's ID indexes the inverse array, so every ID in REGISTER_ID_MAP must lie below
        // its length; a repeated ID keeps the later row.
        for (int row = 0; row < REGISTER_INDEX_MAP.length; row++)
            REGISTER_INDEX_MAP[REGISTER_ID_MAP[row]] = row;
    }

    public NSystemConsoleRegisters(Debugger debugger) {
        super(debugger, 39);
    }

    public String getName(int regId) {
        return REGISTER_NAMES[regId];
    }

    public int getProgramCounter() {
        return 32;
    }

    public int getStackPointer() {
        return 27;
    }

    public int getFramePointer() {
        return 28;
    }

    public boolean isEditable(int regId) {
        // IDs 25 and 30 are also the ones initRegisters skips when zeroing registers.
        switch (regId) {
            case 0:
            case 25:
            case 30:
            case 35:
                return false;

            default:
                return true;
        }
    }

    public int[] getRegisterIDMap() {
        return REGISTER_ID_MAP;
    }

    public int[] getRegisterIndexMap() {
        return REGISTER_INDEX_MAP;
    }
}
