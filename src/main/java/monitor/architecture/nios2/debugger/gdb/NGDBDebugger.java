package monitor.architecture.nios2.debugger.gdb;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.nios2.debugger.NDebugger;

/**
 * Subclass of {@link NDebugger} for Nios II GDB debugger implementation.
 */
public abstract class NGDBDebugger extends NDebugger {

    ////////////////////////////////////////
    // Inherited methods
    ////////////////////////////////////////

    @Override
    protected boolean initRegisters() {
        // If the base initialization fails, no register is written and that failure is returned
        // unchanged.
        if (!super.initRegisters())
            return false;

        try {
            // Reset the general-purpose registers to zero, leaving registers 25 and 30 untouched
            for (int regId = 0; regId <= 31; regId++) {
                // These are the same two IDs, besides 0 and 35, that NGDBRegisters reports as not
                // editable.
                if (regId == 25 || regId == 30)
                    continue;
                // The first failed write ends the loop, so registers after it keep their old
                // values.
                registers.setValue(regId, BigInteger.ZERO);
            }

        } catch (DebuggerException e) {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
            // This returns before the changed flags are cleared.
            return false;
        }

        // Clear the modified flags so that we don't start out with false modification flags for all the registers
        // that were just reset
        registers.clearChangedFlags();
        
        return true;
    }

}
