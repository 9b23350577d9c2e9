/*
 * Describes the Arm register file to the generic GDB register layer. Names come from
 * REGISTER_NAMES. The program counter, stack pointer and frame pointer are the fixed indices 15,
 * 13 and 11, and every register is editable. The index map is built once as the inverse of the ID
 * map.
 */
package monitor.architecture.arm.debugger.gdb;

import monitor.architecture.arm.debugger.ArmRegisterIDConstants;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;

public class ArmGDBRegisters extends GDBRegisters implements ArmRegisterIDConstants {


  public ArmGDBRegisters(GDBDebugger debugger) {
    super(debugger, 17);
  }


  @Override
  public String getName(int regId) {
    return REGISTER_NAMES[regId];
  }


  @Override
  public int getProgramCounter() {
    return 15;
  }


  @Override
  public int getStackPointer() {
    return 13;
  }


  @Override
  public int getFramePointer() {
    return 11;
  }


  @Override
  public boolean isEditable(int regId) {
    return true;
  }


  @Override
  public int[] getRegisterIDMap() {
    return REGISTER_ID_MAP;
  }


  @Override
  public int[] getRegisterIndexMap() {
    return REGISTER_INDEX_MAP;
  }


  private static final int[] REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];


  static {
    for (int row = 0; row < REGISTER_INDEX_MAP.length; row++) {
      // Inverts REGISTER_ID_MAP: if row 2 holds ID 5, entry 5 of the index map becomes 2. This
      // needs distinct IDs below the map length; a repeated ID lets the later row overwrite the
      // earlier one.
      REGISTER_INDEX_MAP[REGISTER_ID_MAP[row]] = row;
    }
  }
}
