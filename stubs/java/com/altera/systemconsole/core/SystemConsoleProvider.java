/*
 * Stand-in for the factory of the System Console model in the vendor's System Console Java API,
 * which no package registry serves. Only the members SystemConsoleDebugger calls. Nothing in the
 * program creates that debugger, and there is no System Console here:
 * SystemConsoleProvider.createDefault() refuses.
 */
package com.altera.systemconsole.core;

public class SystemConsoleProvider {

    /**
     * There is no System Console to connect to here.
     *
     * @throws IllegalStateException always
     */
    public static ISystemConsole createDefault() {
        throw new IllegalStateException("System Console is not available.");
    }
}
