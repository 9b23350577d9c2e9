package monitor.architecture.generic.ui.instruction;

/**
 * Draws one line of the disassembly (a label, a source code line or an instruction) through a
 * line renderer context.
 *
 * @param <T> the kind of object shown on the line
 */
public interface LineRenderer<T> {

	/**
	 * Writes a representation of the object to the line.
	 *
	 * @param context the context that draws or measures the text
	 * @param obj the object to render
	 */
	public void render(LineRendererContext context, T obj);

}
