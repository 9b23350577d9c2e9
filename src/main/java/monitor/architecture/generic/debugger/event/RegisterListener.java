package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * Told when the value of a register has changed.
 */
public interface RegisterListener
{
    public abstract void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue);

}
