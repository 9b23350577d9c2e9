package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;

/**
 * Told when a breakpoint is added to, removed from, or enabled/disabled in a breakpoint set.
 */
public interface BreakpointListener
{
    public abstract void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint);

    public abstract void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint);

    public abstract void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint);

}
