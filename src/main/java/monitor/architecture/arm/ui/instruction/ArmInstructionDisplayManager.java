/*
 * Plugs the ARM line renderer into the generic instruction display manager through the overridden
 * factory method.
 */
package monitor.architecture.arm.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;

/**
 * An ARM instruction display manager.
 */
public class ArmInstructionDisplayManager extends InstructionDisplayManager
{

   // Inherited from InstructionDisplayManager

   protected LineRenderer<? extends Instruction> createInstructionLineRenderer()
   {
      // Each call returns a fresh renderer instance.
      return new ArmInstructionLineRenderer();
   }

}
