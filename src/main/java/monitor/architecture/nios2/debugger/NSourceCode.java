/*
 * Builds the inherited map from instruction address to the source lines printed before that
 * instruction. It runs nios2-elf-objdump with -d -S on the program's ELF file, from the ELF's
 * directory, and parses the output line by line. Source text gathered between instructions is
 * attached to the next instruction's address; instructions, symbol labels and section headers are
 * not stored. An objdump error line in the header or the body stops further collection and makes
 * the import report failure.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;

public class NSourceCode extends SourceCode {
  
  public NSourceCode(Debugger debugger) {
    super(debugger);
  }
  
  public boolean importSourceCode() {
    Program program = Globals.gProject.getProgram();
    
    if(program == null || !(program instanceof ProgramWithSourceFiles)) {
      return false;
    }
    
    String elfFileName = ((ProgramWithSourceFiles)program).getELFFileName();
    if(elfFileName == null || elfFileName.equals(""))  {
      return false;
    }
    
    try {
      File elfFile = new File(elfFileName);

      ProcessBuilder objdumpProcBuilder = NiosIIShell.executeCommand(composeObjdumpExecCommand(elfFileName));
      objdumpProcBuilder.directory(elfFile.getParentFile());
      Process objdumpProc = objdumpProcBuilder.start();
      BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
      boolean error = false;
      String line = objdumpIn.readLine();
      // Only the first three lines are checked for errors. When the loop ends, line already holds
      // the fourth line, which the main loop handles first.
      for(int i = 0; i < 3 && line != null; line = objdumpIn.readLine(), ++i) {
        if(OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt()) {
          Logger.error(line);
          error = true;
        }
      }
      
      Vector<String> lines = new Vector<String>();
      Matcher matcher;
      while(line != null) {
        if(!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
          // An instruction with no source text before it gets no map entry, and text after the
          // last instruction is never stored.
          if(lines.size() > 0) {
            BigInteger address = new BigInteger(matcher.group(1), 16);
            sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
            lines.clear();
          }
        }
        else if(!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) {
          // symbol labels are skipped
        }
        else if((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
          // Also consumes the line after a section header, so together with the read at the loop's
          // end two lines are skipped.
          line = objdumpIn.readLine();
        }
        else if((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
          Logger.error(line);
          error = true;
        }
        else {
          if(!error) {
            // Tabs become four spaces; any line matching no pattern, blank ones included, is kept
            // as source text.
            line = TAB_PATTERN.matcher(line).replaceAll("    ");
            lines.add(line);
          }
        }
        
        line = objdumpIn.readLine();
      }
      
      objdumpIn.close();
      return !error;
    }
    catch(Exception e) {
      Logger.error("ERROR: Error running nios2-elf-objdump. (" + e + ")");
      e.printStackTrace();
      return false;
    }
  }
  
  private static String[] composeObjdumpExecCommand(String elfFileName) {
    final String prefix = "nios2-elf-";
    
    return new String[] {prefix + "objdump", "-d", "-S", elfFileName};
  }
  
  private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile(
    "^Disassembly of section (.+?):$");
  private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile(
    "^[a-fA-F0-9]{8} <[\\w.-]+>:$");
  /**
   * Matches an indented address of up to eight hex digits (group 1), a colon and tab, then an
   * eight-digit instruction word; lookingAt needs only this prefix.
   */
  private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile(
    "^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
  private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile(
    "^nios2-elf-objdump: ");
  private static final Pattern TAB_PATTERN = Pattern.compile("\t");

}
