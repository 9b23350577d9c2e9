/*
 * Stand-in for the System Console model in the vendor's System Console Java API, which no package
 * registry serves. Only the members SystemConsoleDebugger calls. Nothing in the program creates
 * that debugger, and there is no System Console here: SystemConsoleProvider.createDefault()
 * refuses.
 */
package com.altera.systemconsole.core;

public interface ISystemConsole {

    void start(boolean wait) throws Exception;

    void stop();

    ISystemFilesystem getVirtualFilesystem();
}
