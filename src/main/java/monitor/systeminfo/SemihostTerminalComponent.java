package monitor.systeminfo;

/**
 * The ARM semihosting terminal: text goes through the debugger connection instead of a device.
 */
public class SemihostTerminalComponent extends TerminalComponent {
    
    public SemihostTerminalComponent(String name) {
        super(name);
    }
}
