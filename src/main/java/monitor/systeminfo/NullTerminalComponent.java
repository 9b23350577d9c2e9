package monitor.systeminfo;

/**
 * The "no terminal" choice offered for every processor.
 */
public class NullTerminalComponent extends TerminalComponent {
    
    public NullTerminalComponent() {
        super("None");
    }
}
