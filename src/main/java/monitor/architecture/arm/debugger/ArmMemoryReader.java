package monitor.architecture.arm.debugger;

import monitor.architecture.nios2.debugger.NiosMemoryReader;

/**
 * Adds nothing; every read and the pre-read cache come from NiosMemoryReader.
 */
public class ArmMemoryReader extends NiosMemoryReader {
	
	// Memory reads are handled the same way as by the NiosMemoryReader.

}
