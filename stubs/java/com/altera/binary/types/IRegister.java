/*
 * Stand-in for a processor register in the vendor's System Console Java API, which no package
 * registry serves. Only the members SystemConsoleDebugger calls. Nothing in the program creates
 * that debugger, and there is no System Console here: SystemConsoleProvider.createDefault()
 * refuses.
 */
package com.altera.binary.types;

import java.nio.ByteBuffer;

public interface IRegister {

    int sizeInBytes();

    void getValue(ByteBuffer buffer) throws Exception;

    void setValue(ByteBuffer buffer) throws Exception;
}
