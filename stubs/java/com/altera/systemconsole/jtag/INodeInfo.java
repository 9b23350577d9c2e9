/*
 * Stand-in for the JTAG facts of a node in the vendor's System Console Java API, which no package
 * registry serves. Only the members SystemConsoleDebugger calls. Nothing in the program creates
 * that debugger, and there is no System Console here: SystemConsoleProvider.createDefault()
 * refuses.
 */
package com.altera.systemconsole.jtag;

public interface INodeInfo {

    /** The node's JTAG hub instance ID. */
    int getInstanceID();
}
