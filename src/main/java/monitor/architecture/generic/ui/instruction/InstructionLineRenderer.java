package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Base of the architecture line renderers that draw a disassembled instruction from its display
 * info.
 */
public abstract class InstructionLineRenderer implements LineRenderer<Instruction> {

}
