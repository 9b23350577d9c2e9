package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Gives the line renderers of the disassembly for each line type: 0 is a label line, 1 a source
 * code line and 2 an instruction line, drawn by the architecture's instruction line renderer.
 */
public abstract class InstructionDisplayManager {

	/** Renderers indexed by line type, made on first use. */
	protected LineRenderer<?>[] lineRenderers;

	/**
	 * Gets the renderer for the given line type.
	 *
	 * @param type the line type (0 label, 1 source code, 2 instruction)
	 * @return the line renderer
	 */
	public LineRenderer<?> getLineRenderer(final int type) {
		if (lineRenderers == null) {
			lineRenderers = new LineRenderer<?>[] {
					new LabelLineRenderer(),
					new SourceCodeLineRenderer(),
					createInstructionLineRenderer() };
		}
		return lineRenderers[type];
	}

	/**
	 * Creates the architecture's instruction line renderer.
	 *
	 * @return the renderer of instruction lines
	 */
	protected abstract LineRenderer<? extends Instruction> createInstructionLineRenderer();

}
