/*
 * Runs an ARM A9 debug session through an external up_hps GDB server: the server is launched with
 * arguments built from the project settings, the base class connects to it, and the server's
 * process ID from the handshake is kept so the process can be killed when the session ends.
 * resetSystem stops any running debug action, relaunches the server, reconnects and rebuilds the
 * debugger objects. continueAction keeps sending GDB continue packets and reads each stop reply to
 * decide why the target stopped and whether to keep going. The static haltProcessor drives a
 * separate up_hps session in DEBUG mode over its stdin and stdout to read, and if needed request,
 * the halt state of one core.
 */
package monitor.architecture.armA9.debugger.gdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import monitor.Globals;
import monitor.architecture.arm.debugger.ArmSourceCode;
import monitor.architecture.arm.debugger.ArmSymbols;
import monitor.architecture.arm.debugger.gdb.ArmGDBDebugger;
import monitor.architecture.arm.debugger.gdb.ArmGDBRegisters;
import monitor.architecture.arm.debugger.instruction.ArmInstructionFactory;
import monitor.architecture.arm.debugger.trace.ArmTrace;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.systeminfo.ArmA9ProcessorComponent;

public class ArmA9GDBDebugger extends ArmGDBDebugger {

    /**
     * Holds the reply to the qProcessID packet as received. It is set only after a successful
     * startSession and is spliced directly into the tasklist, ps and kill command lines.
     */
    private String quartusHPSPID = "";

    @Override
    public boolean startSession() {
        boolean retval = super.startSession();

        if (retval) {
            //Save the PID as identified during handshake.
            try {
                // The reply text is stored without parsing, so whatever the server returns becomes
                // the PID used by killQuartusHPSProcess.
                quartusHPSPID = gdbConn.sendCommand("qProcessID");
            } catch (ConnectionBusyException ex) {
                // A busy connection is only logged. The session still counts as started and the
                // stored PID keeps its previous value.
                Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return (retval);
    }

    @Override
    public boolean endSession() {
        boolean retval = super.endSession();

        // The server process is killed only when the base class reports a successful shutdown.
        if (retval) {
            //Kill the quartus hps debugger process if it exists.
            killQuartusHPSProcess();
        }

        return (retval);
    }

    @Override
    public boolean loadProgram(boolean isConnectOnly) {
        return (super.loadProgram(isConnectOnly));  //TODO: no need to override
    }

    @Override
    public boolean resetSystem() {
        //If debug actions are in progress, halt them and disconnect the debugger.
        resetting = true;
        // Setting forcedDisconnect before stopExec makes continueAction return true as soon as its
        // pending continue reply arrives, so the in-progress action can finish. The loop below
        // then polls every 100 ms until no debug action remains, with no upper bound on the wait.
        if (areDebugActionsInProgress()) {
            try {
                forcedDisconnect = true;
                stopExec();
            } catch (DebuggerException e) {
                monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
            }

            while (areDebugActionsInProgress()) {
                try {
                    // An interrupt is swallowed and polling simply continues.
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }

        //Disconnect from the current debugging session.
        disconnectConnection();
        // The terminal is stopped along with the connection so it does not keep running against
        // the old server during the relaunch.
        Globals.gDebuggingSessionManager.getDebugger().getTerminal().stop();

        //Start new debugging session.
        try {
            setStatus("Resetting");
            // The command line comes from composeGDBExecCommand, so the reset relaunches with the
            // current preloader and connect-only settings.
            ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(composeGDBExecCommand());
            
            gdbProc = gdbProcBuilder.start();

            BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
            String str = "";

            String msgs = "";
            boolean resetFailed = false;
            // All server output is collected until a line starts with "Starting GDB Server.". If
            // the stream ends first, str is null and the whole collected text is logged as an
            // error instead of as info.
            while ((str = gdbIn.readLine()) != null) {
                if (msgs.length() > 0) {
                    msgs += "\n";
                }
                msgs += str;

                if (str.startsWith("Starting GDB Server.")) {
                    break;
                }
            }
            if (str == null) {
                gdbIn.close();

                monitor.Logger.error(msgs);
                setStatus("Error");
                resetting = false;
                return false;
            } else {
                monitor.Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
            }

            //Start a thread that logs for gdb server pipe in input.
            final BufferedReader gdbIn2 = gdbIn;
            // The same reader keeps being drained on a background thread, with each line logged
            // under an "up_hps:" prefix, so the server's output pipe continues to be read after
            // startup. The thread ends when the stream reaches end of file.
            Runnable GdbServerPipeLogger = new Runnable() {

                @Override
                public void run() {
                    try {
                        String str2 = "";

                        while ((str2 = gdbIn2.readLine()) != null) {
                            // The loop sleeps 10 ms after each line is read, which slows logging
                            // of bursty output.
                            Thread.currentThread().sleep(10);

                            monitor.Logger.info("up_hps:" + str2);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NGDBDebuggerOld.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            Thread logTermThread = new Thread(GdbServerPipeLogger);
            logTermThread.start();
        } catch (Exception e) {
            monitor.Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            resetting = false;
            return false;
        }

        // The connection uses the same port offset that composeGDBExecCommand passed to the
        // server, so both sides agree on the port.
        if (!createConnection(gdbConnectionPortOffset)) {
            resetting = false;
            return false;
        }

        // If object setup fails, the fresh connection is closed again before returning.
        if (!initDebuggerObjects()) {
            disconnectConnection();
            setStatus("Init error");
            return false;
        }

        // Breakpoints are reinstalled only after the debugger objects exist, because the new
        // server starts with none of them.
        Globals.gDebuggingSessionManager.getDebugger().getBreakpoints().onSessionStart();

        resetting = false;
        setStatus("Paused");
        // The status is set to Paused before the reset listeners run.
        onSystemReset();

        monitor.Logger.log(DebuggerOutput.INFO, "System reset complete.");

        return true;
    }

    /**
     * Turns on all ten options of the shared initializer.
     */
    @Override
    protected boolean initDebuggerObjects() {
        //Initialize the debugger objects that are common among all debuggers.
        return initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
    }

    /**
     * Kills the server only after confirming that a process with the stored PID has a name
     * containing "up_hps", so a PID reused by an unrelated program is left alone. On hosts whose
     * osName matches neither "windows" nor "linux", nothing is done.
     */
    private void killQuartusHPSProcess() {
        try {
            boolean procExists = false;
            
            if (HostMachineInfo.osName.contains("windows")) {
                //Kill the quartus hps debugger process if it exists.
                //First check if the PID provided in the handshake exists.
                Process tasklistProc
                        = Runtime.getRuntime().exec("tasklist /nh /fi \"PID eq " + quartusHPSPID + "\"");
                BufferedReader tasklistProcIn = new BufferedReader(new InputStreamReader(tasklistProc.getInputStream()));
                String str = "";
                // With /nh there is no header line and /fi keeps only the matching PID, so any
                // line that mentions up_hps confirms the process.
                while ((str = tasklistProcIn.readLine()) != null) {
                    if (str.contains("up_hps")) {
                        procExists = true;
                    }
                }
                if (procExists) {
                    // taskkill is started but not waited for, and its output is not read.
                    Runtime.getRuntime().exec("taskkill /F /PID " + quartusHPSPID);
                }

                tasklistProcIn.close();
            } else if (HostMachineInfo.osName.contains("linux")) {
                //Form command with PID to check existence of the same process.
                Process psProc
                        = Runtime.getRuntime().exec("ps -p " + quartusHPSPID + " -o comm=");
                BufferedReader psProcIn = new BufferedReader(new InputStreamReader(psProc.getInputStream()));
                String str = "";
                while ((str = psProcIn.readLine()) != null) {
                    if (str.contains("up_hps")) {
                        procExists = true;
                    }
                }
                if (procExists) {
                    // kill -9 is started without waiting for it to finish.
                    Runtime.getRuntime().exec("kill -9 " + quartusHPSPID);
                }

                psProcIn.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ArmA9GDBDebugger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected String[] composeGDBExecCommand() {
        // At most 12 of the 17 slots are filled: 6 fixed entries, then 4 with the preloader or 1
        // without it, then 2 for the source. Unused trailing entries stay null.
        String[] args = new String[17];
        int index = 0;
        args[index++] = "up_hps";
        args[index++] = "--cable=" + Globals.gProject.getCableName();
        
        args[index++] = "-o";
        args[index++] = "GDBSERVER";
        // The hub instance ID is appended directly to the flag, and the port follows as a separate
        // argument. For example, ID 1, base port 2000 and offset 3 give "-gdbport1" then "2003".
        args[index++] = "-gdbport" + String.valueOf(Globals.gProject.getCPU().getJTAGHubInstanceID());
        args[index++] = String.valueOf(basePortNumber + gdbConnectionPortOffset);

        // When the processor is reset during load, the SPL image under the monitor root's
        // arm_tools directory is passed as a preloader together with its load address. Otherwise
        // --skip_nrst is passed instead.
        if (Globals.gProject.getResetProcessorDuringLoad()) {
            args[index++] = "--preloader";
            args[index++] = Globals.gHost.getMonitorProgramRootDir() + "/" + "arm_tools" + "/"
                    + "u-boot-spl.srec";
            args[index++] = "--preloaderaddr";
            args[index++] = "0xffff13a0";
        } else {
            args[index++] = "--skip_nrst";
        }

        // isConnectOnly is inherited state. When it is false, the program's SREC file is passed
        // with --source so the server loads it.
        if (!isConnectOnly) {
            //Compose the program loading command string, if needed.
            args[index++] = "--source";
            String srecName = Globals.gProject.getProgram().getSRECFileName();
            args[index++] = srecName;            
        }

        return args;
    }

    /**
     * Each factory below binds its new ARM-specific object to this debugger instance.
     */
    @Override
    public Registers createRegisters() {
        return new ArmGDBRegisters(this);
    }

    @Override
    public SourceCode createSourceCode() {
        return new ArmSourceCode(this);
    }

    @Override
    public Symbols createSymbols() {
        return new ArmSymbols(this);
    }

    @Override
    public Trace createTrace() {
        return new ArmTrace(this);
    }

    @Override
    public Disassembler createDisassembler() {
        return new Disassembler(this, new ArmInstructionFactory());
    }

    /**
     * Resends "c" until a stop reply settles the outcome. The return value is true when the user
     * forced a halt, and also on the forcedDisconnect path.
     */
    @Override
    protected boolean continueAction(boolean updateUI) throws DebuggerException {
        //Resume execution.
        BigInteger curPC = registers.getValue(registers.getProgramCounter());

        boolean done = false;
        do {
            String response = gdbConn.sendCommand("c");
            // During a reset, forcedDisconnect is set. The flag is cleared here and the reply is
            // ignored, so nothing is parsed from a connection that is about to close.
            if (forcedDisconnect) {
                forcedDisconnect = false;
                return (true);
            }

            //The response should be a stop reply packet.
            GDBDebugger.StopReplyPacketType type = parseStopReplyPacketType(response);

            switch (type) {
                case STOP:
                    //Extract register values from the response string.
                    BigInteger[] regValues = extractStopReplyRegisterValues(response);

                    // Register 16 is overwritten with a separate read before all values are pushed
                    // to the register model and the expression evaluator.
                    if (regValues != null) {
                        //Read register 16 (CPSR) separately.
                        regValues[16] = this.readRegisterValue(16);

                        //Update the values.
                        ((ArmGDBRegisters) registers).updateAllValues(regValues);
                        expressionEvaluator.updateRegisterValues(registers);
                        expressionEvaluator.refreshValues();

                        //Check if the current PC value matches one of the breakpoints.
                        curPC = registers.getValue(registers.getProgramCounter());
                        String curPCStr = Globals.gProject.getArch().convertMemoryAddressValueToString(curPC,
                                NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                        if (forcedHalt) {
                            //The user has forced the running program to halt, so return.
                            monitor.Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                            done = true;
                        } else {
                            //Test the breakpoints to see if there is a hit and what to do about it if there is a hit.
                            Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
                            // The loop resends "c" when the breakpoint test gives a result other
                            // than NO_HIT or HIT_AND_HALT. Every other branch here sets done.
                            if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
                                //Check to see if the halt was due to a software breakpoint or a watchpoint.
                                Instruction instr;
                                try {
                                    instr = disassembler.disassemble(curPC);
                                } catch (InstructionAddressException e) {
                                    throw new RuntimeException(e);
                                } catch (MemoryAddressException e) {
                                    throw new RuntimeException(e);
                                }
                                // An RType instruction at the PC whose opcode extension ID is 0x34
                                // is reported as a software breakpoint whatever updateUI is. Any
                                // other instruction is reported as a possible watchpoint, but only
                                // when updateUI is set.
                                if ((instr instanceof RType) && (((RType) instr).getOpCodeExtId() == 0x34)) {
                                    //The halt was due to software breakpoint.
                                    monitor.Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software breakpoint @ " + curPCStr);
                                    done = true;
                                } else {
                                    //The halt was most likely due to a watchpoint.
                                    if (updateUI) {
                                        monitor.Logger.log(DebuggerOutput.BREAKPOINT,
                                                "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
                                    }
                                    done = true;
                                }
                            } else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
                                //Get the condition expression.
                                Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                                // An empty condition string drops the suffix. A condition "x > 3"
                                // gives "BREAK: Program break @ <pc> (Condition 'x > 3' met.)".
                                String conditionStr = breakpointCondition.getSingleLineExpressionString();
                                
                                //Breakpoints of type 5 don't display the break message here.
                                if (breakpointTestResult.breakpoint.getType() != 5) {
                                    if (updateUI) {
                                        monitor.Logger.log(DebuggerOutput.BREAKPOINT,
                                                "BREAK: Program break @ " + curPCStr
                                                + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)"
                                                : ""));
                                    }
                                }
                                done = true;
                            }
                        }
                    } else {
                        monitor.Logger.log(DebuggerOutput.ERROR,
                                "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
                        done = true;
                    }
                    break;

                case EXITED:
                    monitor.Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
                    done = true;
                    break;

                case TERMINATED:
                    monitor.Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
                    done = true;
                    break;

                case UNKNOWN:
                    // An unrecognised reply after a user-forced halt is not reported as an error,
                    // yet the loop still ends.
                    if (!forcedHalt) {
                        monitor.Logger.log(DebuggerOutput.ERROR,
                                "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");

                    }
                    done = true;
                    break;
            }
        } while (!done);

        // forcedHalt is cleared before returning so the next continue starts without it, and its
        // previous value goes to the caller.
        boolean cachedForcedHalt = forcedHalt;
        
        forcedHalt = false;

        return (cachedForcedHalt);
    }

    @Override
    protected BigInteger modifyPCValue(BigInteger regValue) {
        // The PC value is passed through unchanged.
        return regValue;
    }

    public void writeSemihostingTerminal(String str) throws DebuggerException {
        // The string is appended raw after "w" with no escaping or length check.
        gdbConn.sendCommand("w" + str);
    }

    /**
     * Launches its own up_hps process, separate from any GDB session. It first reads the core's
     * status and, unless the core is already halted, writes a halt request and reads it back, then
     * quits. It returns false on failure or any IOException.
     */
    public static boolean haltProcessor(ArmA9ProcessorComponent pc) {
        boolean retval = true;

        String[] args = new String[8];
        int index = 0;
        boolean success = false;
        String haltcommand = "";
        boolean alreadyHalted = false;
        boolean criticalError = false;

        //Create command to execute
        args[index++] = "up_hps";
        args[index++] = "-c";
        args[index++] = Globals.gProject.getCableName();
        args[index++] = "-o";
        args[index++] = "DEBUG";
        args[index++] = "-m";
        args[index++] = "3";
        args[index++] = "--skip_nrst";

        ProcessBuilder quartusHPSProcBuilder = NiosIIShell.executeCommand(args);
        try {
            Process quartusHPSProc = quartusHPSProcBuilder.start();

            BufferedReader termIn
                    = new BufferedReader(new InputStreamReader(quartusHPSProc.getInputStream()));
            OutputStream termOut = quartusHPSProc.getOutputStream();

            //Read the current halt status.
            haltcommand += "DAPR 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 1\n";
            haltcommand += "CPUR 0xFFD05010 1\n";
            // Each character is written and flushed individually.
            for (int i = 0; i < haltcommand.length(); i++) {
                termOut.write(haltcommand.charAt(i));
                termOut.flush();
            }
            // The first phase allows 10 seconds. On timeout, "q" is sent and criticalError skips
            // the halt request.
            long tStart = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() > tStart + 10000) {
                    //Something went wrong.
                    monitor.Logger.error("Halting operation timed out while halting " + pc.getName());

                    //Quit the session before returning.
                    termOut.write('q');
                    termOut.write('\n');
                    termOut.flush();

                    criticalError = true;
                    break;
                }

                String str;
                // Checking ready() keeps readLine from blocking, so the deadline check runs. When
                // no input is waiting, the loop spins without sleeping.
                if (termIn.ready()) {
                    if ((str = termIn.readLine()) == null) {
                        //Error condition.
                        break;
                    }
                    if (str.startsWith("0x8011")) {
                        //Check bit 0 of the register read back.
                        int bit0_bit3 = Integer.parseInt(str.substring(str.length()-1, str.length()), 16);
                        if ((bit0_bit3 & 0b1) == 0b1) {
                            alreadyHalted = true;
                            success = true;
                        }
                        
                    }
                    if(str.startsWith("0xFFD05010 :")){
                        //If the core is already halted, halt is successful
                        int bit0_bit3 = Integer.parseInt(str.substring(str.length()-1, str.length()), 16);
                        // The last hex digit is tested against a bit chosen by hub ID. For
                        // example, ID 1 with digit "2" gives 2 & 2 > 0, so the core is halted.
                        // This reply ends the first phase either way.
                        if(((bit0_bit3 & (0b1 << pc.getJTAGHubInstanceID()))) > 0){
                            alreadyHalted = true;
                            success = true;
                            break;
                        }                                                
                        break;
                    }
                } else {
                    continue;
                }
            }

            // End of stream in the first phase leaves criticalError false, so the halt request is
            // still sent.
            if (!alreadyHalted && !criticalError) {
                //Request the halt.
                haltcommand = "DAPW 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 0x00006000\n";
                haltcommand += "DAPW 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "090 0x00000001\n";
                haltcommand += "DAPR 1 0x8011" + pc.getJTAGHubInstanceID() * 2 + "088 1\n";
                for (int i = 0; i < haltcommand.length(); i++) {
                    termOut.write(haltcommand.charAt(i));
                    termOut.flush();
                }
                tStart = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() > tStart + 10000) {
                        //Something went wrong.
                        monitor.Logger.error("Halting operation timed out while halting " + pc.getName());

                        //Quit the session before returning.
                        termOut.write('q');
                        termOut.write('\n');
                        termOut.flush();

                        break;
                    }
                    String str;
                    if (termIn.ready()) {
                        if ((str = termIn.readLine()) == null) {
                            //Error condition.
                            break;
                        }
                        // The first readback line decides the result: success only if bit 0 of its
                        // last hex digit is set, and the loop ends either way.
                        if (str.startsWith("0x8011")) {
                            //Check bit 0 of the register read back.
                            int bit0_bit3 = Integer.parseInt(str.substring(str.length()-1, str.length()), 16);
                            if ((bit0_bit3 & 0b1) == 1) {
                                success = true;
                            }
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            }

            //Quit the up_hps session.
            haltcommand = "q\n";
            for (int i = 0; i < haltcommand.length(); i++) {
                termOut.write(haltcommand.charAt(i));
                termOut.flush();
            }

            // success stays false on a timeout, at end of stream, or when the readback lacks bit
            // 0.
            if (!success) {
                //Halt operation timed out or was unsuccessful.
                monitor.Logger.error("Failed to halt " + pc.getName());
                retval = false;
            } else {
                //Core was successfully halted.
                monitor.Logger.info("Successfully halted " + pc.getName());
            }

            termOut.close();
            termIn.close();

            //Destroy the up_hps process if it is still alive.
            quartusHPSProc.destroy();
        } catch (IOException ex) {
            // Any IOException, including a failure to start the process, makes the method return
            // false.
            Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
            retval = false;
        }

        return (retval);
    }
}
