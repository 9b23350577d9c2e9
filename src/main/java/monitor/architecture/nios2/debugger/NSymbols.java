/*
 * Fills the inherited symbol-to-address and address-to-symbol maps from nios2-elf-nm output for
 * the program's ELF file, keeping only text symbols of type t or T. The -p option makes nm list
 * symbols in symbol-table order instead of sorting them. Tool error lines are logged and mark the
 * import as failed; an unrecognised line does the same and also stops reading.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;

public class NSymbols extends Symbols {

  public NSymbols(Debugger debugger) {
    super(debugger);
  }

  public boolean importSymbols() {
    Program program = Globals.gProject.getProgram();
    
    if(program == null || !(program instanceof ProgramWithSourceFiles)) {
      return false;
    }
    
    String elfFileName = ((ProgramWithSourceFiles)program).getELFFileName();
    if(elfFileName == null || elfFileName.equals(""))  {
      return false;
    }
    
    try {
      ProcessBuilder nmProcBuilder = NiosIIShell.executeCommand(composeNmExecCommand(elfFileName));
      Process      nmProc   = nmProcBuilder.start();
      BufferedReader nmIn     = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));
      Matcher      m;
      String       line;
      
      boolean success = true;
      while((line = nmIn.readLine()) != null) {
        m = NM_OUTPUT_PATTERN.matcher(line);
        if(m.matches()) {
          if(m.group(2).equalsIgnoreCase("t")) {
            // Later entries overwrite earlier ones. Two names at one address leave only the last
            // name in addrToSymMap, while both names stay in symToAddrMap.
            BigInteger address = new BigInteger(m.group(1), 16);
            String symbol = m.group(3);
            symToAddrMap.put(symbol, address);
            addrToSymMap.put(address, symbol);     
          }
        }
        else if(NM_ERROR_PATTERN.matcher(line).matches()) {
          Logger.error(line);
          success = false;
        }
        else {
          Logger.error("ERROR: Output from nios2-elf-nm does not match expected pattern. (" + line + ")");
          success = false;
          // Symbols read before the unrecognised line stay in the maps.
          break;
        }
      }
      
      nmIn.close();
      return success;
    }
    catch(Exception e) {
      Logger.error("ERROR: Error running nios2-elf-nm. (" + e + ")");
      return false;
    }
  }
  
  private static String[] composeNmExecCommand(String elfFileName) {
    final String prefix = "nios2-elf-";
    
    return new String[] {prefix + "nm", "-p", elfFileName};
  }
  
  /**
   * Group 1 is eight hex digits, or eight spaces for a symbol without an address; group 2 is the
   * one-character type and group 3 the name. matches() requires the whole line to fit.
   */
  private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile(
    "((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
  private static final Pattern NM_ERROR_PATTERN = Pattern.compile(
    "nios2-elf-nm: .+");

}
