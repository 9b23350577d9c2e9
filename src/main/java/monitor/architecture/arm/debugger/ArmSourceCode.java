/*
 * Runs arm-altera-eabi-objdump with disassembly and interleaved source on the current program's
 * ELF file, with the output piped through tee into a file named after the ELF file plus
 * ".objdump". Source lines are grouped under the address of the instruction that follows them in
 * sourceCodeMap. Once the stream is consumed, GeneralInstruction loads instructions from that
 * saved file. False is returned when there is no program with source files, the ELF name is empty,
 * I/O fails, objdump prints an error line or the instruction load fails.
 */
package monitor.architecture.arm.debugger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;
import monitor.project.program.ProgramWithSourceFiles;

public class ArmSourceCode extends SourceCode {

	public ArmSourceCode(Debugger debugger) {
		super(debugger);
	}
	
	@Override
	public boolean importSourceCode() {

		Program program = Globals.gProject.getProgram();
		if (program != null && program instanceof ProgramWithSourceFiles) {

			String elfFileName = ((ProgramWithSourceFiles) program).getELFFileName();
			if (elfFileName != null && !elfFileName.equals("")) {
				
				// Note: We are not only running arm-altera-eabi-objdump, but also copying its output into a
				// file named after the ELF file by piping it into the 'tee' command. That file is then used to
				// read the instructions.
				
				try {
					File elfFile = new File(elfFileName);
					
					// The command array is composed a second time on the next line only so it can
					// be logged.
					ProcessBuilder objdumpProcBuilder = NiosIIShell.executeCommand(composeObjdumpExecCommand(elfFileName));
					
					Logger.info(NiosIIShell.combineCommandParts(composeObjdumpExecCommand(elfFileName)), new Color(90, 90, 90));
					objdumpProcBuilder.directory(elfFile.getParentFile());
					Process objdumpProc = objdumpProcBuilder.start();
					
					BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
					String line;
					
					boolean error = false;
					
					// Check the first lines of the output for objdump error messages and log them.
					
					line = objdumpIn.readLine();
					// Checks at most the first three lines for the objdump error prefix. Because
					// the update step reads ahead, `line` holds the fourth line when this loop
					// exits, and the main loop starts there. The first three lines are never
					// stored as source.
					for (int i = 0; i < 3 && line != null; line = objdumpIn.readLine(), i++) {
						if (OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt()) {
							Logger.error(line);
							error = true;
						}
					}
					
					// Source lines collected since the last instruction
					Vector<String> lines = new Vector<String>();
					
					for (; line != null; line = objdumpIn.readLine()) {
						
						Matcher matcher;
						// After an error, instruction, label and plain source lines are ignored,
						// but section headers and further error lines are still handled.
						if (!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
							// Only the hex address is used; a line like "  100:\te3a00001 \tmov
							// r0, #1" gives address 256.
							BigInteger address = new BigInteger(matcher.group(1), 16);
							
							// Collected lines attach to the next instruction, so an instruction
							// with no new source line above it gets no entry. Lines after the last
							// instruction are never stored.
							if (lines.size() > 0) {
								sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
								lines.clear();
							}
							
						} else if (!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) {
							// Labels are skipped
							
						} else if ((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
							
							// Let's grab the next line and go ahead and ignore it because it is not needed
							objdumpIn.readLine();
							
						} else if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
							Logger.error(line);
							error = true;
							
						} else if (!error) {
							// Each tab becomes four spaces before the line is stored.
							line = TAB_PATTERN.matcher(line).replaceAll("    ");
							lines.add(line);
						}
					}
					
					objdumpIn.close();
					// Runs even when an error was already seen; a failed load also makes the
					// result false.
					error |= !GeneralInstruction.getInstructionsFromFile(elfFileName + ".objdump");
					
					return !error;
					
				} catch (FileNotFoundException e) {
					Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
					return false;
				} catch (IOException e) {
					Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
					return false;
				}
				
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}

	/**
	 * The pipe and tee are plain array elements, so writing the .objdump copy depends on the parts
	 * being run as a single shell command line.
	 */
	private static String[] composeObjdumpExecCommand (String elfFileName) {
		return new String[] {
				"arm-altera-eabi-objdump",
				"-d",
				"-S",
				"-M reg-names-std",
				'"' + elfFileName + '"',
				"|",
				"tee",
				'"' + elfFileName + ".objdump" + '"'				
		};
	}
	
    private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile("^Disassembly of section (.+?):$");
    private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
    /**
     * Requires an address, a colon and an eight-hex-digit encoding, then any text.
     */
    private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile("\\s*([a-fA-F0-9]+):\\s+[a-fA-F0-9]{8}\\s+(.+)");
    /**
     * Error lines are recognised only by the tool-name prefix at line start.
     */
    private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile("^arm-altera-eabi-objdump: ");
    private static final Pattern TAB_PATTERN = Pattern.compile("\t");
	
}
