/*
 * Stand-in for the virtual file system of System Console nodes in the vendor's System Console Java
 * API, which no package registry serves. Only the members SystemConsoleDebugger calls. Nothing in
 * the program creates that debugger, and there is no System Console here:
 * SystemConsoleProvider.createDefault() refuses.
 */
package com.altera.systemconsole.core;

import java.util.Collection;

public interface ISystemFilesystem {

    /** Roots of the file system. */
    enum WellKnownLocation {
        connections
    }

    ISystemNode getConnectionPoint(WellKnownLocation location);

    ISystemNode findDescendantByName(ISystemNode root, String name);

    Collection<ISystemNode> findDescendantsByType(ISystemNode root, Class<?> type);
}
