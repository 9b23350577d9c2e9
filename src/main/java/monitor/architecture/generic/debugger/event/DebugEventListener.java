/*
 * Callback contract for observers of a Debugger: each step, continue and debug-action operation
 * has a start and an end hook, every hook receives the Debugger that raised it, the end of a
 * continue also reports a killed flag, and one further hook reports a system reset.
 */
package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

public interface DebugEventListener
{
    public abstract void onDebugActionStart(Debugger debugger);

    public abstract void onDebugActionEnd(Debugger debugger);

    public abstract void onSingleStepStart(Debugger debugger);

    public abstract void onSingleStepEnd(Debugger debugger);

    public abstract void onContinueStart(Debugger debugger);

    public abstract void onContinueEnd(Debugger debugger, boolean killed);

    public abstract void onSystemReset(Debugger debugger);

    public abstract void onStepIntoStart(Debugger debugger);

    public abstract void onStepIntoEnd(Debugger debugger);

    public abstract void onStepOverStart(Debugger debugger);

    public abstract void onStepOverEnd(Debugger debugger);

    public abstract void onStepOutStart(Debugger debugger);

    public abstract void onStepOutEnd(Debugger debugger);

}
