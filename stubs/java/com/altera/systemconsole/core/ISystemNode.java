/*
 * Stand-in for a node of the System Console file system in the vendor's System Console Java API,
 * which no package registry serves. Only the members SystemConsoleDebugger calls. Nothing in the
 * program creates that debugger, and there is no System Console here:
 * SystemConsoleProvider.createDefault() refuses.
 */
package com.altera.systemconsole.core;

public interface ISystemNode {

    /** The service of the given type that the node offers, or null. */
    Object getInterface(Class<?> type);
}
