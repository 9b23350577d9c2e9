/*
 * The concrete Arm instruction type, displayed as disassembly text rather than decoded fields. A
 * static loader parses an objdump listing into the shared address-to-text map. After that,
 * getDisplayInfo shows the text for the instruction's address. getOpCodeAsString takes the first
 * whitespace-separated word of that text as the mnemonic and falls back to "custom" when the
 * address has no text.
 */
package monitor.architecture.arm.debugger.instruction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

public class GeneralInstruction extends ArmInstruction {


  public static final int BL = 0xb000000;

  public static final int BLX = 0xfa000000;


  public GeneralInstruction(BigInteger address, BigInteger word) {
    super(address, word);
  }

    @Override
  public DisplayInfo getDisplayInfo() {


    Object [] fieldValues = null;

      // The single display field is the listing text, or "??" when nothing is known for this
      // address.
      fieldValues = new Object [] {
    getObjdumpInstr()
    };

    // Type code 0 is assigned to that one field.
    int [] fieldTypes = new int [1];
    fieldTypes[0] = 0;
    return new DisplayInfo(fieldTypes, fieldValues);
  }


    @Override
  public boolean isType(int type) {
    return false;
  }

  
    @Override
    public String getOpCodeAsString(){
        String objdumpStr = getObjdumpInstr();
        if (objdumpStr!=null && !objdumpStr.equals("??"))
        {   // split the objdump instruction >> first part contains only the opcode
            String[] splitStr = objdumpStr.split("\\s+");
            if(splitStr.length>0){
                return splitStr[0];
            } else return "custom";
        }
        else return "custom";
    }
  public static boolean getInstructionsFromFile(String Filename) {
        FileReader fr = null;
        BigInteger Address = null;
        String ObjdumpInstr = null;
        boolean result = false;
        try {
            // The map is replaced before the file is opened, so a failed load leaves an empty map
            // and the earlier entries are gone.
            Instructions = new HashMap<BigInteger, String>();
            fr = new FileReader(Filename);
            BufferedReader br = new BufferedReader(fr);
            String line;
            line = br.readLine();
            while (line != null) {
                //parses each line to get the pairs <Address, Instruction>
                Pattern INSTRUCTION = Pattern.compile("\\s*([a-fA-F0-9]+):\\s+[a-fA-F0-9]{8}\\s+(.+)");
                Matcher matcher;
                if ((matcher = INSTRUCTION.matcher(line)).lookingAt()) {
                    // Parsed as hex, so "8000" becomes 32768; a later line for the same address
                    // overwrites the earlier one.
                    Address = new BigInteger(matcher.group(1), 16);
                    ObjdumpInstr = matcher.group(2);
                    // Tabs become four spaces before the text is stored.
                    ObjdumpInstr = ObjdumpInstr.replaceAll("\t", "    ");
                    Instructions.put(Address, ObjdumpInstr);
                }
                line = br.readLine();
            }
            // Set only after every line has been read. An IOException leaves it false, and a
            // failure while closing the reader also returns false.
            result = true;
        } catch (IOException ex) {
            Logger.getLogger(GeneralInstruction.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(GeneralInstruction.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        return result;
    }
}
