package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the program's windows by ID. Each ID is registered with a constructor whose first
 * parameter is the ID, followed by the extra arguments given at registration. The component is
 * built on the first getComponent call and the same instance is returned afterwards.
 */
public class ComponentFactory {
	// Registered constructors and their extra arguments, by component ID
	private Map<String, Constructor<? extends Component>> constructors;
	private Map<String, Object[]> arguments;
	
	// Components already built, by component ID
	private Map<String, Component> components;
	
	public ComponentFactory() {
		constructors = new HashMap<String, Constructor<? extends Component>>();
		arguments = new HashMap<String, Object[]>();
		components = new HashMap<String, Component>();
	}
	
	/**
	 * @param id the component ID, also passed as the constructor's first argument
	 * @param constructor constructor that builds the component
	 * @param args the constructor's arguments after the ID
	 */
	public void registerComponent(String id, Constructor<? extends Component> constructor, Object... args) {
		constructors.put(id, constructor);
		arguments.put(id, args);
	}
	
	/**
	 * Returns null for an ID that was never registered. A constructor that fails is reported as a
	 * RuntimeException.
	 */
	public Component getComponent(String id) {
		Component comp = components.get(id);
		if(comp == null && constructors.containsKey(id)) {
			Object[] args = arguments.get(id);
			Object[] ctorArgs = new Object[args.length + 1];
			ctorArgs[0] = id;
			System.arraycopy(args, 0, ctorArgs, 1, args.length);
			try {
				comp = constructors.get(id).newInstance(ctorArgs);
			} catch(Exception e) {
				throw new RuntimeException("Error creating component " + id + ".", e);
			}
			components.put(id, comp);
		}
		return comp;
	}
}
