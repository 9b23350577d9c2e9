/*
 * A Swing panel that lists the names of components reachable from the project CPU's master
 * interfaces, runs a command-line script to list design nodes, and filters those nodes by a chosen
 * component name. Button handlers wired in initComponents call private helpers. List Nodes fills
 * nodesList and caches the kept lines in nodesStringList. Show devices fills devicesList. Filter
 * by Device rebuilds nodesList from that cache using the devicesList selection, so it gives an
 * empty list until List Nodes has run. As a session listener the panel attaches itself to the
 * debugger when a session starts and detaches when it ends, and each debug callback does nothing.
 */
package monitor.ui.view.codebug;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.systeminfo.SystemComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemComponentMasterInterface;
import monitor.ui.components.FileChooser;
import monitor.ui.components.ScrollPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class CoDebugView extends JPanel implements SessionListener, DebugEventListener {
	
	/**
	 * Holds the filtered output lines from the most recent List Nodes run. It stays empty until
	 * listNodes has completed its read loop once.
	 */
	private List<String> nodesStringList = new ArrayList<String>();
	/**
	 * Created once in the constructor and reused by every Browse click, so the chooser keeps its
	 * current directory from one dialog to the next.
	 */
	private JFileChooser sofFileChooser;
	 /** Creates new form CoDebugView */
    public CoDebugView() {
        // Must run first: it creates every component that the handlers and the chooser setup below
        // rely on.
        initComponents();
        //Setup the sof file chooser
        sofFileChooser = new FileChooser();
        sofFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        sofFileChooser.setAcceptAllFileFilterUsed(true);
        sofFileChooser.setDialogTitle("Select sample program save directory");
        sofFileChooser.setApproveButtonText("OK");
        sofFileChooser.setMultiSelectionEnabled(false);
    }

    /* Code that should be run when a debugging session starts */
	@Override
	public void onSessionPreStart() {
		//do nothing 
	}
	
	@Override
	public void onSessionStart() {
		// Registers with whichever debugger the session manager holds when the session starts;
		// onSessionEnd undoes this registration.
		Globals.gDebuggingSessionManager.getDebugger().addDebugEventListener(this);
	}
	
	/* Code that should be run when a debugging session ends */
	@Override
	public void onSessionPreEnd() {
		//do nothing
	}

	@Override
	public void onSessionEnd() {
		// Removes the registration made in onSessionStart, so the view gets no debug events once
		// the session has ended.
		Globals.gDebuggingSessionManager.getDebugger().removeDebugEventListener(this);
	}
	
	/* Code that should be run when a debugging session is cleared */
	@Override
	public void onSessionClear() {
		//do nothing
	}
	
	/* Code that should be run when a DebugEvent occurs */	
	@Override
	public void onDebugActionStart(Debugger debugger) {
		// Do nothing
	}
	
	@Override
	public void onDebugActionEnd(Debugger debugger) {
		//do nothing
	}
	
	@Override
	public void onSingleStepStart(Debugger debugger) {
		// do nothing
	}

	@Override
	public void onSingleStepEnd(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onContinueStart(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		//do nothing
		
	}
	
	@Override
	public void onStepIntoStart(Debugger debugger) {
		//Do Nothing
		
	}
		
	@Override
	public void onStepIntoEnd(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onStepOverStart(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onStepOverEnd(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onStepOutStart(Debugger debugger) {
		//do nothing
		
	}
	
	@Override
	public void onStepOutEnd(Debugger debugger) {
		//do nothing
		
	}
	
	private void listNodes() {
		
		String nodesTclFile = "\"C:/Documents and Settings/devuser/Desktop/codesign/DE2_Basic_Computer/getNamesTest.tcl\"";

		// The command is later split on each single space into separate process arguments, so
		// every space in this string starts a new argument.
		String command = "quartus_sh -t " + nodesTclFile;
		
		Vector<String> nodesVector = new Vector<String>();
		
		// Echoes the command line to standard output for tracing.
		System.out.println(command);
		
		try {
			// The error stream goes straight to the console, so the tool cannot block on a full
			// error pipe while standard output is read.
			Process p = new ProcessBuilder(command.split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // read the output from the command
            String s;
            // The new model is installed only after the process has started, so if start throws,
            // nodesList keeps its previous contents.
            DefaultListModel model = new DefaultListModel();
            nodesList.setModel(model);
            boolean outputReached = false;
            // Each readLine waits until the tool writes a line or closes its output, so this
            // method returns only after the tool's output ends.
            while ((s = stdInput.readLine()) != null) {
            	// Any line containing "Info:" anywhere is dropped, e.g. "Info: Command ..." is
            	// skipped, while other lines go both to the visible list and to the cache.
            	if (!s.contains("Info:")){
            		model.addElement(s);
            		nodesVector.add(s);
            	}
           
            }
            
            // The cache is replaced only after the whole loop, so if reading throws partway,
            // nodesStringList keeps the previous run while nodesList shows the partial new one.
            nodesStringList = nodesVector;
            
            // The error stream was redirected above, so nothing is left to read here.
            while ((s = stdError.readLine()) != null) {
                System.out.println(s);
            }
			
		} catch (IOException  e){
			// Failure to start the tool or to read its output is only logged, and the cached node
			// list stays as it was.
			Logger.error("Error running SignalTap: (" + e + ")");
		}
	}

	/**
	 * Rebuilds nodesList from the cached lines of the last List Nodes run; before any run the
	 * cache is empty and the list ends up empty.
	 */
	private void listNodesFilterByDevice(String device){
		DefaultListModel model = new DefaultListModel();
        nodesList.setModel(model);
        String s;
        // Stops at the end of the cache or at the first null entry; lines cached by listNodes come
        // from readLine and are never null.
        for (int j = 0; j < nodesStringList.size() && (s = nodesStringList.get(j)) != null; j++){
        	// A line is kept only if it contains "|" + device + ":", so device "uart" matches
        	// "top|uart:u0" but not "top|uart_0:u0".
        	if (!s.contains("Info:") && s.contains("|" + device + ":")){
        		model.addElement(s);
        			} 
        }
        
	}
	
	@Override
	public void onSystemReset(Debugger debugger) {
		//do nothing
		
	}
	
	/**
	 * Reads the trace file line by line, prints each line to standard output, closes the reader,
	 * and returns null on every path; an IOException is caught and ignored.
	 */
	private String[] readTappedValues(){
		  
		String outFile = "C:/Documents and Settings/devuser/Desktop/codesign/cycle_trace.out";
		try{

			BufferedReader in = new BufferedReader(new FileReader(outFile));
			String str;
			
			while ((str = in.readLine()) != null){
				System.out.println(str);
			     
			}
		
			in.close();
		}	catch (IOException e){
			
		}
		
	  return null;
	}
	
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        scrollPane = new ScrollPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        textArea = new JTextArea();
        OKButton = new JButton();
        jScrollPane2 = new JScrollPane();
        nodesList = new JList();
        listNodesButton = new JButton();
        showDevicesButton = new JButton();
        jScrollPane3 = new JScrollPane();
        devicesList = new JList();
        filterButton = new JButton();
        jPanel2 = new JPanel();
        browseForSofFileButton = new JButton();
        sofFileText = new JTextField();

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));

        textArea.setColumns(20);
        textArea.setRows(5);
        jScrollPane1.setViewportView(textArea);

        OKButton.setText("OK");
        OKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OKButtonActionPerformed(evt);
            }
        });

        // Placeholder items stay visible until List Nodes or Filter by Device swaps in a new
        // model.
        nodesList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane2.setViewportView(nodesList);

        listNodesButton.setText("List Nodes");
        listNodesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                listNodesButtonActionPerformed(evt);
            }
        });

        showDevicesButton.setText("Show devices");
        showDevicesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showDevicesButtonActionPerformed(evt);
            }
        });

        // Placeholder items stay until Show devices installs the real list; selecting one and
        // pressing Filter by Device filters by its text, e.g. "Item 2".
        devicesList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane3.setViewportView(devicesList);

        filterButton.setText("Filter by Device");
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                filterButtonActionPerformed(evt);
            }
        });

        jPanel2.setBorder(BorderFactory.createTitledBorder("Locate sof file"));

        browseForSofFileButton.setText("Browse...");
        browseForSofFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseForSofFileButtonActionPerformed(evt);
            }
        });

        // This placeholder text stays until the user approves a file in the chooser.
        sofFileText.setText("jTextField1");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(sofFileText, GroupLayout.PREFERRED_SIZE, 203, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(browseForSofFileButton)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(sofFileText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(browseForSofFileButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each add(n, n, n) is a fixed gap whose minimum, preferred and maximum sizes are equal,
        // and components given PREFERRED_SIZE bounds keep their preferred width instead of
        // stretching.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                        .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                            .add(414, 414, 414)
                            .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE))
                        .add(jPanel1Layout.createSequentialGroup()
                            .add(18, 18, 18)
                            .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                .add(jPanel1Layout.createSequentialGroup()
                                    .add(showDevicesButton)
                                    .add(26, 26, 26)
                                    .add(listNodesButton)
                                    .add(114, 114, 114)
                                    .add(OKButton))
                                .add(jPanel1Layout.createSequentialGroup()
                                    .add(jScrollPane3, GroupLayout.PREFERRED_SIZE, 251, GroupLayout.PREFERRED_SIZE)
                                    .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(jPanel1Layout.createSequentialGroup()
                                            .add(18, 18, 18)
                                            .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 205, GroupLayout.PREFERRED_SIZE))
                                        .add(jPanel1Layout.createSequentialGroup()
                                            .add(29, 29, 29)
                                            .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                            .add(129, 129, 129)))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(48, 48, 48)
                        .add(filterButton)))
                .addContainerGap(161, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.UNRELATED))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(50, 50, 50)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(showDevicesButton)
                            .add(listNodesButton)
                            .add(OKButton))))
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(filterButton)
                        .add(94, 94, 94))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 108, Short.MAX_VALUE)
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(156, 156, 156))))
        );

        // jPanel1 becomes the view of scrollPane, so the fixed-size form can scroll when the panel
        // is smaller than it.
        scrollPane.setViewportView(jPanel1);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // scrollPane keeps its preferred width, and the trailing container gap takes up any extra
        // horizontal space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(scrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically scrollPane prefers 641 and may grow without limit, so it fills the full
        // height of this panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 641, Short.MAX_VALUE)
        );
    }

    /**
     * Runs the setup script through the tool with standard error merged into standard output,
     * echoes every output line to the console, then reads the trace file.
     */
    private void OKButtonActionPerformed(ActionEvent evt) {
    	 //Running tcl setup script
    	String directoryOfSampleFile = "C:/Documents and Settings/devuser/Desktop/codesign";
		String command = "quartus_stp " + "-t " + "\"" + directoryOfSampleFile + "/" + "test_script.tcl";
		String s = null;
		
		try {	
						
            // Errors are merged into standard output, so the script cannot block on a full error
            // pipe while standard output is read.
            Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // read the output from the command
            while ((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            
            // The error stream was redirected above, so nothing is left to read here.
            while ((s = stdError.readLine()) != null) {
                System.out.println(s);
            }
			
		} catch (IOException  e){
			Logger.error("Error running SignalTap: (" + e + ")");
		}
        	
    // Sits after the try/catch, so the trace file is read even when the script could not be
    // started; the returned value is not used.
    readTappedValues();	
    }

    private void listNodesButtonActionPerformed(ActionEvent evt) {
    	listNodes();
    }

    private void listAllDevices(){
    	
    	// A component is added once per slave connection that reaches it, so a component connected
    	// to several master interfaces appears several times in the list.
    	ArrayList<SystemComponent> addressableComponents = new ArrayList<SystemComponent>();
    	
    	//Obtain list of addressable components in the system from the CPU interfaces connections:
    	ArrayList<SystemComponentMasterInterface> masterInterfaces = Globals.gProject.getCPU().getMasterInterfaces();
    	// The order is master-interface order first, then connection order within each interface,
    	// and this is the order shown in devicesList.
    	for (SystemComponentMasterInterface masterInterface : masterInterfaces){
    		ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();
    		for (SystemComponentInterfaceConnection connection : connections){
    			addressableComponents.add(connection.getSlaveInterface().getComponent());
    		}
    	}
    	
    	//Populate the list content
    	DefaultListModel model = new DefaultListModel();
    	// Replaces the whole model, so each Show devices click discards the previous list and any
    	// selection in it.
    	devicesList.setModel(model);
    	
    	for (SystemComponent component : addressableComponents){
    		model.addElement(component.getName());
    	}
    	
    }
    
    
    private void showDevicesButtonActionPerformed(ActionEvent evt) {
    	listAllDevices();
    }

    private void filterButtonActionPerformed(ActionEvent evt) {
    	// With JList's default selection mode several rows may be selected; getSelectedValue then
    	// returns the one with the lowest index.
    	Object selectedValue = devicesList.getSelectedValue();
    	// nothing to filter by when no device is selected
    	if (selectedValue == null) {
    		return;
    	}
    	// The displayed name, via toString, is the text that the node filter matches.
    	String deviceSelected = selectedValue.toString();
    	listNodesFilterByDevice(deviceSelected);
    }

    private void browseForSofFileButtonActionPerformed(ActionEvent evt) {
    	// Results other than approve and cancel, such as a dialog error, match no case and leave
    	// the text field unchanged.
    	switch (sofFileChooser.showOpenDialog(this)) {
        case JFileChooser.APPROVE_OPTION:
            try {
                // getCanonicalPath can throw IOException; in that case an error dialog is shown
                // and the method returns before moving the caret.
                sofFileText.setText(sofFileChooser.getSelectedFile().getCanonicalPath());
            }   
            catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")", "Nios II System Configuration", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Moving the caret to the end scrolls the field so that the file name at the end of a
            // long path is visible.
            sofFileText.setCaretPosition(sofFileText.getText().length());
            break;
        case JFileChooser.CANCEL_OPTION:
            break;
    }
    }
    
    // Variables declaration
    JButton OKButton;
    JButton browseForSofFileButton;
    /**
     * Its model is replaced by listAllDevices, and its selected value decides what Filter by
     * Device shows.
     */
    JList devicesList;
    JButton filterButton;
    JPanel jPanel1;
    JPanel jPanel2;
    JScrollPane jScrollPane1;
    JScrollPane jScrollPane2;
    JScrollPane jScrollPane3;
    JButton listNodesButton;
    /**
     * Both listNodes and listNodesFilterByDevice install a fresh model here, so each call replaces
     * whatever the list showed before.
     */
    JList nodesList;
    JScrollPane scrollPane;
    JButton showDevicesButton;
    JTextField sofFileText;
    JTextArea textArea;
    // End of variables declaration

}
