/*
 * Terminal backend for Nios II systems that picks its transport from the project's terminal
 * connection. A semihosting component gets two in-memory character queues; any other component
 * gets an external terminal process whose output and input streams become termIn and termOut.
 * Launching also drains characters already waiting in a JTAG UART by reading its data register
 * through the debugger. The public setters and getters let other code install or reach these
 * streams and queues directly.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentLinkedQueue;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.host.NiosIIShell;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.SemihostTerminalComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public class NTerminal extends Terminal {
  protected OutputStream termOut;
  protected BufferedInputStream termIn;
  
  public NTerminal(Debugger debugger) {
    super(debugger);
  }
  
  public boolean launch() {
    if(!super.launch()) {
      return false;
    }
    
    // Runs only after the generic launch succeeded, and its result decides whether launch
    // succeeds.
    return clearAllCharacters();
  }
  
  protected boolean launchBackend() {
	// Without a terminal connection no backend starts and false is returned.
	if (Globals.gProject.getTerminalConnection() != null) {
      if(Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent() 
          instanceof SemihostTerminalComponent) {
        termInQueue = new ConcurrentLinkedQueue<Character>();
        termOutQueue = new ConcurrentLinkedQueue<Character>();
      }
      else {
        Process termProc;
        
        try {
          termProc = NiosIIShell.executeCommand(composeTerminalExecCommand()).start();
        } catch (IOException e) {
          Logger.error("ERROR: Could not start nios2-monitor-terminal.exe. (" + e + ")");
          return false;
        }
        
        termIn = new BufferedInputStream(termProc.getInputStream());
        termOut = termProc.getOutputStream();
      }
      return true;
	}
    return false;
  }
  
  protected BufferedInputStream getInputStream() {
    return termIn;
  }
  
  protected OutputStream getOutputStream() {
    return termOut;
  }
  
  public void setInputStream(BufferedInputStream bis) {
    termIn = bis;
  }
  
  public void setOutputStream(OutputStream os) {
    termOut = os;
  }
  
  public void setInputQueue(ConcurrentLinkedQueue<Character> iq) {
    termInQueue = iq;
  }
  
  public void setOutputQueue(ConcurrentLinkedQueue<Character> oq) {
    termOutQueue = oq;
  }
  
  public ConcurrentLinkedQueue<Character> getInputQueue() {
    return termInQueue;
  }
  
  public ConcurrentLinkedQueue<Character> getOutputQueue() {
    return termOutQueue;
  }
  
  protected void stopBackend() {
    try {
      if (termOut != null) {
        // Sends the ASCII control code 3 (Ctrl-C) to the terminal process's input. Nothing is sent
        // while termOut is null, as in semihost mode unless a stream was installed, and an I/O
        // failure is ignored.
        termOut.write(3);
        termOut.flush();
      }
    } catch (IOException e) {}    
  }
  
  protected boolean clearAllCharacters() {
	SystemComponentInterfaceConnection terminalConnection = Globals.gProject.getTerminalConnection(); 
    if (terminalConnection != null && 
        terminalConnection.getSlaveInterface().getComponent() 
          instanceof JTAGUARTTerminalComponent) {
      // Non-memory reads are switched on for the drain because the debugger's device-aware read
      // otherwise returns the unmapped value for device addresses. The old setting is restored on
      // both exits.
      boolean enableReadingNonMemoryDevicesOld = debugger.getMemory().getEnableReadingNonMemoryDevices();
      
      if(!enableReadingNonMemoryDevicesOld) {
        debugger.getMemory().setEnableReadingNonMemoryDevices(true);
      }
      
      BigInteger baseAddress = BigInteger.valueOf(terminalConnection.getBaseAddress());
      long startTime = System.currentTimeMillis();
      
      // The loop body returns on its first pass. The five-second limit only bounds the draining
      // reads, and true is returned even when it cuts them short.
      while(System.currentTimeMillis() - startTime < 5000) {
        try {
          BigInteger data   = debugger.readMemoryValues(baseAddress, 1, 4)[0];
          // Bits 16 to 31 of the data word are taken as the number of waiting characters, e.g.
          // 0x00038041 gives 3. Each further read of the register is taken to consume one
          // character.
          int       charsLeft = data.shiftRight(16).intValue() & 0xFFFF;
          
          while(charsLeft > 0 && System.currentTimeMillis() - startTime < 5000) {
            debugger.readMemoryValues(baseAddress, 1, 4);
            --charsLeft;
          }
          
          debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);

          return true;
        } catch (DebuggerException e) {
          debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);
          Logger.error("Could not read JTAG UART. Is the FPGA programmed?");
          return false;
        }
      }
    }
    
    // Connections that are not a JTAG UART need no draining.
    return true;
  }
  
  private static String[] composeTerminalExecCommand() {
    String cmd1 = null;
    String cmd2 = null;
    String cmd3 = null;
    
    if (Globals.gProject.getTerminalConnection() != null && 
        Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent() 
          instanceof JTAGUARTTerminalComponent) {
    	// The command is the terminal program under the Quartus root's bin64 directory, followed
    	// by the cable name and the JTAG hub instance ID as arguments.
    	cmd1 = Globals.gHost.getQuartusRootDir() + "/" + "bin64" + "/" + "nios-monitor-terminal";
      	cmd2 = Globals.gProject.getCableName();
      	cmd3 = String.valueOf(((JTAGUARTTerminalComponent)Globals.gProject
      		  .getTerminalConnection().getSlaveInterface().getComponent()).getJTAGHubInstanceID());
    }
    else {
      // Any other connection yields a one-element command holding an empty string.
      return new String[] {""};
    }
    
    return new String [] {cmd1, cmd2, cmd3};
  }
}
