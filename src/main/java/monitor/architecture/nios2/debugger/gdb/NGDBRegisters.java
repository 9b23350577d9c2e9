/*
 * Supplies the Nios II layout of a 39-register GDB register set: names come from REGISTER_NAMES,
 * the program counter is ID 32, stack pointer 27 and frame pointer 28, and IDs 0, 25, 30 and 35
 * are read-only.
 */
package monitor.architecture.nios2.debugger.gdb;

import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

public class NGDBRegisters extends GDBRegisters implements NRegisterIDConstants {
	public NGDBRegisters(GDBDebugger debugger) {
		super(debugger, 39);
	}
	
	@Override
	public String getName(int regId) {
		return REGISTER_NAMES[regId];
	}

	//
	// Special register IDs
	//
	
	@Override
	public int getProgramCounter() {
		return 32;
	}

	@Override
	public int getStackPointer() {
		return 27;
	}
	
	@Override
	public int getFramePointer() {
		return 28;
	}
	
	@Override
	public boolean isEditable(int regId) {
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

	@Override
	public int[] getRegisterIDMap()
	{
		return REGISTER_ID_MAP;
	}
	
	@Override
	public int[] getRegisterIndexMap()
	{
		return REGISTER_INDEX_MAP;
	}

	// Inverse of REGISTER_ID_MAP: register ID -> row index
	private final static int REGISTER_INDEX_MAP[];

	static
	{
		REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];
		int i = 0;
		for(int rid : REGISTER_ID_MAP)
		{
			// Inverts the ID map: for REGISTER_ID_MAP {2,0,1} this yields {1,2,0}. Each ID must be
			// below the map's length.
			REGISTER_INDEX_MAP[rid] = i++;
		}
	}
}
