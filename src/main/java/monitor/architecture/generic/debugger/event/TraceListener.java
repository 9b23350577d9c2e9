package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.trace.Trace;

/**
 * Told when a trace update starts and when it is complete.
 */
public interface TraceListener
{
    public abstract void onTraceUpdateStart(Trace trace);

    public abstract void onTraceUpdateComplete(Trace trace);

}
