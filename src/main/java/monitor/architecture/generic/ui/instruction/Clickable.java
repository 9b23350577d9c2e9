package monitor.architecture.generic.ui.instruction;

/**
 * A hoverable that acts when it is clicked. The disassembly view shows a hand cursor over it.
 */
public abstract class Clickable extends Hoverable {

	/** Called when the span is clicked. */
	public abstract void clicked();

}
