/*
 * Fills symToAddrMap and addrToSymMap from arm-altera-eabi-nm output for the current program's ELF
 * file, keeping only text-section symbols. Each line must match either the symbol pattern or the
 * error pattern. An error line is logged and marks failure but reading goes on, while any other
 * line is logged and stops reading. Without a program with source files or an ELF name, nm is not
 * run and false is returned, as on any exception.
 */
package monitor.architecture.arm.debugger;

import java.awt.Color;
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

public class ArmSymbols extends Symbols {

	public ArmSymbols(Debugger debugger) {
		super(debugger);
	}

	@Override
	public boolean importSymbols() {
		
		Program program = Globals.gProject.getProgram();
		if (program != null && program instanceof ProgramWithSourceFiles) {
			
			String elfFileName = ((ProgramWithSourceFiles) program).getELFFileName();
			
			if (elfFileName != null && !elfFileName.equals("")) {
				
				try {
					Process nmProc = NiosIIShell.executeCommand(composeNmExecCommand(elfFileName)).start();

					// The command is composed again here only for logging.
					Logger.info(NiosIIShell.combineCommandParts(composeNmExecCommand(elfFileName)), new Color(90, 90, 90));
					BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));
					
					String line;
					boolean success = true;
					while ((line = nmIn.readLine()) != null) {
						
						final Matcher m = NM_OUTPUT_PATTERN.matcher(line);
						if (m.matches()) {
							// Comparing case-insensitively keeps both global (T) and local (t)
							// text symbols.
							if (m.group(2).equalsIgnoreCase("t")) { // If this symbol is in the text section
								// For "00000100 T main" the address is 256 and the symbol name is
								// main.
								BigInteger address = new BigInteger(m.group(1), 16);
								String symbol = m.group(3);
								
								symToAddrMap.put(symbol, address);
								addrToSymMap.put(address, symbol);
							}
						} else if (NM_ERROR_PATTERN.matcher(line).matches()) {
							Logger.error(line);
							success = false;
						} else {
							Logger.error("ERROR: Output from arm-altera-eabi-nm does not match expected pattern. (" + line + ")");
							success = false;
							break;
						}
					}
					
					nmIn.close();
					return success;
					
				} catch (Exception e) {
					Logger.error("ERROR: Error running arm-altera-eabi-nm. (" + e + ")");
					return false;
				}

			}
		}
		
		return false;
	}
	
	/**
	 * The -p option keeps symbols in file order instead of sorting them.
	 */
	private static String[] composeNmExecCommand (String elfFileName) {
		return new String[] {
				"arm-altera-eabi-nm",
				"-p",				
				'"' + elfFileName + '"'
		};
	}
	
    /**
     * matches() needs the whole line: eight hex digits or eight spaces, one word character or '?'
     * as type, then a name of word characters, dots or hyphens.
     */
    private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
    private static final Pattern NM_ERROR_PATTERN = Pattern.compile("nios2-elf-nm: .+");

}
