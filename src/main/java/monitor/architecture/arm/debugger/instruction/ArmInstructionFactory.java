/*
 * Builds instruction objects through reflection. The constructor looks up GeneralInstruction's
 * (address, word) constructor and stores it under key 0. createInstruction invokes it for every
 * word, so each Arm instruction it makes is a GeneralInstruction.
 */
package monitor.architecture.arm.debugger.instruction;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;

public class ArmInstructionFactory implements InstructionFactory {


  public ArmInstructionFactory() {
    Constructor generalConstructor;
    try {
      generalConstructor = GeneralInstruction.class.getConstructor(BigInteger.class, BigInteger.class);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    // Key 0 is the only entry, and createInstruction always reads that key.
    instrTypeMap.put(0, generalConstructor);
  }


  @Override
  public Instruction createInstruction(BigInteger address, BigInteger word) {
    try {
      // every word is created as a general instruction
      return (Instruction) instrTypeMap.get(0)
                                       .newInstance(address, word);
    } catch (Exception e) {
      // Reflection failures, including exceptions thrown inside the constructor, are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }


  protected final Map<Integer, Constructor> instrTypeMap = new HashMap<Integer, Constructor>();
}
