/*
 * Base for Arm instructions that takes its display text from an objdump listing rather than
 * decoding bits. A static address-to-disassembly map, filled by
 * GeneralInstruction.getInstructionsFromFile, backs getObjdumpInstr. isPopWithPC parses that text
 * to decide whether a pop reloads the PC. Static tables map the sixteen core register numbers to
 * names and IDs. The stack push offset is one memory word of the ArmA9 target, and the frame set
 * offset is zero.
 */
package monitor.architecture.arm.debugger.instruction;

import java.math.BigInteger;
import java.util.HashMap;

import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.instruction.Instruction;

public abstract class ArmInstruction extends Instruction {
  public static final int OP_CODE_MASK = 0x3f;

    public static String getRegisterName(int reg) {
    // reg must be 0 to 15; numbers 13, 14 and 15 map to sp, lr and pc.
    return REGISTER_NAME[reg];
  }


  public static int getRegisterId(int reg) {
    return REGISTER_ID[reg];
  }


  public static String getControlRegisterName(int reg) {
    return CONTROL_REGISTER_NAME[reg];
  }


  public static int getControlRegisterId(int reg) {
    return CONTROL_REGISTER_ID[reg];
  }


  public ArmInstruction(BigInteger address, BigInteger word) {
    super(address, word);
  }

  @Override
  public int getOpCode() {
    // Keeps only the low six bits of the word, so 0xE3A00005 gives 0x05.
    return word.intValue() & OP_CODE_MASK;
  }


  @Override
  public BigInteger getStackPushOffset() {
    return BigInteger.valueOf(ArmA9.INSTANCE.getMemoryWordSize());
  }


  @Override
  public BigInteger getFrameSetOffset() {
    return BigInteger.ZERO;
  }

public boolean isPopWithPC(){
        // checks whether the last register in the pop list is the PC (i.e. the pop returns)
        String objdumpStr = getObjdumpInstr();
        if (objdumpStr!=null && !objdumpStr.equals("??"))
        {   // split the objdump instruction >> first part contains only the opcode
            String[] splitStr = objdumpStr.split("\\s+");
            if(splitStr.length>1){   // the object dump instruction has more than just the opcode
              if(splitStr[0].equalsIgnoreCase("pop")){
                   // The register list ends after the last comma, or after the opening brace when
                   // only one register is listed; for "pop {r4, pc}" this is the comma before "
                   // pc".
                   int indexOfLastSeparator = Math.max(objdumpStr.lastIndexOf(','), objdumpStr.lastIndexOf('{'));
                // A separator at position 0, or as the final character, leaves no register name to
                // read, so the method falls through to false.
                if (indexOfLastSeparator>0 && indexOfLastSeparator<(objdumpStr.length()-1)){
                    // Drops the final character, the closing brace, so "pop {r4, pc}" yields "
                    // pc", which trims to "pc".
                    String lastRegInPopList = objdumpStr.trim().substring(indexOfLastSeparator+1,objdumpStr.length()-1);
                    return (lastRegInPopList.trim().equalsIgnoreCase("pc") );
                }
            }
            }

        }
        return false;
    }


  public String getObjdumpInstr () {
      if (Instructions == null) {
          return "??";
      }
      // Returns "??" both when no listing is loaded and when the address has no entry, so callers
      // test for that marker rather than null.
      String ObjdumpInstr = Instructions.get(getAddress());
      if (ObjdumpInstr == null) {
          ObjdumpInstr = "??";
      }
      return ObjdumpInstr;
  }

  /**
   * Holds an opcode string, its field values and optional field type codes; with the two-argument
   * constructor, fieldTypes stays null until setFieldTypes is called.
   */
  protected static class InternalDisplayInfo <F> {

    private final String opCodeString;
    private final F [] fields;


    InternalDisplayInfo (String opCodeString, F [] fields) {
      this.opCodeString = opCodeString;
      this.fields = fields;
    }


    InternalDisplayInfo (String opCodeString, F [] fields, int [] fieldTypes) {
      this.opCodeString = opCodeString;
      this.fields = fields;
      this.fieldTypes = fieldTypes;
    }


    String getOpCodeString () {
      return opCodeString;
    }


    F [] getFields () {
      return fields;
    }


    int [] getFieldTypes () {
      return fieldTypes;
    }


    void setFieldTypes (int [] fieldTypes) {
      this.fieldTypes = fieldTypes;
    }


    private int [] fieldTypes;
  }

  /**
   * Shared by every instruction and null until a listing is loaded; getObjdumpInstr treats null as
   * unknown.
   */
  public static HashMap<BigInteger, String> Instructions = null;

  private static final String [] REGISTER_NAME = {
    "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "sp", "lr", "pc"
  };

  private static final int [] REGISTER_ID = {
    0,    1,    2,    3,    4,    5,    6,    7,    8,    9,    10,   11,   12,   13,   14,   15
  };

  /**
   * With no entries, no index is valid for the control-register lookups.
   */
  private static final String [] CONTROL_REGISTER_NAME = {
  };

  private static final int [] CONTROL_REGISTER_ID = {
  };
}
