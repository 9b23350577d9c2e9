/*
 * Main application frame: it builds a menu bar, a non-floating toolbar and a flexdock docking
 * port, stacks the toolbar above the port, packs and centres itself, and exposes these parts
 * through MainWindow. Disposing it also ends the program.
 */
package monitor.ui.windows;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;
import org.jdesktop.layout.GroupLayout;

// VCE-ignore
public class MonitorWindow extends JFrame implements MainWindow {
	
	public static final Dimension MIN_SIZE = new Dimension(700, 450);
	public static final Dimension DEFAULT_SIZE = new Dimension(900, 600);
	
	private DockingPort dockingPort;
	private JToolBar toolBar;
	private String status;
	
	private JMenuBar menuBar;

	/**
	 * Order matters: initComponents installs the menu bar, initLayout creates the port and toolbar
	 * and packs, and only then is the frame size known for centring.
	 */
	public MonitorWindow(String id) {
		MonitorWindow.this.setIconImage(new ImageIcon(monitor.ui.windows.MonitorWindow.class.getResource("/monitor/ui/icons/chip.gif")).getImage());
		
		initComponents();
		initLayout();
		centerOnScreen();
	}

	@Override
	public DockingPort getDockingPort() {
		return dockingPort;
	}
	
	@Override
	public JMenuBar getMainMenuBar() {
		return menuBar;
	}
	
	@Override
	public JToolBar getMainToolBar() {
		return toolBar;
	}
	
	@Override
	public JFrame getFrame() {
		return this;
	}
	
	@Override
	public void setTitleText(String title) {
		setTitle(title);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		// Terminates the JVM with status 0 right after disposing, so no caller code after
		// dispose() runs.
		System.exit(0);
	}
	
	private void centerOnScreen() {
		// Center the window
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		Rectangle thisRect = getBounds();
		// Example: on a 1920x1080 screen a 900x600 frame gets x = (1920-900)/2 = 510 and y =
		// (1080-600)/2 = 240.
		thisRect.x = (screenSize.width  - thisRect.width) / 2;
		thisRect.y = (screenSize.height - thisRect.height) / 2;
		setBounds(thisRect);
	}

	private void initLayout() {
		// This is the docking component (the heart of the IDE)
        DefaultDockingPort defDockingPort = new org.flexdock.docking.defaults.DefaultDockingPort();
        dockingPort = defDockingPort;
        
        toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);

		GroupLayout layout = new GroupLayout(getContentPane());
	    getContentPane().setLayout(layout);
	    // The gap with zero minimum and DEFAULT_SIZE preferred width keeps the packed content at
	    // least 900 wide while still letting it stretch.
	    layout.setHorizontalGroup(
	            layout.createParallelGroup()
	                .add(toolBar)
	                .add(defDockingPort)
	                .add(0, MonitorWindow.DEFAULT_SIZE.width, Short.MAX_VALUE)
	        );
	    // -2 is the GroupLayout preferred-size constant, so the toolbar keeps its preferred height
	    // and the docking port fills the rest; the parallel gap gives a preferred height of at
	    // least 600.
	    layout.setVerticalGroup(
	            layout.createParallelGroup()
	                .add(layout.createSequentialGroup()
	                    .add(toolBar, -2, -2, -2)
	                    .add(defDockingPort)
	                )
	                .add(0, MonitorWindow.DEFAULT_SIZE.height, Short.MAX_VALUE)
	        );
	    pack();
	}
	
	private void initComponents() {
		menuBar = new JMenuBar();

		// The close button has no built-in effect; in this class it is dispose that closes the
		// frame and exits.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Intel FPGA Monitor Program");
        // The null layout is temporary; initLayout replaces it with a GroupLayout on the same
        // content pane.
        getContentPane().setLayout(null);
        setJMenuBar(menuBar);
        pack();

	}
	
}
