/*
 * Register set for the GDB debugger that refreshes by asking GDBDebugger for all register values
 * in one read and storing them through updateAllValues, optionally notifying listeners.
 */
package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;

public abstract class GDBRegisters extends Registers
{
    private GDBDebugger gdbDebugger;

    public GDBRegisters(GDBDebugger debugger, int registerCount)
    {
        super(debugger, registerCount);

        this.gdbDebugger = debugger;
    }

    @Override
    public void refreshAllValues(boolean notifyListeners) throws DebuggerException
    {
        updateAllValues(gdbDebugger.readAllRegisterValues(), notifyListeners);
    }

    @Override
    public void refreshAllValues() throws DebuggerException
    {
        refreshAllValues(true);
    }

    /**
     * Walks regValues by index, so entry i is register i; each changed flag is cleared before
     * setValueInternal stores the value, and the overloads without a flag notify listeners.
     */
    public void updateAllValues(BigInteger[] regValues, boolean notifyListeners)
    {
        for (int regId = 0; regId < regValues.length; regId++)
        {
            changed[regId] = false;
            setValueInternal(regId, regValues[regId], notifyListeners);
        }
    }

    public void updateAllValues(BigInteger[] regValues)
    {
        updateAllValues(regValues, true);
    }

}
