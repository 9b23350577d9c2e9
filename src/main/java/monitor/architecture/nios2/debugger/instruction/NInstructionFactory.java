/*
 * Picks and builds the decoder class for a 32-bit Nios II instruction word from its low six
 * op-code bits. Each factory instance fills its own op-code-to-constructor map in an instance
 * initializer, so the reflective constructor lookup runs once per factory and not once per word.
 * createInstruction masks the op code, looks it up in that map and calls the stored constructor
 * with the address and the word in that order. Op codes with no entry give an InvalidInstruction
 * instead of an exception.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;

/**
 * Factory for Nios II instructions.
 */
public class NInstructionFactory implements InstructionFactory {

    /*
     * Initializes the implemented instruction types map.
     */
    protected final Map<Integer, Constructor> instrTypeMap = new HashMap<Integer, Constructor>();
    {
        // Get constructors of instruction classes.
        Constructor iTypeConstructor;
        Constructor jTypeConstructor;
        Constructor rTypeConstructor;
        Constructor customInstructionConstructor;
        try {
            // getConstructor finds only public constructors, so each decoder class must declare a
            // public constructor taking (address, word) as two BigIntegers.
            iTypeConstructor = IType.class.getConstructor(BigInteger.class, BigInteger.class);
            jTypeConstructor = JType.class.getConstructor(BigInteger.class, BigInteger.class);
            rTypeConstructor = RType.class.getConstructor(BigInteger.class, BigInteger.class);
            customInstructionConstructor = CustomInstruction.class.getConstructor(BigInteger.class, BigInteger.class);
        }
        catch (NoSuchMethodException e) {
            // A missing constructor makes the factory's own construction fail, so the map never
            // holds a null constructor that would only fail later, when a word is decoded.
            throw new RuntimeException(e);
        }

        // Available I-type instructions
        instrTypeMap.put(3, iTypeConstructor);
        instrTypeMap.put(4, iTypeConstructor);
        instrTypeMap.put(5, iTypeConstructor);
        instrTypeMap.put(6, iTypeConstructor);
        instrTypeMap.put(7, iTypeConstructor);
        instrTypeMap.put(8, iTypeConstructor);
        instrTypeMap.put(11, iTypeConstructor);
        instrTypeMap.put(12, iTypeConstructor);
        instrTypeMap.put(13, iTypeConstructor);
        instrTypeMap.put(14, iTypeConstructor);
        instrTypeMap.put(15, iTypeConstructor);
        instrTypeMap.put(16, iTypeConstructor);
        instrTypeMap.put(20, iTypeConstructor);
        instrTypeMap.put(21, iTypeConstructor);
        instrTypeMap.put(22, iTypeConstructor);
        instrTypeMap.put(23, iTypeConstructor);
        instrTypeMap.put(24, iTypeConstructor);
        instrTypeMap.put(27, iTypeConstructor);
        instrTypeMap.put(28, iTypeConstructor);
        instrTypeMap.put(30, iTypeConstructor);
        instrTypeMap.put(32, iTypeConstructor);
        instrTypeMap.put(35, iTypeConstructor);
        instrTypeMap.put(36, iTypeConstructor);
        instrTypeMap.put(37, iTypeConstructor);
        instrTypeMap.put(38, iTypeConstructor);
        instrTypeMap.put(39, iTypeConstructor);
        instrTypeMap.put(40, iTypeConstructor);
        instrTypeMap.put(43, iTypeConstructor);
        instrTypeMap.put(44, iTypeConstructor);
        instrTypeMap.put(45, iTypeConstructor);
        instrTypeMap.put(46, iTypeConstructor);
        instrTypeMap.put(47, iTypeConstructor);
        instrTypeMap.put(48, iTypeConstructor);
        instrTypeMap.put(51, iTypeConstructor);
        instrTypeMap.put(52, iTypeConstructor);
        instrTypeMap.put(53, iTypeConstructor);
        instrTypeMap.put(54, iTypeConstructor);
        instrTypeMap.put(55, iTypeConstructor);
        instrTypeMap.put(59, iTypeConstructor);
        instrTypeMap.put(60, iTypeConstructor);

        // Available J-type instructions
        instrTypeMap.put(0, jTypeConstructor);
        // Op codes 0 and 1 equal JType.OP_CALL and JType.OP_JMPI, the only keys in JType's display
        // map; routing any other op code to JType would make its getOpCodeAsString dereference
        // null.
        instrTypeMap.put(1, jTypeConstructor);

        // Available R-type instructions
        instrTypeMap.put(58, rTypeConstructor);

        // Available custom instructions
        instrTypeMap.put(50, customInstructionConstructor);
    }

    /*
     * (non-Javadoc)
     * @see monitor.architecture.generic.debugger.instruction.InstructionFactory
     *      #createInstruction(java.math.BigInteger, java.math.BigInteger)
     */
    @Override
    public Instruction createInstruction(BigInteger address, BigInteger word) {
        // op code is 6 bits in length
        int opCode = word.intValue() & 0x0000003F;
        // If instruction type is implemented, create an object of that instruction, otherwise, create an
        // invalid instruction.
        if (instrTypeMap.containsKey(opCode)) {
            try {
                // The raw Constructor returns Object, hence the cast; for example, word 0x7A gives
                // 0x7A & 0x3F = 58 and builds an RType, and word 0x40 gives op code 0 and builds a
                // JType.
                return (Instruction)(instrTypeMap.get(opCode)).newInstance(address, word);
            }
            catch (Exception e) {
                // Reflection failures, including an InvocationTargetException from a decoder
                // constructor, are rethrown unchecked, so this method never returns null.
                throw new RuntimeException(e);
            }
        }
        else {
            // For example, op code 2 has no entry and lands here, keeping the address and word for
            // display.
            return new InvalidInstruction(address, word);
        }
    }

}
