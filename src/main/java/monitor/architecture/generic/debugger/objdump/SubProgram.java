/*
 * Represents one function from the debug-info listing: its name, declaration line and address
 * range parsed from attribute lines, plus the main lexical block that holds its local variables.
 * CompileUnit uses StartAddress and Size to match a program counter to the function. The frame
 * pointer delta is worked out on first request by disassembling the function's instructions in
 * order, then cached.
 */
package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.util.List;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.nios2.NiosII;

public class SubProgram {
	public static final String START_TAG = "(DW_TAG_subprogram)",
			NAME_TAG = "DW_AT_name",
			LINE_TAG = "DW_AT_decl_line",
			LOW_PC_TAG = "DW_AT_low_pc",
			HIGH_PC_TAG = "DW_AT_high_pc",
			FRAME_BASE_TAG = "DW_AT_frame_base";

	private String name;
	/**
	 * Stays null when no declaration line was parsed.
	 */
	private Integer declerationLineNumber;
	private BigInteger lowPC, sizeOrHighPC;
	/**
	 * Null until the first getFramePointerDelta call, which computes and caches it.
	 */
	private BigInteger framePointerDelta;
	private LexicalBlock mainBlock;

	public SubProgram( List<String> objdumpLines ) {
		ParseInput( objdumpLines );
		framePointerDelta = null;
	}

	private void ParseInput( List<String> lines ) {
		for ( String line : lines ) {
			if ( line.contains( NAME_TAG ) ) {
				// The name is whatever follows the last colon, and the last name line wins.
				String[] list = line.split( ":" );
				name = list.length > 0 ? list[list.length - 1].trim() : "";
			} else if ( line.contains( LINE_TAG ) ) {
				String[] list = line.split( ":" );
				if( list.length > 0 )
					declerationLineNumber = Integer.parseInt( list[list.length - 1].trim() );
			}

			// This if-chain is separate from the name and line chain, so each line is tested
			// against both.
			if ( line.contains( LOW_PC_TAG ) ) {
				String[] list = line.split( ":" );
				if( list.length > 0 ) {
					String last = list[list.length - 1].trim();
					lowPC = BigInteger.valueOf( Long.decode( last ) );
				}
			} else if ( line.contains( HIGH_PC_TAG ) ) {
				String[] list = line.split( ":" );
				if( list.length > 0 ) {
					String last = list[list.length - 1].trim();
					sizeOrHighPC = BigInteger.valueOf( Long.decode( last ) );
				}
			} else if( line.contains( FRAME_BASE_TAG ) ) {
				
			}
		}
	}

	public void setMainLexicalBlock( LexicalBlock lb ) {
		mainBlock = lb;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		} else if ( o == null ||
				getClass() != o.getClass() ) {
			return false;
		}

		SubProgram sp = ( SubProgram )o;

		// Equality also compares main blocks, while hashCode uses only the name; equal objects
		// still share a hash.
		return sp.name.equals( name ) && sp.mainBlock.equals( mainBlock );
	}

	@Override
	public int hashCode( ) {
		return name.hashCode( );
	}

	public String Name() {
		return name;
	}

	public BigInteger StartAddress() {
		return lowPC;
	}

	public BigInteger Size() {
		// Returns zero when either bound is missing, so range checks treat the function as empty.
		if( sizeOrHighPC == null || lowPC == null )
			return BigInteger.ZERO;

		// With no project, Nios II is assumed and the high pc is taken as the size. Elsewhere, low
		// 0x200 and high 0x260 give 0x60.
		Architecture arch = Globals.gProject != null ? Globals.gProject.getArch() : NiosII.INSTANCE;

		return arch instanceof NiosII ? sizeOrHighPC : sizeOrHighPC.subtract( lowPC ); 
	}

	public LexicalBlock mainLexicalBlock() {
		return mainBlock;
	}
	
	public BigInteger getFramePointerDelta() {
		if(framePointerDelta == null)
			calculateFramePointerDelta();
		return framePointerDelta;
	}
	
	private void calculateFramePointerDelta() {
		// Globals.gDebuggingSessionManager is dereferenced, so it must be set before the first
		// call.
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		Architecture arch = Globals.gProject != null ? Globals.gProject.getArch() : null;
	
		// Zero is kept when the debugger, architecture or range is missing; the word size is used
		// when both offsets are not found.
		framePointerDelta = BigInteger.ZERO;
		
		if(debugger != null && arch != null && lowPC != null && sizeOrHighPC != null) {
			framePointerDelta = BigInteger.valueOf(arch.getMemoryWordSize());
			
			Disassembler disassembler = debugger.getDisassembler();
			
			if(disassembler != null) {
				BigInteger maxAddress = lowPC.add(Size());
				BigInteger stackDelta = null, frameDelta = null;
				BigInteger address = lowPC;
				
				// Scans from lowPC up to, but not including, maxAddress, keeping the first frame-set and
				// first stack-push offsets found. Push 16 and frame 4 give a delta of 12. A
				// disassembly error ends the scan with the word-size value.
				while(address.compareTo(maxAddress) < 0) {
					try {
						Instruction instr = disassembler.disassemble(address);
						
						if(frameDelta == null)
							frameDelta = instr.getFrameSetOffset();
						
						if(stackDelta == null)
							stackDelta = instr.getStackPushOffset();
						
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					
					if(stackDelta != null && frameDelta != null) {
						framePointerDelta = stackDelta.subtract(frameDelta);
						return;
					}
					
					// Moves to the next instruction; with 4-byte instructions, 0x200 becomes
					// 0x204.
					address = address.add(BigInteger.valueOf(arch.getInstructionSize()));
				}
			}
		}
	}
}
