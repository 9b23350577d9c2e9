package monitor.architecture.nios2.debugger.systemconsole;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.systemconsole.SystemConsoleDebugger;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.NoProgram;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemIDComponent;

/**
 * Nios II debugger over System Console. Symbols and source code are loaded once per debugger
 * instance and reused by later sessions and resets, and the resetting flag stops the "Reusing"
 * messages from appearing during a reset.
 */
abstract public class NSystemConsoleDebugger extends SystemConsoleDebugger {
    // SRC code flags
    private boolean symbolsInitialized,
        sourceCodeInitialized,
        resetting;

    /**
     * Starts a new debug session.
     *
     * @return true if the session started successfully.  false otherwise.
     */

    public boolean startSession() {
        // If the processor cannot be opened, nothing else is initialized and the session does not
        // start.
        if (!openProcessor(Globals.gProject.getCableName(), Globals.gProject.getCPU().getJTAGHubInstanceID()))
            return false;

        boolean initResult;

        if (Globals.gProject.getProgram() instanceof NoProgram || isConnectOnly)
            // Initialize only the Registers, since we're not going to be loading any programs.
            initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, true);
        else
            // Initialize everything.
            initResult = initDebuggerObjects();

        // Close the processor on an init failure so a failed start does not leave the connection
        // open.
        if (!initResult) {
            closeProcessor();
            setStatus("Init error");
            return false;
        }
        else
            setStatus("Paused");

        return super.startSession();
    }

    /**
     * Loads the program on the target system.
     *
     * No symbols or source code will be loaded into the debugger until
     * startSession() is called.
     *
     * @param connectOnly if set to true, then the program will not be loaded into memory.
     *
     * @return true if the program was successfully loaded, false otherwise.
     */

    public boolean loadProgram(boolean connectOnly) {
        if (!Globals.gHost.checkCable())
            return false;

        // Having no program also counts as connect-only, so composeGDBExecCommand leaves out the
        // SREC file argument.
        isConnectOnly = connectOnly || Globals.gProject.getProgram() instanceof NoProgram;

        try {
            setStatus("Loading");

            ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(composeGDBExecCommand());

            Process gdbProc = gdbProcBuilder.start();

            BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));

            // Collect the full output of the process.
            String msgs = "",
                   line;
            boolean verifyFailed = false;

            // Read the server output until "Verified OK", without waiting for the stream to end. A
            // "Verify failed" line is only recorded and reading goes on.
            do {
                line = gdbIn.readLine();

                if (line == null)
                    break;

                if (msgs.length() > 0)
                    msgs += "\n";

                msgs += line;

                if (line.startsWith("Verified OK")) // Indicates that the load was successful.
                    break;
                else
                if (line.startsWith("Verify failed"))
                    verifyFailed = true;
            }
            while (true);

            // A null line means the stream ended before "Verified OK" appeared, which counts as a
            // failed load. The hints are printed only if a verify failure was seen.
            if (line == null) {
                gdbIn.close();
                Logger.error(msgs);
                if (verifyFailed) {
                    Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
                    Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
                    Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
                    Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
                }
                setStatus("Error");
                return false;
            }

            Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);

            setStatus("Loaded");
        }
        catch (Exception e) {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server to load the program. (" + e + ")");
            setStatus("Error");
            return false;
        }

        return true;
    }

    /**
     * Continues the program's execution from its current state until a break condition occurs.
     *
     * @param updateUI if set to true, then updates the UI with any program output and expression values
     *                 and displays a breakpoint message once the program has been halted.
     *
     * @return true if the program was halted manually by the user or forcibly disconnected.  false otherwise.
     *
     * @throws DebuggerException if the processor could not be stepped or resumed.
     */

    protected boolean continueAction(boolean updateUI) throws DebuggerException {
        // We must do all evaluations (breakpoint and expressions) on the current active-frame registers
        // and discard the array later for the final update via refreshAllValues().
        BigInteger curPC = registers.getValue(registers.getProgramCounter());
        // The loop evaluates breakpoints and expressions on a scratch register set. The finally
        // block puts the original set back on every exit path, including exceptions and a forced
        // disconnect.
        Registers origRegisters = registers;
        registers = this.createRegisters();
        try {
            do {
                // If a breakpoint of kind 0, 4 or 5 sits at the current PC, step once first, so
                // resuming does not stop at that same address again.
                if (breakpoints.hasBreakpoint(0, curPC) || breakpoints.hasBreakpoint(4, curPC) || breakpoints.hasBreakpoint(5, curPC)) {
                    // If a breakpoint is set at the current PC, take a single step before continuing.
                    try {
                        cpu.singleStep();
                    }
                    catch (Exception e) {
                        throw new DebuggerException("Could not perform an initial single step during the continue operation. (" + e + ")");
                    }
                }

                // Leave debug mode and wait for a debug mode stop to occur.
                try {
                    cpu.leaveDebugMode();
                    waitForDebugMode();
                }
                catch (Exception e) {
                    throw new DebuggerException("Could not leave debug mode to perform a continue operation. (" + e + ")");
                }

                // A forced disconnect returns right away. It skips the final refresh and does not
                // clear forcedHalt.
                if (forcedDisconnect) {
                    forcedDisconnect = false; // Clear the flag and break out, allowing the execution
                    return true;              // thread to terminate gracefully.
                }

                registers.refreshAllValues();
                expressionEvaluator.updateRegisterValues(registers);
                expressionEvaluator.refreshValues();

                // Test and process breakpoints.
                curPC = registers.getValue(registers.getProgramCounter());
                String curPCStr = Globals.gProject.getArch().convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                // A forced halt is checked before the breakpoint test, so a user halt wins even
                // when a breakpoint condition also matched.
                if (forcedHalt) { // Forced halt.
                    Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                    break;
                }

                Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();

                // The CPU stopped without a matching breakpoint. A break instruction is always
                // reported. Other stops are reported only when updateUI is set, and the loop ends
                // in both cases.
                if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
                    Instruction instr;

                    try {
                        instr = disassembler.disassemble(curPC);
                    }
                    catch (InstructionAddressException e) {
                        // The checked disassembly exceptions are wrapped in RuntimeException
                        // because this method only declares DebuggerException.
                        throw new RuntimeException(e);
                    }
                    catch (MemoryAddressException e) {
                        throw new RuntimeException(e);
                    }

                    // 52 is the opcode extension of the break instruction.
                    if (instr instanceof RType && ((RType)instr).getOpCodeExtId() == 52) {
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software breakpoint @ " + curPCStr);
                        break;
                    }
                    else
                    if (updateUI) {
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
                    }

                    break;
                }
                else
                if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
                    Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                    String conditionStr = breakpointCondition.getSingleLineExpressionString();
                    if (updateUI)
                        Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));

                    break;
                }
            }
            while (true);
        }
        finally {
            registers = origRegisters;
        }

        registers.refreshAllValues(updateUI);

        // Clear forcedHalt after reading it, so the next continue does not see a stale halt.
        boolean cachedForcedHalt = forcedHalt;
        forcedHalt = false;

        return cachedForcedHalt;
    }

    /**
     * Opens the Nios II processor through System Console.
     *
     * @param cable the ID string for the JTAG cable to use.
     * @param cpuJTAGHubInstanceID the JTAG Hub instance ID for the CPU.
     *
     * @return true if the processor was successfully opened, false otherwise.
     */

    protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID) {
        return super.openProcessor(cable, cpuJTAGHubInstanceID, "Nios2");
    }

    /**
     * Resets the entire system to a known state.
     *
     * @return true if the system was successfully reset, false otherwise.
     */

    public boolean resetSystem() {
        // Set this before reinitializing so initSymbols and initSourceCode reuse their data
        // without logging.
        resetting = true;

        if (areDebugActionsInProgress()) {
            try {
                // Set forcedDisconnect before stopping, so continueAction takes its early-return
                // path. Then poll every 100 ms until no debug action is still running. Interrupts
                // during the wait are ignored.
                forcedDisconnect = true;
                stopExec();
            }
            catch (DebuggerException e) {
                Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")");
            }

            while (areDebugActionsInProgress())
                try {Thread.sleep(100);} catch (InterruptedException e) {}
        }

        try {
            setStatus("Resetting");
            cpu.resetAndEnterDebugMode();
        }
        catch (Exception e) {
            Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Error resetting the processor. (" + e + ")");
            resetting = false;
            setStatus("Error");
            return false;
        }

        // Reinitialize the debugger objects.

        if (!initDebuggerObjects()) {
            resetting = false;
            closeProcessor();
            setStatus("Init error");
            return false;
        }

        resetting = false;

        this.setStatus("Paused");
        // Call onSystemReset only after the status is back to Paused.
        onSystemReset();

        Logger.log(DebuggerOutput.INFO, "System reset complete.");

        return true;
    }

    /**
     * Composes the GDB server execution command (arguments list).
     *
     * @return the GDB server execution command (arguments list)
     */

    protected String[] composeGDBExecCommand() {
        // Fetch the GDB parameters.
        boolean hasSysId = false;
        BigInteger sysIdBaseAddress = null;
        String sysIdId = null;
        String sysIdTimestamp = null;

        SystemComponentInterfaceConnection systemIDConnection = Globals.gProject.getCPU().getSysIDConnection();
        if (systemIDConnection != null) {
            SystemIDComponent systemIDComponent = (SystemIDComponent)systemIDConnection.getSlaveInterface().getComponent();
            hasSysId = true;
            sysIdBaseAddress = BigInteger.valueOf(systemIDConnection.getBaseAddress());
            sysIdId = systemIDComponent.getID();
            sysIdTimestamp = systemIDComponent.getTimestamp();
        }

        // The array size must match the writes below: 6 fixed entries, plus 1 for the SREC file,
        // plus 3 for system ID. For example, connect-only with a system ID gives 9, and a full
        // load without one gives 7.
        String args[] = new String[6 + (isConnectOnly ? 0 : 1) + (hasSysId ? 3 : 0)];

        int index = 0;

        args[index++] = "nios2-gdb-server";
        args[index++] = "-r";
        args[index++] = "-c"; args[index++] = Globals.gProject.getCableName();
        args[index++] = "--instance"; args[index++] = String.valueOf(Globals.gProject.getCPU().getJTAGHubInstanceID());

        if (hasSysId) {
            // The base address is passed as an unsigned hexadecimal string.
            args[index++] = "--sidp=" + Globals.gProject.getArch().convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
            args[index++] = "--id=" + sysIdId;
            args[index++] = "--timestamp=" + sysIdTimestamp;
        }

        if (!isConnectOnly)
            args[index++] = Globals.gProject.getProgram().getSRECFileName();

        return args;
    }

    /**
     * Creates a register set for this debugger.
     *
     * @return a register set for this debugger.
     */

    public Registers createRegisters() {
        return new NSystemConsoleRegisters(this);
    }

    /**
     * Calls load symbols until one succeeds. Later calls report success without reloading.
     */
    protected boolean initSymbols() {
        if (!this.symbolsInitialized) {
            this.symbolsInitialized = super.initSymbols();
            return this.symbolsInitialized;
        }
        else
        if (!resetting) {
            Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
            return true;
        }
        else
            return true;
    }

    /**
     * Calls load source code until one succeeds. Later calls report success without reloading.
     */
    protected boolean initSourceCode() {
        if (!this.sourceCodeInitialized) {
            this.sourceCodeInitialized = super.initSourceCode();
            return this.sourceCodeInitialized;
        }
        else
        if (!resetting) {
            Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
            return true;
        }
        else
            return true;
    }

    /**
     * Runs the base initialization first, then writes zero to registers 0–31 except 25 and 30.
     * Those two are also read-only in NSystemConsoleRegisters.
     */
    protected boolean initRegisters() {
        if (!super.initRegisters())
            return false;

        try {
            // Write zero to all general-purpose registers in order to clear out their old values.
            for (int regId = 0; regId <= 31; regId++) {
                // Skip registers 25 and 30 to preserve their values.
                if (regId == 25 || regId == 30)
                    continue;

                this.registers.setValue(regId, BigInteger.ZERO);
            }
        }
        catch (DebuggerException e) {
            Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
            return false;
        }

        // Clear the changed flags after zeroing, so the writes are not shown as register changes.
        registers.clearChangedFlags();

        return true;
    }

    /**
     * Colour used to log the program loader output.
     */
    public static final Color PROG_OUTPUT_COLOR = new Color(0x09, 0xa6, 0x86);
}
