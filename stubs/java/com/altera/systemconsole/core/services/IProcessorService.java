/*
 * Stand-in for the processor debug service in the vendor's System Console Java API, which no
 * package registry serves. Only the members SystemConsoleDebugger calls. Nothing in the program
 * creates that debugger, and there is no System Console here:
 * SystemConsoleProvider.createDefault() refuses.
 */
package com.altera.systemconsole.core.services;

import java.nio.ByteBuffer;
import java.util.List;

import com.altera.binary.types.IAddress;
import com.altera.binary.types.IRegister;

public interface IProcessorService {

    String getArchitectureName();

    void open() throws Exception;

    void close();

    boolean inDebugMode();

    void enterDebugMode() throws Exception;

    void leaveDebugMode() throws Exception;

    void resetAndEnterDebugMode() throws Exception;

    void singleStep() throws Exception;

    List<IRegister> getRegisters();

    IAddress createAddress(long address);

    void readMemory(IAddress address, ByteBuffer buffer, int numBytes) throws Exception;

    void writeMemory(IAddress address, ByteBuffer buffer, int numBytes) throws Exception;

    void addBreakpoint(IAddress address, boolean hardware) throws Exception;

    void removeBreakpoint(IAddress address) throws Exception;

    void addWatchpoint(IAddress address, int size, boolean write) throws Exception;

    void removeWatchpoint(IAddress address) throws Exception;
}
