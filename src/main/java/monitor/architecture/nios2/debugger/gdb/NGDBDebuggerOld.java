package monitor.architecture.nios2.debugger.gdb;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.logging.Level;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.architecture.nios2.debugger.trace.NTrace;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.NoProgram;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.SystemIDComponent;

/**
 * Starts nios2-gdb-server as a child process and reads its output until a success line appears. It
 * then connects over TCP at basePortNumber + gdbConnectionPortOffset. Symbols and source code are
 * loaded once per instance and reused by later sessions and resets.
 */
public abstract class NGDBDebuggerOld extends GDBDebugger {

    ////////////////////////////////////////
    // Protected instance fields
    ////////////////////////////////////////

    /**
     * Reference to a GDB process
     */
    protected Process gdbProc;


    ////////////////////////////////////////
    // Private instance fields
    ////////////////////////////////////////

    /**
     * Flag indicating whether the in-memory symbols have been initialized for the first time
     */
    private boolean symbolsInitialized;
    
    /**
     * Flag indicating whether the source code in memory has been initialized for the first time
     */
    private boolean sourceCodeInitialized;

    
    ////////////////////////////////////////
    // Protected instance fields
    ////////////////////////////////////////

    /**
     * Has the debugger reset the system (as opposed to it being reset externally)?
     */
    protected boolean resetting;
    
    /**
     * The GDB connection port offset 
     */
    protected int gdbConnectionPortOffset = Connection.detectAvailablePort(basePortNumber, basePortNumber + 1000);

    
    ////////////////////////////////////////
    // Class constants
    ////////////////////////////////////////

    /**
     * Maximum number of connection ports per cable
     */
    public static final int DEFAULT_MAX_PORTS_PER_CABLE = 10;

    
    ////////////////////////////////////////
    // Inherited methods
    ////////////////////////////////////////

    @Override
    public boolean startSession() {
        // Create a connection to the GDB server
        if (!createConnection(gdbConnectionPortOffset))
            // Connection error message already logged. No need for further error handling.
            return false;

        // Initialize the debugger objects
        boolean initResult;
        // The two partial initializations differ only in the last flag. It is true when there is
        // no program and false for connect-only.
        if (Globals.gProject.getProgram() instanceof NoProgram) {
            //
            // When there is no program in a processor we only do a partial initialization.
            //
            initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, true);
        } else if (isConnectOnly) {
            //
            // When only connecting to a processor the last debugger object is left out.
            //
            initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, false);
        } else {
            // Full debugger initialization
            initResult = initDebuggerObjects();
        }
        // On failure the new connection is closed before returning, so nothing stays connected
        // after a failed start.
        if (!initResult) {
            // Initialization error message already logged. No need for further error handling.
            disconnectConnection();
            setStatus("Init error");
            return false;
        }

        // Set status to paused
        setStatus("Paused");

        // The base session start runs only after connecting and initializing have both succeeded.
        return super.startSession();
    }

    @Override
    public boolean loadProgram(boolean connectOnly) {
        // With no program, this is forced true. composeGDBExecCommand then drops the SREC
        // argument, and the three pause messages below count as success.
        isConnectOnly = connectOnly || Globals.gProject.getProgram() instanceof NoProgram;

        try {
            // Set the status to loading
            setStatus("Loading");

            // Call the GDB server.
            ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(composeGDBExecCommand());
            
            // Spawn the new GDB process
            gdbProc = gdbProcBuilder.start();

            // Read the stream to see how it went
            BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
            // Loop until the stream ends or the server reports success
            String msgs = "";
            String str;
            boolean verifyFailed = false;
            boolean HPSLoadFailed = false; 
            // readLine blocks until the server prints a line or closes its output. On success the
            // reader is left open, and the process stays referenced by gdbProc.
            while ((str = gdbIn.readLine()) != null) {
                // Append a newline character if it's not the first line
                if (msgs.length() > 0)
                    msgs += "\n";
                    
                msgs += str;
                
                // We break at the first sign of success
                if (str.startsWith("Starting GDB Server.") || str.startsWith("Verified OK") ||
                    (isConnectOnly && str.startsWith("Resetting and pausing target processor: OK")) ||
                    (isConnectOnly && str.startsWith("Processor is already paused")) ||
                    (isConnectOnly && str.startsWith("Pausing target processor: OK")))
                    break;
                
                // Remember any failures
                else if (str.startsWith("Verify failed")) {
                    // A verify failure does not stop reading. It is only reported if the output
                    // later ends without any success line.
                    verifyFailed = true;
                }
                else if (str.startsWith("Error: System Power") || str.startsWith("Error: Debug Power") ||
                         str.startsWith("Error: Quartus II 64-Bit Programmer was unsuccessful"))
                    HPSLoadFailed = true; 
            }
            
            // A null line means the output ended with no success line. Apart from an exception,
            // this is the only failure path.
            if (str == null) {
                gdbIn.close();
                Logger.error(msgs);
                
                if (verifyFailed) {
                    Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
                    Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
                    Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
                    Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
                }
                if (HPSLoadFailed) {
                    Logger.error("Loading failed. Please configure the HPS by selecting");
                    Logger.error("\"Actions\" -> \"Configure HPS...\" then try again.");
                }
                setStatus("Error");
                return false;
            }
            
            // On success, the collected server output is logged in PROG_OUTPUT_COLOR.
            Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
            // Set our status as loaded
            setStatus("Loaded");
            return true;
        } catch (Exception e) {
            // Any exception from starting the process or reading its output ends here, with status
            // Error.
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            return false;
        }
    }

    /**
     * If the current PC holds a breakpoint of type 0, 4 or 5, it is first stepped over with "s",
     * so that "c" moves past it. Returns true when the run ended by a user halt or a forced
     * disconnect.
     */
    @Override
    protected boolean continueAction(boolean updateUI) throws DebuggerException {
        // Check if any breakpoint or watchpoints are set at the current PC
        BigInteger curPC = registers.getValue(registers.getProgramCounter());
        
        // create temporary copy of the register values before continuing action
        Registers origRegisters = registers;
        // Stop-reply values during the run go into this fresh copy. The finally block puts the
        // original set back whether the loop ends normally or by exception.
        registers = createRegisters();
        registers.copyRegisters(origRegisters);
        
        try {
            boolean done = false;
            do {
                // curPC is updated after every STOP reply, so each repeat of the loop checks the
                // new address.
                if (breakpoints.hasBreakpoint(0, curPC) ||
                    breakpoints.hasBreakpoint(4, curPC) ||
                    breakpoints.hasBreakpoint(5, curPC)) {
                    // Single step the instruction that has the breakpoint set
                    String response = gdbConn.sendCommand("s");
                    // Parse the stop reply packet to find out why we stopped
                    StopReplyPacketType type = parseStopReplyPacketType(response);
                    // The step reply is only logged. The loop still sends "c" after EXITED or
                    // TERMINATED, and a STOP reply falls through silently.
                    switch (type) {
                        case EXITED:
                            Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has exited.");
                            break;

                        case TERMINATED:
                            Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has terminated.");
                            break;

                        case UNKNOWN:
                        	// Only display an error if this wasn't caused by a forced halt.
                        	if (!forcedHalt)
                        		Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
                            break;
                    }
                }

                // Continue to next breakpoint/watchpoint/exception if we're not currently at one.
                String response = gdbConn.sendCommand("c");

                // Was the stop caused by a GDB disconnect?
                if (forcedDisconnect) {
                    // This is cleared so the next continue is not taken for a disconnect. It
                    // returns from inside the try: registers are still restored, but
                    // refreshAllValues and the forcedHalt reset are skipped.
                    forcedDisconnect = false;
                    return true;
                }

                // Parse the stop reply packet to find out why we stopped
                StopReplyPacketType type = parseStopReplyPacketType(response);
                switch (type) {
                    case STOP:
                        // Extract register values from the stop reply packet
                        BigInteger[] regValues = extractStopReplyRegisterValues(response);
                        // Without register values, the loop ends with an error.
                        if (regValues != null) {
                            // Update all of the register values
                            ((NGDBRegisters)registers).updateAllValues(regValues, updateUI);
                            
                            // update the expression evaluator with the new register values
                            expressionEvaluator.updateRegisterValues(registers);
                            expressionEvaluator.refreshValues();
                            
                            curPC = registers.getValue(registers.getProgramCounter());
                            
                            String curPCStr = Globals.gProject.getArch().convertMemoryAddressValueToString(
                                curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                            // Did we get here as a result of the user halting the program?
                            if (forcedHalt) {
                                Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                                done = true;
                                break;
                            }

                            // Test break point conditions and update their hit counts
                            Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
                            // Only NO_HIT and HIT_AND_HALT end the loop. Any other result leaves
                            // done false, so "c" is sent again from the new PC.
                            if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
                                // No breakpoint was hit, so check whether the current PC is at a break instruction
                                Instruction instr;
                                try {
                                    instr = disassembler.disassemble(curPC);
                                } catch (InstructionAddressException e) {
                                    // Disassembly failures leave continueAction unchecked, after
                                    // the finally block restores the registers.
                                    throw new RuntimeException(e);
                                } catch (MemoryAddressException e) {
                                    throw new RuntimeException(e);
                                }
                                
                                // Check if this is a break instruction
                                if ((instr instanceof RType) && (((RType)instr).getOpCodeExtId() == 0x34)) {
                                    // The program executed a software breakpoint
                                    if (updateUI)
                                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software breakpoint @ " + curPCStr);
                                    done = true;
                                    break;
                                } else {
                                    // If we got here, the debugger has stopped at an address that is not a break
                                    // instruction and no breakpoints have been hit.
                                    if (updateUI)
                                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
                                    done = true;
                                    break;
                                }
                            } else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
                                Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                                // An empty condition string adds no condition suffix. Type 5
                                // breakpoints halt without a console message.
                                String conditionStr = breakpointCondition.getSingleLineExpressionString();
                                
                                // Unless the breakpoint is of type 5, print a breakpoint message to the console
                                if (breakpointTestResult.breakpoint.getType() != 5 && updateUI)
                                    Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
                                
                                done = true;
                            }

                        } else {
                            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
                            done = true;
                        }
                        break;

                    case EXITED:
                        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
                        done = true;
                        break;

                    case TERMINATED:
                        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
                        done = true;
                        break;

                    case UNKNOWN:
                    	// Only display an error if this wasn't caused by a forced halt
                    	if (!forcedHalt)
                    		Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
                        done = true;
                        break;
                }

            } while (!done);
        } finally {
            // restore original register values and free the temporary register set
            registers = origRegisters;
        }

        // The restored set is refreshed only after the loop has ended, whatever stopped it.
        registers.refreshAllValues(updateUI);

        // Reset the forced halt flag and return
        boolean cachedForcedHalt = forcedHalt;
        // The flag is cleared for the next run. The cached value reports whether this run ended by
        // a user halt.
        forcedHalt = false;

        return cachedForcedHalt;
    }
    
    @Override
    public boolean resetSystem() {
        // While this is true, initSymbols and initSourceCode do not log their reuse messages. It
        // is cleared on the read-failure path and after a successful re-initialization.
        resetting = true;

        // Disconnect any existing connection
        if (areDebugActionsInProgress()) {
            // forcedDisconnect is set before stopExec, so the continue loop returns quietly
            // instead of reporting the stop.
            try {
                // Flag a forced disconnect so we don't report anything to the console
                forcedDisconnect = true;
                stopExec();
            } catch (DebuggerException e) {
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
            } 

            // Need to wait until all this debugging processing has been shut down
            while (areDebugActionsInProgress()) {
                // Polls every 100 ms until debug actions finish. An interrupt only ends the
                // current sleep.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        
        // The old connection is closed before a new server process is started on the same port.
        disconnectConnection();
        
        // Stop the terminal I/O
        Globals.gDebuggingSessionManager.getDebugger().getTerminal().stop();
        
        try {
            // Set the status to resetting
            setStatus("Resetting");

            // Call the GDB server.
            ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(composeGDBResetExecCommand());

            // Spawn the new GDB process
            gdbProc = gdbProcBuilder.start();

            // Read the stream to see how it went
            BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
            // Loop until the stream ends or the download is reported
            String msgs = "";
            String str;
            boolean resetFailed = false;
            // The first "Downloaded" line is the success marker. Lines with the reset/pause prefix
            // do not end the loop.
            while ((str = gdbIn.readLine()) != null) {
                // Append a newline character if it's not the first line
                if (msgs.length() > 0)
                    msgs += "\n";
                
                msgs += str;
                
                if (str.startsWith(GDB_RESET_PAUSE_PREFIX))
                    resetFailed = !str.substring(GDB_RESET_PAUSE_PREFIX.length()).startsWith("OK");
                else if (str.startsWith("Downloaded"))
                    break;
            }
            
            // The output ended before any "Downloaded" line was seen.
            if (str == null) {
                gdbIn.close();
                Logger.error(msgs);
                setStatus("Error");
                resetting = false;
                return false;
            }
            
            Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
        } catch (Exception e) {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            resetting = false;
            return false;
        }

        // Re-establish the GDB connection
        if (!createConnection(gdbConnectionPortOffset)) {
            // Connection error message already logged. No need for further error handling.
            resetting = false;
            return false;
        }
        
        // Unlike startSession, a reset always runs the full initialization, even in connect-only
        // mode.
        if (!initDebuggerObjects()) {
            // Initialization error message already logged. No need for further error handling.
            disconnectConnection();
            setStatus("Init error");
            return false;
        }
        
        // Reset any set breakpoints
        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().onSessionStart();
        
        resetting = false;

        // Set status to paused
        setStatus("Paused");

        // Called only after the status is Paused and resetting is cleared.
        onSystemReset();
        
        Logger.log(DebuggerOutput.INFO, "System reset complete.");
        return true;
    }


    ////////////////////////////////////////
    // Protected instance methods
    ////////////////////////////////////////

    protected String[] composeGDBExecCommand() {
        BigInteger sysIdBaseAddress = null;
        String sysIdId = null, sysIdTimestamp = null;
        boolean hasSysId = true;

        // Check for existence of the one system ID component
        ArrayList<SystemIDComponent> systemIDComponents = Globals.gProject.getSystemInfo().getSystemIDComponents();
        if (systemIDComponents.size() > 1) {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Incorrect number of system ID components. There are " + systemIDComponents.size() + " system ID components, but there can only be one. Ignoring system ID components.");
            hasSysId = false;
        } else if (systemIDComponents.isEmpty())
            hasSysId = false;
        else
            hasSysId = false;
        
        
        // Create args array to be used in the process builder.
        String[] args = new String[8 + (isConnectOnly ? 0 : 1) + (hasSysId ? 3 : 0)];

        // Construct the arguments
        int index = 0;
        // The argument order must match the array size computed above: eight fixed entries, then
        // optional system ID entries, then the SREC file. For example, a normal load without a
        // system ID gives 9 entries.
        args[index++] = "nios2-gdb-server";
        args[index++] = "-r";
        args[index++] = "-c";
        args[index++] = Globals.gProject.getCableName();
        args[index++] = "--tcpport";
        // The reset command uses the same port sum, so the restarted server listens where this one
        // did.
        args[index++] = String.valueOf(basePortNumber + gdbConnectionPortOffset);
        args[index++] = "--instance";
        args[index++] = String.valueOf(Globals.gProject.getCPU().getJTAGHubInstanceID());
        if (hasSysId) {
            args[index++] = "--sidp="
                + Globals.gProject.getArch().convertMemoryAddressValueToString(sysIdBaseAddress,
                    NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
            args[index++] = "--id=" + sysIdId;
            args[index++] = "--timestamp=" + sysIdTimestamp;
        }

        String srecName = Globals.gProject.getProgram().getSRECFileName();
        String osName = HostMachineInfo.osName;
        
        if (!isConnectOnly) {
            // In connect-only mode no SREC is passed, so nothing is downloaded.
            args[index++] = srecName;
        }
        
        return args;
    }

    /**
     * Always passes --no-verify and the SREC file, even in connect-only mode, and never passes
     * system ID arguments.
     */
    protected String[] composeGDBResetExecCommand() {
        return new String[] {
            "nios2-gdb-server",
            "-r",
            "-c", Globals.gProject.getCableName(),
            "--tcpport", String.valueOf(basePortNumber + gdbConnectionPortOffset),
            "--no-verify",
            "--instance",
            String.valueOf(Globals.gProject.getCPU().getJTAGHubInstanceID()),
            Globals.gProject.getProgram().getSRECFileName()
        };
    }
    

    ////////////////////////////////////////
    // Public instance methods
    ////////////////////////////////////////

    @Override
    public Registers createRegisters() {
        // Also used by continueAction to build its temporary register copy.
        return new NGDBRegisters(this);
    }

    @Override
    public Trace createTrace() {
        return new NTrace(this);
    }
    
    
    ////////////////////////////////////////
    // Protected instance methods
    ////////////////////////////////////////
    
    @Override
    protected boolean initSymbols() {
        // The flag is set before the base load runs. A failed first load therefore returns false,
        // and later calls return true without loading.
        if (!symbolsInitialized) {
            // Initialize the symbols the first time around
            symbolsInitialized = true;
            return super.initSymbols();
        } else {
            // Symbols have been initialized before, so the previous session's symbols are reused
            if (!resetting)
                Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
            return true;
        }
    }
    
    @Override
    protected boolean initSourceCode() {
        // The flag is set before the base load runs. A failed first load therefore returns false,
        // and later calls return true without loading.
        if (!sourceCodeInitialized) {
            // Initialize the source code the first time around
            sourceCodeInitialized = true;
            return super.initSourceCode();
        } else {
            // Source code has been initialized before, so the previous session's source code is reused
            if (!resetting)
                Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
            return true;
        }
    }

    
    public static final Color PROG_OUTPUT_COLOR = new Color(0x09, 0xA6, 0x86);
    
    // GDB reset-related messages
    public static final String GDB_RESET_PAUSE_PREFIX = "Resetting and pausing target processor: ";

    
    /**
     * This forcible halts the Nios II processor, putting it into break mode. This method is dissimilar to the stop
     * processor execution method used within the debugger. This method will take on any Nios II processor defined on
     * the system, even if it's not the one currently being debugged.
     *
     * @param pc the Nios II processor you wish to halt.
     * @return true if it was successful
     */
    public static boolean haltProcessor(NiosIIProcessorComponent pc) {
        // Runs a separate nios2-gdb-server with --stop for the given processor's JTAG instance on
        // the project cable. Returns false when no pause message arrives before the output ends or
        // 10 s pass.
        boolean retval = true;
        String[] args = new String[6];

        int index = 0;
        boolean docontinue = false;
        args[index++] = "nios2-gdb-server";
        args[index++] = "-c";
        args[index++] = Globals.gProject.getCableName();
        args[index++] = "--instance";
        args[index++] = String.valueOf(pc.getJTAGHubInstanceID());
        args[index++] = "--stop";
        
        ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(args);
        try {
            // Spawn the new GDB process
            Process gdbProc = gdbProcBuilder.start();
            String str;
            // Read the stream to see how it went
            BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));

            // The deadline is 10 * 1000 ms, checked before every read attempt.
            long tStart = System.currentTimeMillis();
            while (true)
            {
                long tElapsedTime = System.currentTimeMillis() - tStart;
                if (tElapsedTime > 10 * 1000)
                {
                    Logger.error("Halting operation timed out while halting " + pc.getName());
                    gdbProc.destroy();
                    break;
                }
                // readLine is only called once ready() reports input, so waiting for output does
                // not block past the deadline.
                if (!gdbIn.ready()) {
                    continue;
                }
                // If the output ends before any pause message, the halt counts as failed.
                if ((str = gdbIn.readLine()) == null) {
                    break;
                }
                else if (str.contains("Pausing target processor: OK") ||
                    str.contains("is already paused") ||
                    str.contains("target processor paused")) {
                	Logger.info("Successfully halted " + pc.getName());
                	docontinue = true;
                    break;
                }
            }
            if (!docontinue) {
            	Logger.error("Failed to halt " +pc.getName());
            	retval = false;
            }
            gdbIn.close();
            // Waits for the server process to exit after its output reader is closed.
            gdbProc.waitFor();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
            retval = false;
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retval;
    }
}
