/*
 * Supplies the Nios II architecture: the available program types, little-endian 4-byte words and
 * addresses, element sizes of 1, 2 and 4 bytes, the instruction display manager and a GDB-based
 * debugger. setDefaultLinkerSections fills a project's linker section list with a .text section.
 * In "Exceptions" mode it first adds fixed-address .reset and .exceptions sections and places
 * .text after them. loadProgram relies on the current debugger being the one built by
 * createDebugger.
 */
package monitor.architecture.nios2;

import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.program.NAsmProgram;
import monitor.architecture.nios2.program.NBSPProgram;
import monitor.architecture.nios2.program.NBinaryProgram;
import monitor.architecture.nios2.program.NCProgram;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.NoProgram;
import monitor.project.program.ProgramType;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public class NiosII extends Architecture {
	
	public static final String STR_NAME = "Nios II";
	
	@Override
	public ArrayList<ProgramType> getProgramTypes() {
		// A new list is built on each call, with NoProgram as the first entry.
		final ArrayList<ProgramType> programTypes = new ArrayList<ProgramType>();
		programTypes.add(new NoProgram());
		programTypes.add(new NAsmProgram());
		programTypes.add(new NCProgram());
		programTypes.add(new NBSPProgram());
		programTypes.add(new NBinaryProgram());
		return programTypes;
	}
	
	@Override
	public ProgramType getNoProgramType() {
		return new NoProgram();
	}
	
	@Override
	public int getMemoryWordSize() {
		return 4;
	}
	
	@Override
	public int getMemoryAddressSize() {
		return 4;
	}
	
	@Override
	public int[] getMemoryElementSizes() {
		// These are exactly the sizes that getMemoryElementSizeName accepts.
		return MEMORY_ELEMENT_SIZES;
	}
	
	@Override
	public String getMemoryElementSizeName(final int elemSize) {
		switch (elemSize) {
			case 1: {
				return "byte";
			}
			case 2: {
				return "half-word";
			}
			case 4: {
				return "word";
			}
			default: {
				// Any size other than 1, 2 or 4 is rejected.
				throw new IllegalArgumentException("Invalid Nios II memory element size.");
			}
		}
	}
	
	@Override
	public Endianness getEndianness() {
		return Endianness.LITTLE;
	}
	
	@Override
	public InstructionDisplayManager createInstructionDisplayManager() {
		return new NInstructionDisplayManager();
	}
	
	public void setDefaultLinkerSections(final Project proj, final ArrayList<LinkerSection> linkerSections, final String mode) {
		// Without a CPU the list is left as it was.
		if (proj.getCPU() != null) {
			// The list is cleared first so that repeated calls replace the sections rather than
			// append to them.
			linkerSections.clear();
			
			// Outside "Exceptions" mode, .text starts at the reset address.
			long textBaseAddress = proj.getCPU().getResetAddress();
			
			if (mode.equals("Exceptions")) {
				// Add reset linker section
				final SystemComponentInterfaceConnection resetConnection = proj.getCPU().getResetConnection();
				final LinkerSection resetLinkerSection = new LinkerSection(".reset", resetConnection);
				final long resetBaseAddress = proj.getCPU().getResetAddress();
				resetLinkerSection.setBaseAddress(BigInteger.valueOf(resetBaseAddress));
				// The end address is inclusive, so the reset section covers 32 bytes.
				resetLinkerSection.setEndAddress(BigInteger.valueOf(resetBaseAddress + 31));
				resetLinkerSection.setAsRequiredSection();
				resetLinkerSection.setHasFixedBaseAddress();
				linkerSections.add(resetLinkerSection);
				
				// Add exceptions linker section
				final SystemComponentInterfaceConnection exceptionConnection = proj.getCPU().getExceptionConnection();
				final LinkerSection exceptionLinkerSection = new LinkerSection(".exceptions", exceptionConnection);
				final long exceptionBaseAddress = proj.getCPU().getExceptionAddress();
				exceptionLinkerSection.setBaseAddress(BigInteger.valueOf(exceptionBaseAddress));
				// The exceptions section likewise covers 480 bytes, from the base address to the
				// base address plus 479.
				exceptionLinkerSection.setEndAddress(BigInteger.valueOf(exceptionBaseAddress + 479));
				exceptionLinkerSection.setAsRequiredSection();
				exceptionLinkerSection.setHasFixedBaseAddress();
				linkerSections.add(exceptionLinkerSection);
				
				if (resetConnection == exceptionConnection) {
					// When both sections share a connection, .text starts after whichever one lies
					// higher: with reset at 0x0 and exceptions at 0x20, .text starts at
					// 0x20+480=0x200.
					textBaseAddress = (resetBaseAddress > exceptionBaseAddress ? resetBaseAddress + 32 : exceptionBaseAddress + 480);
				} else {
					// With separate connections, .text follows the reset section in the reset
					// memory.
					textBaseAddress = resetBaseAddress + 32;
				}
			}
			
			// Add text linker section
			final LinkerSection textLinkerSection = new LinkerSection(".text", proj.getCPU().getResetConnection());
			// Unlike the two sections above, .text gets no end address and is not marked as having
			// a fixed base.
			textLinkerSection.setBaseAddress(BigInteger.valueOf(textBaseAddress));
			textLinkerSection.setAsRequiredSection();
			linkerSections.add(textLinkerSection);
		}
	}
	
	@Override
	public boolean loadProgram(final boolean connectOnly) {
		// The cast holds as long as the session's debugger was created by createDebugger.
		return ((NGDBDebugger)Globals.gDebuggingSessionManager.getDebugger()).loadProgram(connectOnly);
	}
	
	@Override
	public Debugger createDebugger() {
		return new NGDBDebugger() {};
	}
	
	@Override
	public String toString() {
		return STR_NAME;
	}
	
	/**
	 * Shared single instance of this architecture.
	 */
	public static final NiosII INSTANCE = new NiosII();
	public static final int[] MEMORY_ELEMENT_SIZES = new int[]{1, 2, 4};

}
