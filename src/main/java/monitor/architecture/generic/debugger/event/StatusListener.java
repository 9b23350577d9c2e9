package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Told when the status text of a debugger changes.
 */
public interface StatusListener
{
    public abstract void onStatusChanged(Debugger debugger, String status);

}
