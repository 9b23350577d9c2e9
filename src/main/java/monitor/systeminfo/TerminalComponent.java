/*
 * A component type that adds nothing beyond a named system component.
 */
package monitor.systeminfo;

public class TerminalComponent extends SystemComponent {
    
    public TerminalComponent(String name) {
        super(name);
    }
}
