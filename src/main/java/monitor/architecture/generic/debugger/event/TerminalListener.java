package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;

/**
 * Told of each plain character and each control command a terminal receives.
 */
public interface TerminalListener
{
    public abstract void onTerminalChar(Terminal terminal, char ch);

    public abstract void onTerminalCommand(Terminal terminal, Command cmd);

}
