package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Creates the instruction objects of an architecture from instruction words.
 */
public interface InstructionFactory {

    /**
     * Creates the instruction for the given word.
     *
     * @param address  the address of the instruction
     * @param word     the instruction word read from memory
     * @return the instruction
     */
    Instruction createInstruction(BigInteger address, BigInteger word);
}
