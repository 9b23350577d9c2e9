/*
 * Plugs the Nios II instruction line renderer into the generic display manager, which stores it at
 * index 2 to draw instruction lines.
 */
package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;

/**
 * Instruction display manager for NiosII processor.
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {

	@Override
	protected LineRenderer<? extends Instruction> createInstructionLineRenderer() {
		// Built on the first getLineRenderer call, together with the label and source code
		// renderers.
		return new NInstructionLineRenderer();
	}

}
