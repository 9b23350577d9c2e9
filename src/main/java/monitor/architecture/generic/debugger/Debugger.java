/*
 * Base for architecture-specific debuggers. The constructor creates the listener lists and the
 * stack of running actions, then calls factory methods that subclasses implement to build symbols,
 * source code, registers, memory, disassembler, expression evaluator, breakpoints, terminal and
 * trace. initDebuggerObjects sets these up in a fixed order, publishes each step as a status, and
 * stops at the first step that fails. Subclasses supply the target-access and execution primitives
 * and call the protected on...Start/on...End hooks around each operation. Those hooks push and pop
 * debug actions, switch the status between a running text and "Paused", reapply the memory diff
 * mode and notify debug event listeners by reflection.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.systeminfo.NullTerminalComponent;
import monitor.systeminfo.SystemComponent;
import monitor.ui.EventListenerList;

/**
 * Abstract base class for architecture specific debugger implementations.
 */
public abstract class Debugger {

//Gathers and lists
    private boolean inSession = false;

    /**
     * The listener lists and action stack are assigned before createDebuggerObjects because that
     * method calls overridable factories from inside this constructor. Those factories run before
     * any subclass field initializers have run.
     */
    public Debugger() {
        statusListeners = new EventListenerList<StatusListener>();
        debugEventListeners = new EventListenerList<DebugEventListener>();
        dbgActionsStoppable = new Vector<Boolean>();
        createDebuggerObjects();
    }

    /**
     * Wraps the current status in brackets, e.g. "Paused" gives "[Paused]". Before any status is
     * set it returns an empty string.
     */
    public String getTitleString() {
        return status != null ? "[" + status + "]" : "";
    }

    /**
     * expressionEvaluatorMemory comes from a second createMemory call, so it is a separate
     * instance from memory. Terminal and trace stay null unless a subclass overrides their
     * factories.
     */
    protected void createDebuggerObjects() {
        symbols = createSymbols();
        sourceCode = createSourceCode();
        registers = createRegisters();
        memory = createMemory();
        disassembler = createDisassembler();
        expressionEvaluator = createExpressionEvaluator();
        expressionEvaluatorMemory = createMemory();
        breakpoints = createBreakpoints();

        terminal = createTerminal();
        trace = createTrace();
    }

    /**
     * Runs every initialization step, including storing the initial program counter.
     */
    protected boolean initDebuggerObjects() {
        return initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
    }

    /**
     * Each flag enables one step, and the steps always run in the order below. The order matters:
     * the expression evaluator copies register values, and the misc step reads the cached program
     * counter. Both therefore depend on initRegisters having fetched values from the target.
     * Without that fetch they see the zeros that Registers starts with. The first step that
     * returns false makes the whole call return false, and the later steps are skipped.
     */
    protected boolean initDebuggerObjects(
        boolean initSymbols,
        boolean initSourceCode,
        boolean initRegisters,
        boolean initMemory,
        boolean initDisassembler,
        boolean initExpressionEvaluator,
        boolean initBreakpoints,
        boolean initTerminal,
        boolean initTrace,
        boolean initMisc) {
        if (initSymbols) {
            this.setStatus("Init symbols");
            if (!initSymbols()) {
                return false;
            }
        }
        if (initSourceCode) {
            this.setStatus("Init source code");
            if (!initSourceCode()) {
                return false;
            }
        }
        if (initRegisters) {
            this.setStatus("Init registers");
            if (!initRegisters()) {
                return false;
            }

        }
        if (initMemory) {
            this.setStatus("Init memory");
            if (!initMemory()) {
                return false;
            }

        }
        if (initDisassembler) {
            this.setStatus("Init disassembler");
            if (!initDisassembler()) {
                return false;
            }
        }
        if (initExpressionEvaluator) {
            this.setStatus("Init expression evaluator");
            if (!initExpressionEvaluator()) {
                return false;
            }
        }
        if (initBreakpoints) {
            this.setStatus("Init breakpoints");
            if (!initBreakpoints()) {
                return false;
            }
        }
        if (initTerminal) {
            this.setStatus("Init terminal");
            if (!initTerminal()) {
                return false;
            }
        }
        if (initTrace) {
            this.setStatus("Init trace");
            if (!initTrace()) {
                return false;
            }
        }
        // The misc step only records the program counter, which restartExec later writes back.
        if (initMisc) {
            this.setStatus("Init misc");
            if (!storeInitialPCValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sets the session flag and always reports success; any target connection is left to
     * subclasses.
     */
    public boolean startSession() {
        inSession = true;
        return true;
    }

    /**
     * The base version loads nothing and returns false; subclasses that can load a program
     * override it.
     */
    public boolean loadProgram(boolean connectOnly) {
        return false;
    }

    /**
     * Stops the trace's update thread, if there is a trace, before clearing the flag. Always
     * returns true.
     */
    public boolean endSession() {
        if (trace != null) {
            trace.terminateUpdateThread();
        }
        inSession = false;
        return true;
    }

    public boolean isInSession() {
        return inSession;
    }
    protected boolean isConnectOnly = true;
//[end]Gathers and lists
//StatusListener
    private String status;
    /**
     * Listeners receive the debugger and the new status text through onStatusChanged.
     */
    private EventListenerList<StatusListener> statusListeners;

    public void addStatusListener(StatusListener listener) {
        statusListeners.addListener(listener);
    }

    public boolean removeStatusListener(StatusListener listener) {
        return statusListeners.removeListener(listener);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Listeners fire only when the text changes, so setting "Paused" twice notifies once. A null
     * current status always counts as a change, so setting null while the status is already null
     * still notifies.
     */
    protected void setStatus(String status) {
        if (this.status == null || !this.status.equals(status)) {
            this.status = status;
            onStatusChanged();
        }
    }

    /**
     * The listener method is looked up by name and signature at each call. A NoSuchMethodException
     * can only arise if the StatusListener interface lacks that signature; it is rethrown
     * unchecked.
     */
    private void onStatusChanged() {
        try {
            statusListeners.invoke(StatusListener.class.getMethod("onStatusChanged", Debugger.class, String.class), this, status);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
//[end]StatusListener
//Symbols
    protected Symbols symbols;

    public Symbols getSymbols() {
        return symbols;
    }

    protected abstract Symbols createSymbols();

    /**
     * Missing symbols only produce a warning; this step never fails.
     */
    protected boolean initSymbols() {
        if (symbols.importSymbols()) {
            Logger.info("Symbols loaded.");
        } else {
            Logger.warning("WARNING: No symbols loaded.");
        }
        return true;
    }
//[end]Symbols
//SourceCode
    protected SourceCode sourceCode;

    public SourceCode getSourceCode() {
        return sourceCode;
    }

    protected abstract SourceCode createSourceCode();

    /**
     * Source-level debugging info is loaded whether or not the import succeeded, and its result is
     * ignored, so this step never fails.
     */
    protected boolean initSourceCode() {
        if (sourceCode.importSourceCode()) {
            Logger.info("Source code loaded.");
        } else {
            Logger.warning("WARNING: No source code loaded.");
        }

        sourceCode.loadSourceLeveDebuggingInfo();
        return true;
    }
//[end]SourceCode
//Registers
    public Registers registers;

    public Registers getRegisters() {
        return registers;
    }

    /**
     * Target-access primitive that Registers.setValue uses to write a register.
     */
    public abstract void writeRegisterValue(int regId, BigInteger value) throws DebuggerException;

    /**
     * Target-access primitive that Registers uses to read a register, both in setValue and in
     * refreshAllValues.
     */
    public abstract BigInteger readRegisterValue(int regId) throws DebuggerException;

    protected abstract Registers createRegisters();

    /**
     * This is the only step that reads registers from the target, and a read failure fails the
     * whole initialization. The changed flags are cleared afterwards because refreshing from the
     * zero defaults marks every nonzero register as changed.
     */
    protected boolean initRegisters() {
        try {
            registers.refreshAllValues();
        } catch (DebuggerException e) {
            Logger.error("ERROR: Could not retrieve initial register values. (" + e + ")");
            return false;
        }
        registers.clearChangedFlags();
        return true;
    }
//[end]Registers
//Memory
    protected Memory memory;

    public Memory getMemory() {
        return memory;
    }

    /**
     * valueSize is the number of address units each value occupies.
     */
    public abstract void writeMemoryValues(BigInteger startAddress, BigInteger values[], int valueSize) throws DebuggerException;

    /**
     * The size of each value is derived from the span, with endAddress excluded. Example: start
     * 0x100, end 0x110 and 4 values give a span of 16 and a size of 4. A span of 15 fails the
     * divisibility check with IllegalArgumentException. An empty values array throws
     * ArithmeticException from the modulo.
     */
    public void writeMemoryValues(BigInteger startAddress, BigInteger endAddress, BigInteger[] values) throws DebuggerException {
        int addressSpan = endAddress.subtract(startAddress).intValue();
        if (addressSpan % values.length != 0) {
            throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
        }
        this.writeMemoryValues(startAddress, values, addressSpan / values.length);
    }

    abstract public BigInteger[] readMemoryValues(BigInteger startAddress, int valueCount, int valueSize) throws DebuggerException;

    public BigInteger[] readMemoryValues(BigInteger startAddress, BigInteger endAddress, int valueSize) throws DebuggerException {
        // The span is measured from startAddress rounded down to a multiple of 4. The mask, as a
        // negative BigInteger, clears only the two low bits at any width. intValue keeps only the
        // low 32 bits of the span.
        int addressSpan = endAddress.subtract(startAddress.and(BigInteger.valueOf(0xFFFFFFFFFFFFFFFCl))).intValue();
        // An endAddress that is not a multiple of 4 is rounded up. Example: start 0x102 and end
        // 0x109 give 0x109 - 0x100 = 9, plus 3 = 12. With valueSize 4 that makes 3 values, read
        // from the unrounded start 0x102.
        if (endAddress.and(BigInteger.valueOf(0x0000000000000003L)).compareTo(BigInteger.valueOf(0L)) > 0) {
            addressSpan += 4 - (endAddress.and(BigInteger.valueOf(0x0000000000000003L)).intValue());
        }
        if (addressSpan % valueSize != 0) {
            throw new IllegalArgumentException("Parameters results in incomplete values in address span.");
        }
        return this.readMemoryValues(startAddress, addressSpan / valueSize, valueSize);
    }

    protected abstract Memory createMemory();

    /**
     * Puts memory in DO_DIFF mode. Every action hook below reapplies the same mode at both start
     * and end.
     */
    protected boolean initMemory() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        return true;
    }
//[end]Memory
//Disassembler
    protected Disassembler disassembler;

    public Disassembler getDisassembler() {
        return disassembler;
    }

    protected abstract Disassembler createDisassembler();

    protected boolean initDisassembler() {
        return true;
    }
//[end]Disassembler
//Expressions
    protected ExpressionEvaluator expressionEvaluator;
    /**
     * Filled by createMemory as an instance separate from memory.
     */
    protected Memory expressionEvaluatorMemory;

    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    protected abstract ExpressionEvaluator createExpressionEvaluator();

    /**
     * Copies the cached register values into the evaluator, so registers must already be
     * initialized.
     */
    protected boolean initExpressionEvaluator() {
        expressionEvaluator.updateRegisterValues(registers);
        return true;
    }
//[end]Expressions
//Breakpoints
    protected Breakpoints breakpoints;

    public Breakpoints getBreakpoints() {
        return breakpoints;
    }

    public abstract int[] getBreakpointTypes();

    public abstract String getBreakpointTypeName(int breakpointTypeId);

    public abstract boolean setBreakpointEnabledState(Breakpoint bp, boolean enabled) throws DebuggerException;

    protected abstract Breakpoints createBreakpoints();

    protected boolean initBreakpoints() {
        return true;
    }
//[end]Breakpoints
//Terminal
    protected Terminal terminal;

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Default is no terminal; initTerminal then skips launching.
     */
    protected Terminal createTerminal() {
        return null;
    }

    /**
     * A NullPointerException anywhere along the project, connection and interface chain is treated
     * as "no terminal configured", and the step still succeeds. A terminal is launched only if one
     * exists and the configured component is not a NullTerminalComponent. The launch result then
     * becomes this step's result.
     */
    protected boolean initTerminal() {
        SystemComponent terminalComponent;
        try {
            terminalComponent = Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent();
        } catch (NullPointerException e) {
            // no project or no terminal connection configured
            return true;
        }
        if (terminal != null && !(terminalComponent instanceof NullTerminalComponent)) {
            return terminal.launch();
        }
        return true;
    }
//[end]Terminal
//Trace 
    protected Trace trace;

    public Trace getTrace() {
        return trace;
    }

    /**
     * Default is no trace; initTrace, endSession and the end hooks check for null.
     */
    protected Trace createTrace() {
        return null;
    }

    /**
     * The trace is launched in a disabled state.
     */
    protected boolean initTrace() {
        if (trace != null) {
            trace.setEnabled(false);
            trace.launch();
        }
        return true;
    }
//[end]Trace
//Initial PC value
    protected BigInteger initialPCValue;

    /**
     * Reads the cached value rather than the target, so it captures whatever initRegisters
     * fetched.
     */
    protected boolean storeInitialPCValue() {
        this.initialPCValue = registers.getValue(registers.getProgramCounter());
        return true;
    }

    public BigInteger getInitialPCValue() {
        return initialPCValue;
    }
//[end]Initial PC value
//Program execution
    public abstract void singleStepExec() throws DebuggerException;

    public abstract void continueExec() throws DebuggerException;

    public abstract void stopExec() throws DebuggerException;

    public abstract void runUntilExec(Expression address) throws DebuggerException;

    /**
     * Writes the stored program counter back through Registers.setValue, which touches the target
     * only if the value differs. Other registers and memory are left as they are.
     */
    public void restartExec() throws DebuggerException {
        registers.setValue(registers.getProgramCounter(), initialPCValue);
    }

    public abstract void stepIntoExec() throws DebuggerException;

    public abstract void stepOverExec() throws DebuggerException;

    public abstract void stepOutExec() throws DebuggerException;

    public abstract boolean resetSystem();
//[end]Program execution
//Debug actions
    private Vector<Boolean> dbgActionsStoppable;

    /**
     * Pushes the action's stoppable flag onto a stack, so nested actions stack up. It then fires
     * onDebugActionStart.
     */
    public void startDebugAction(boolean stoppable) {
        dbgActionsStoppable.add(stoppable);
        onDebugActionStart();
    }

    /**
     * Pops the most recent action, so every call must pair with an earlier startDebugAction. On an
     * empty stack, removeElementAt(-1) throws ArrayIndexOutOfBoundsException.
     */
    public void endDebugAction() {
        dbgActionsStoppable.removeElementAt(dbgActionsStoppable.size() - 1);
        onDebugActionEnd();
    }

    public boolean areDebugActionsInProgress() {
        return dbgActionsStoppable.size() > 0;
    }

    /**
     * AND of all stacked flags: true only if every running action is stoppable. With no action
     * running it returns true.
     */
    public boolean areDebugActionsStoppable() {
        boolean stoppable = true;
        for (Iterator<Boolean> stoppableIter = dbgActionsStoppable.iterator(); stoppableIter.hasNext();) {
            stoppable &= stoppableIter.next();
        }
        return stoppable;
    }
//[end]Debug actions
//DebugEventListener
    private EventListenerList<DebugEventListener> debugEventListeners;

    public void addDebugEventListener(DebugEventListener listener) {
        debugEventListeners.addListener(listener);
    }

    public boolean removeDebugEventListener(DebugEventListener listener) {
        return debugEventListeners.removeListener(listener);
    }
//[end]DebugEventListener
//protected DebugEventListener calles 

    protected void onDebugActionStart() {
        // Clears the evaluator's memory before listeners hear that an action has started.
        expressionEvaluator.getMemory().clear();
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionStart", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    protected void onDebugActionEnd() {
        // Reloads the evaluator's registers from the Registers cache. Whether that cache reflects
        // the target depends on the subclass having refreshed it first.
        expressionEvaluator.updateRegisterValues(registers);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionEnd", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Order: diff mode, status "Running", then a stoppable action is pushed, which fires
     * onDebugActionStart. Only after that do listeners receive onSingleStepStart.
     */
    protected void onSingleStepStart() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        this.setStatus("Running");
        startDebugAction(true);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepStart", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The trace is updated first. Popping the action then refreshes the evaluator's registers and
     * fires onDebugActionEnd, before the status becomes "Paused" and onSingleStepEnd is sent.
     */
    protected void onSingleStepEnd() {
        if (trace != null) {
            trace.updateTraceAfterSingleStep();
        }
        endDebugAction();
        this.setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepEnd", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    protected void onContinueStart() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        this.setStatus("Running");
        startDebugAction(true);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueStart", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * forcedHalt is passed unchanged to both the trace update and the listeners.
     */
    protected void onContinueEnd(boolean forcedHalt) {
        if (trace != null) {
            trace.updateTraceAfterContinueEnd(forcedHalt);
        }
        endDebugAction();
        this.setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueEnd", Debugger.class, boolean.class), this, forcedHalt);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only notifies listeners; it pushes no action and leaves the status unchanged.
     */
    protected void onSystemReset() {
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSystemReset", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    protected void onStepIntoStart() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        this.setStatus("Step Into");
        startDebugAction(true);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onStepIntoStart", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same trace update as a single step.
     */
    protected void onStepIntoEnd() {
        if (trace != null) {
            trace.updateTraceAfterSingleStep();
        }
        endDebugAction();
        this.setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onStepIntoEnd", Debugger.class), this);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other start hooks, this one sends no step-specific listener event. Listeners
     * still receive onDebugActionStart through startDebugAction.
     */
    protected void onStepOverStart() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        this.setStatus("Step Over");
        startDebugAction(true);
    }

    protected void onStepOverEnd() {
        endDebugAction();
        this.setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        //no need to invoke any DebugEventListener .
    }

    /**
     * Like step over, only the generic action-start event reaches listeners.
     */
    protected void onStepOutStart() {
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        this.setStatus("Step Out");
        startDebugAction(true);
    }

    protected void onStepOutEnd() {
        endDebugAction();
        this.setStatus("Paused");
        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		//no need to invoke any DebugEventListener.
    }
//[end]protected DebugEventListener calles
}
