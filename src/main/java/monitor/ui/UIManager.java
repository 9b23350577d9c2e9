/*
 * Sets up the Swing look and feel and the flexdock docking and perspective system, then builds and
 * shows the main monitor window. init must run before run: it creates the component factory (main
 * and splash windows), the collections that hold registered dockables and event handlers, and the
 * user interface object. run then shows the splash, creates the main frame, and in turn
 * initialises the user interface, the registered dockables, the docking layout, the menus and the
 * toolbar. A failure at any of these steps disposes both windows and returns false. The class also
 * keeps an event table: each event id lazily gets one Action, and firing it calls every handler
 * registered for that id by reflection.
 */
package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MonitorWindow;
import monitor.ui.windows.SplashWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

public class UIManager {
	// Component IDs
	public static final String COMP_MAIN_WINDOW = "debug_client_main_window";
	public static final String COMP_SPLASH_WINDOW = "debug_client_splash_window";
	
	// Component factory
	private ComponentFactory compFactory;
	
	// Cursors
	private Cursor waitCursor;
	
	// Dockable windows
	private Vector<DockableWindow> dockableWindows;
	
	// User interface
	private MainWindow mainWndI;
	/**
	 * Created by init; getUserInterface hands it out as a UserInterface.
	 */
	private NUserInterface ui;

	// Events
	private Map<Object, EventIdInfo> eventMap;
	
	// Constants
	private static final String DOCKING_PERSISTENCE_KEY = "altera-nios-monitor";
	/**
	 * Name of the perspective that initDocking loads at startup.
	 */
	private static final String CURRENT_PERSPECTIVE_NAME = "monitor";
	/**
	 * Key in the persistent data under which the last file chooser directory is stored.
	 */
	private static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
	
	public ComponentFactory getComponentFactory() {
		return compFactory;
	}
	
	public MainWindow getMainWindow() {
		return mainWndI;
	}
	
	/**
	 * Returns null until a directory has been stored.
	 */
	public File getFileChooserCurrentDirectory() {
		String dir = Globals.gPersistentData.get(PROPERTY_FILE_CHOOSER_DIRECTORY);
		return dir != null ? new File(dir) : null;
	}
	
	/**
	 * The argument must not be null, since getCanonicalPath is called on it; if canonicalisation
	 * throws IOException, the stored directory is left as it was.
	 */
	public void setFileChooserCurrentDirectory(File fileChooserCurDir) {
		try {
			Globals.gPersistentData.set(PROPERTY_FILE_CHOOSER_DIRECTORY,
					fileChooserCurDir.getCanonicalPath());
		} catch (IOException e) {
			// Ignore
		}
	}
	
	public Cursor getWaitCursor() {
		return waitCursor;
	}
	
	public UserInterface getUserInterface() {
		return ui;
	}
	
	/**
	 * Returns false if the look and feel cannot be set (after showing an error dialog) or if
	 * preInit fails; a missing window constructor throws RuntimeException instead.
	 */
	public boolean init(String[] args) {
		compFactory = new ComponentFactory();
		try {
			compFactory.registerComponent(COMP_MAIN_WINDOW,
					MonitorWindow.class.getConstructor(String.class));
			compFactory.registerComponent(COMP_SPLASH_WINDOW,
					SplashWindow.class.getConstructor(String.class, String.class),
					"Starting the Intel FPGA Monitor Program...");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Error registering default components.", e);
		}
		
		try {
			javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		CustomLayoutStyle.register();
		initDocking();
		// These fields exist before ui.preInit is called, so registerDockable and the event
		// methods work from that point on.
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		dockableWindows = new Vector<DockableWindow>();
		eventMap = new HashMap<Object, EventIdInfo>();
		
		ui = new NUserInterface();
		if(!ui.preInit(args, this))
			return false;
		
		return true;
	}
	
	public boolean run() {
		// Create the main window
		JWindow splashWnd = (JWindow)compFactory.getComponent(COMP_SPLASH_WINDOW);
		if(splashWnd != null)
			splashWnd.setVisible(true);
		
		// The main window component must be a JFrame that also implements MainWindow, because it
		// is cast to both.
		JFrame mainFrame = (JFrame)compFactory.getComponent(COMP_MAIN_WINDOW);
		mainWndI = (MainWindow)mainFrame;
		mainFrame.setMinimumSize(MonitorWindow.MIN_SIZE);
		
		// Initialize the user interface and window
		if(!Globals.gUIManager.getUserInterface().init(mainFrame)) {
			mainFrame.dispose();
			if(splashWnd != null)
				splashWnd.dispose();
			return false;
		}
		
		// Only dockables registered before this point get a menu item and docking set up, and this
		// happens before the saved layout is applied.
		initDockables();
		
		if(!Globals.gUIManager.getUserInterface().initDockingLayout(mainWndI.getDockingPort())) {
			mainFrame.dispose();
			if(splashWnd != null)
				splashWnd.dispose();
			return false;
		}		
		
		if(!Menu.buildMenus(new MenuBuilder(mainWndI.getMainMenuBar()))) {
			mainFrame.dispose();
			if(splashWnd != null)
				splashWnd.dispose();
			return false;
		}
		
		if(!ToolBar.buildToolBar(new ToolBarBuilder(mainWndI.getMainToolBar()))) {
			mainFrame.dispose();
			if(splashWnd != null)
				splashWnd.dispose();
			return false;
		}
		
		mainFrame.setVisible(true);
		
		// The splash is disposed only after the main frame is visible.
		if(splashWnd != null)
			splashWnd.dispose();
		
		return true;
	}
	
	/**
	 * Appends in call order and does not check for duplicates; to be initialised, a window must be
	 * registered before run reaches initDockables.
	 */
	public void registerDockable(DockableWindow dockableWnd) {
		DockingManager.getDockable(dockableWnd.getPersistentId());
		dockableWindows.add(dockableWnd);
	}
	
	/**
	 * A read-only view backed by the live vector, so later registrations show through it.
	 */
	public List<DockableWindow> getRegisteredDockableWindows() {
		return Collections.unmodifiableList(dockableWindows);
	}
	
	/**
	 * Asks the factory for the component with this id, then asks DockingManager for that
	 * component's dockable.
	 */
	public Dockable getDockable(String id) {
		return DockingManager.getDockable(compFactory.getComponent(id));
	}
	
	/**
	 * The same Action instance is returned on every call with an equal id, because it is created
	 * only once per map key.
	 */
	public Action getEventAction(Object eventId) {
		return getEventInfo(eventId).action;
	}
	
	/**
	 * The handler must be a public method named methodName that takes (Object, ActionEvent),
	 * otherwise getMethod throws NoSuchMethodException. Handlers may be added before or after the
	 * Action has been fetched.
	 */
	public void registerEventHandler(Object eventId, Object instance, String methodName) throws NoSuchMethodException {
		EventIdInfo eventInfo = getEventInfo(eventId);
		eventInfo.eventHandlers.add(new EventHandler(
				instance, instance.getClass().getMethod(methodName, Object.class, ActionEvent.class)));
	}
	
	/**
	 * Starts from the parent, not from comp itself, and returns the nearest DockableWindow
	 * ancestor, or null if there is none.
	 */
	public static DockableWindow getDockableWindow(Component comp) {
		Component parent = comp.getParent();
		while(parent != null) {
			if(parent instanceof DockableWindow)
				break;
			parent = parent.getParent();
		}
		return (DockableWindow)parent;
	}
	
	/**
	 * Floating, the dockable factory, the persistence key and auto-persist are all configured
	 * before the perspective is loaded, so the load uses these settings.
	 */
	private void initDocking() {
		DockingManager.setFloatingEnabled(true);
		FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());
		DockingManager.setDockableFactory(new DockableFactory());
		DockingManager.setDefaultPersistenceKey(DOCKING_PERSISTENCE_KEY);
		DockingManager.setAutoPersist(true);
		
		PerspectiveManager pm = PerspectiveManager.getInstance();
		PerspectiveManager.setRestoreFloatingOnLoad(true);
		PerspectiveManager.setFactory(new PerspectiveFactory() {
			public Perspective getPerspective(String persistentId) {
				Perspective p = new Perspective(persistentId, persistentId);
				p.getInitialSequence(true);
				return p;
			}
		});
		
		pm.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
	}

	/**
	 * Each registered window gets a new check box item titled with the window's title, which is
	 * passed to its own initDocking.
	 */
	private void initDockables() {
		Iterator<DockableWindow> dockableWndIter = dockableWindows.iterator();
		while(dockableWndIter.hasNext()) {
			final DockableWindow dockableWnd = dockableWndIter.next();
			JCheckBoxMenuItem wndMenuItem = new JCheckBoxMenuItem(dockableWnd.getTitle());
			dockableWnd.initDocking(wndMenuItem);
		}
	}

	/**
	 * The Action created here captures eventId and, when fired, looks the id up again, so it sees
	 * handlers registered later.
	 */
	private EventIdInfo getEventInfo(Object eventId) {
		EventIdInfo eventInfo = eventMap.get(eventId);
		if(eventInfo == null) {
			Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					handleEvent(eventId, e);
				}
			};
			eventInfo = new EventIdInfo(action);
			eventMap.put(eventId, eventInfo);
		}
		return eventInfo;
	}
	
	/**
	 * Handlers run in registration order; an exception from any one of them is wrapped in
	 * RuntimeException and stops the rest.
	 */
	private void handleEvent(Object eventId, ActionEvent event) {
		EventIdInfo eventInfo = eventMap.get(eventId);
		if(eventInfo != null) {
			for(EventHandler eventHandler: eventInfo.eventHandlers) {
				try {
					eventHandler.method.invoke(eventHandler.instance, eventId, event);
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Pairs a receiver object with the reflected method that is invoked on it.
	 */
	private static class EventHandler {
		public final Object instance;
		public final Method method;
		
		public EventHandler(Object instance, Method method) {
			this.instance = instance;
			this.method = method;
		}
	}
	
	/**
	 * The per-id record: the list of handlers plus the single Action shared by everything bound to
	 * that id.
	 */
	private static class EventIdInfo {
		public final List<EventHandler> eventHandlers;
		public final Action action;
		
		public EventIdInfo(Action action) {
			eventHandlers = new Vector<EventHandler>(1);
			this.action = action;
		}
	}
}
