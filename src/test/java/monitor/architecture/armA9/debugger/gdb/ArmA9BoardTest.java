/*
 * Runs debugging sessions on an ARM Cortex-A9 system through the program's own debugger classes,
 * using the StandInBoard helper to set up the project and load the program. Before each test,
 * compileAndLoad writes PROGRAM to a temporary folder, compiles it and loads it, leaving the
 * debugger field ready. After each test, StandInBoard.end ends the session. The tests drive the
 * program with breakpoints, steps, watchpoints and terminal input. They check registers, memory,
 * variable trees and the GDB server process, reading the PC and the global calls through small
 * helpers.
 */
package monitor.architecture.armA9.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import monitor.Globals;
import monitor.architecture.arm.debugger.ArmMemoryReader;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.armA9.program.ArmA9CProgram;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.gdb.StandInBoard;
import monitor.host.DownloadSystem;
import monitor.ui.ComponentFactory;
import monitor.ui.EventNames;
import monitor.ui.UIManager;
import monitor.ui.UserInterface;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.variable.VariableTreeNode;
import monitor.ui.windows.DisassemblyWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debugging jobs on the ARM Cortex-A9 System, through the program's own debugger classes,
 * against the up_hps stand-in (QEMU's xilinx-zynq-a9): a semihosted C program, compiled by the
 * program, talks through the Semihosting terminal and exits.
 */
public class ArmA9BoardTest {
    /**
     * count runs three times, so calls goes 0, 1, 2, 3 and each stop can be told apart. grid and
     * big give signed short and 64-bit values for the variable tests, and the fgets/scanf pair
     * reads terminal input.
     */
    static final String PROGRAM = "#include <stdio.h>\n"
        + "int calls;\n"
        + "short grid[2][2] = { { 1, 2 }, { 3, -4 } };\n"
        + "long long big = -5000000000LL;\n"
        + "void count(void);\n"
        + "int main(void) {\n"
        + "    char name[32]; int n = 0, i;\n"
        + "    for (i = 0; i < 3; i++)\n"
        + "        count();\n"
        + "    printf(\"Name? \");\n"
        + "    fflush(stdout);\n"
        + "    fgets(name, sizeof name, stdin);\n"
        + "    scanf(\"%d\", &n);\n"
        + "    printf(\"Hi %stwice %d\\n\", name, 2 * n);\n"
        + "    return 0;\n"
        + "}\n"
        // Without locals, count has no children in DWARF; gcc gives it before main.
        + "void count(void) {\n"
        + "    calls++;\n"
        + "}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Debugger debugger;

    @Before
    public void compileAndLoad() throws Exception {
        File source = tmp.newFile("hello.c");
        FileWriter out = new FileWriter(source);
        out.write(PROGRAM);
        out.close();
        // The setting is stored before the project is built, so the compile and load below see it.
        Globals.gPersistentData.set("enable-source-level-debugging", "true");
        ArmA9CProgram program = new ArmA9CProgram();
        StandInBoard.project(new ArmA9(), "arm_a9_system.sopcinfo", program, tmp.getRoot().getPath(), 1);
        program.setSourceFiles(new String[] { source.getPath() });
        program.setDefaultLinkerSections(Globals.gProject, "Basic");
        // The board's log is the assertion message, so a failed compile or load shows its output.
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        debugger = StandInBoard.load();
        assertNotNull(StandInBoard.log.toString(), debugger);
    }

    @After
    public void end() {
        StandInBoard.end();
    }

    @Test
    public void semihostedProgramUsesTheTerminalAndExits() throws Exception {
        // The returned buffer collects what the program writes to the terminal and is polled
        // below.
        StringBuffer shown = StandInBoard.terminalOutput(debugger);
        assertEquals(0x13, debugger.getRegisters().getValue(16).intValue() & 0x1f); // CPSR: SVC mode
        // Both input lines are queued before continuing. fgets gets "Bob\n" and scanf gets 21,
        // which the program prints doubled as 42.
        debugger.getTerminal().sendText("Bob\n21\n");
        debugger.continueExec();
        // Polls up to 50 times at 100 ms, about five seconds, for output ending in a newline.
        for (int i = 0; i < 50 && !shown.toString().endsWith("\n"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Name? Hi Bob\ntwice 42\n", shown.toString());
        assertTrue(StandInBoard.log.contains("WARNING: Program has exited."));
        // The board is still there after the program's exit.
        debugger.singleStepExec();
    }

    @Test
    public void sessionEndEndsTheServerWhosePIDItGot() throws Exception {
        // qProcessID goes over the GDB connection, and its reply is used as the server's PID for
        // ps.
        String pid = ((ArmA9GDBDebugger) debugger).getConnection().sendCommand("qProcessID");
        assertEquals("up_hps", ps(pid));
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        // Polls for up to about five seconds until ps no longer finds that PID.
        for (int i = 0; i < 50 && !ps(pid).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("", ps(pid));
    }

    @Test
    public void resetSystemRestartsTheServerWithTheProgram() throws Exception {
        debugger.singleStepExec();
        assertTrue(Globals.gDebuggingSessionManager.resetSystem());
        // The single step moved the PC, so finding it back at the initial value shows the reset
        // reloaded the program.
        assertEquals(debugger.getInitialPCValue(), debugger.getRegisters().getValue(15));
    }

    @Test
    public void configureHPSRunsThePreloader() throws Exception {
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        assertTrue(DownloadSystem.runHPSPreloader());
    }

    @Test
    public void stepOverSubroutineRunsTheCalledFunction() throws Exception {
        // The disassembly window, whose current instruction the step starts from, is there when
        // the session starts (the user interface may have been started already).
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        // compFactory and eventMap are private in UIManager. They are set by reflection only when
        // null, so a user interface that is already running keeps its own.
        for (String name : new String[] { "compFactory", "eventMap" }) {
            Field field = UIManager.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(Globals.gUIManager) == null) {
                field.set(Globals.gUIManager, name.equals("eventMap") ? new HashMap<Object, Object>() : new ComponentFactory());
            }
        }
        // Registering the window class with its String constructor lets getComponent create it.
        // Its view is removed as a session listener in the finally block, so it does not remain
        // after this test.
        Globals.gUIManager.getComponentFactory().registerComponent("disassembly",
            DisassemblyWindow.class.getConstructor(String.class));
        DisassemblyView view = ((DisassemblyWindow) Globals.gUIManager.getComponentFactory().getComponent("disassembly"))
            .getDisassemblyView();
        try {
            debugger = StandInBoard.load();
            runTo(debugger.getSymbols().lookupAddress("main"));
            BigInteger call;
            // Steps one instruction at a time from main until the instruction at the PC is a bl,
            // keeping that address in call.
            while (!debugger.getDisassembler().disassemble(call = pc()).getOpCodeAsString().equals("bl")) {
                debugger.singleStepExec();
            }
            // The handler is private in UserInterface and is reached by reflection. It is invoked
            // with the step-over event name and a null ActionEvent and must return true.
            Method stepOver = UserInterface.class.getDeclaredMethod("handleDbgStepOverSubroutine", Object.class, ActionEvent.class);
            stepOver.setAccessible(true);
            assertEquals(true, stepOver.invoke(Globals.gUIManager.getUserInterface(), EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE, null));
            // A bl is 4 bytes, so stepping over it lands on the next instruction, after count has
            // run once and calls is 1.
            assertEquals(call.add(BigInteger.valueOf(4)), pc());
            assertEquals(BigInteger.ONE, calls());
        } finally {
            Globals.gDebuggingSessionManager.removeSessionListener(view);
        }
    }

    @Test
    public void variablesShowGlobalsAndTheLocalsOfMain() throws Exception {
        runTo(debugger.getSymbols().lookupAddress("main"));
        debugger.stepOverExec();
        CompileUnit unit = objdump().GetCompileUnit(tmp.getRoot().getPath() + "/hello.c");
        // names sorts its result, so i, n, name is alphabetical order, not declaration order.
        assertEquals(Arrays.asList("i", "n", "name"), names(unit.GetLocalTreeNodes(debugger, pc())));
        assertTrue(names(unit.GetGlobalTreeNodes(debugger, pc())).contains("calls"));
    }

    @Test
    public void variablesShowShortArrayElementsAndALongLongAtTheirOwnWidth() throws Exception {
        runTo(debugger.getSymbols().lookupAddress("main"));
        CompileUnit unit = objdump().GetCompileUnit(tmp.getRoot().getPath() + "/hello.c");
        List<String> values = new ArrayList<String>();
        for (VariableTreeNode node : unit.GetGlobalTreeNodes(debugger, pc())) {
            if (node.GetVariable().getName().equals("big")) {
                // Each variable is read from target memory through ArmMemoryReader before its
                // display string is taken.
                node.readInVariable(debugger, new ArmMemoryReader(), unit);
                values.add(node.getValueDisplayString());
                node.setDisplayFormat(VariableTreeNode.DisplayFormat.HEX);
                values.add(node.getValueDisplayString());
            }
            if (node.GetVariable().getName().equals("grid")) {
                node.readInVariable(debugger, new ArmMemoryReader(), unit);
                for (int i = 0; i < node.getChildCount(); i++) {
                    for (int j = 0; j < node.getChildAt(i).getChildCount(); j++) {
                        // Each [i][j] holds the element's own node, shown without a name.
                        values.add(((VariableTreeNode) node.getChildAt(i).getChildAt(j).getChildAt(0)).getValueDisplayString());
                    }
                }
            }
        }
        // -5000000000 in 64-bit two's complement is 0xFFFFFFFED5FA0E00, while its low word alone
        // would be 0xD5FA0E00. So the hex value proves all eight bytes were read. The -4 from grid
        // shows the short's sign is kept.
        assertEquals(Arrays.asList("-5000000000", "0xFFFFFFFED5FA0E00", "1", "2", "3", "-4"), values);
    }

    @Test
    public void breakpointConditionOnMemoryStopsAtTheThirdCall() throws Exception {
        Breakpoint breakpoint = debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT,
            debugger.getSymbols().lookupAddress("count"));
        // toString(16) gives lower-case hex without leading zeros, so calls at 0x1000 yields
        // "mem32(0x1000) == 2". The breakpoint on count's entry then halts only on the third call,
        // before its increment, so calls still reads 2.
        assertTrue(breakpoint.getCondition().setExpressionString("mem32(0x" + callsAddress().toString(16) + ") == 2"));
        debugger.getTerminal().sendText("Bob\n21\n");
        debugger.continueExec();
        assertEquals(breakpoint.getAddress(), pc());
        assertEquals(BigInteger.valueOf(2), calls());
    }

    @Test
    public void writeWatchpointStopsAfterTheStore() throws Exception {
        runTo(debugger.getSymbols().lookupAddress("main"));
        // The write watchpoint on calls stops after each store: the first continue stops with
        // calls at 1, the second at 2.
        debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_WRITE_WATCHPOINT, callsAddress());
        debugger.continueExec();
        assertEquals(BigInteger.ONE, calls());
        debugger.continueExec();
        assertEquals(BigInteger.valueOf(2), calls());
    }

    /** Continues to a breakpoint at the address, which is then removed. */
    private void runTo(BigInteger address) throws Exception {
        Breakpoint breakpoint = debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, address);
        debugger.continueExec();
        // Removing the breakpoint right after the halt keeps later continues from stopping there
        // again.
        debugger.getBreakpoints().removeBreakpoint(breakpoint);
        assertEquals(address, pc());
    }

    private BigInteger pc() {
        // Register 15 is the ARM program counter.
        return debugger.getRegisters().getValue(15);
    }

    /** The DWARF info of the program, once read. */
    private CObjdump objdump() {
        CObjdump objdump = (CObjdump) debugger.getSourceCode().getObjectDump();
        // Taking and releasing bigLock makes the caller wait until any holder of it, such as the
        // reading of the object dump, has let go.
        objdump.bigLock.lock();
        objdump.bigLock.unlock();
        return objdump;
    }

    private BigInteger callsAddress() {
        return objdump().findExternalVariableLocation("calls").getHeapAddr();
    }

    private BigInteger calls() throws Exception {
        // "m<addr>,1" is the GDB remote packet that reads one byte, returned as hex. Only the low
        // byte of calls is read, which is enough for these counts.
        return new BigInteger(((ArmA9GDBDebugger) debugger).getConnection().sendCommand("m" + callsAddress().toString(16) + ",1"), 16);
    }

    private static List<String> names(List<VariableTreeNode> nodes) {
        List<String> names = new ArrayList<String>();
        for (VariableTreeNode node : nodes) {
            names.add(node.GetVariable().getName());
        }
        Collections.sort(names);
        return names;
    }

    private static String ps(String pid) throws Exception {
        // With comm= ps prints just the command name with no header, or nothing once the PID is
        // gone. readLine then returns null, which becomes "".
        Process ps = new ProcessBuilder("ps", "-p", pid, "-o", "comm=").start();
        String name = new BufferedReader(new InputStreamReader(ps.getInputStream())).readLine();
        return name == null ? "" : name.trim();
    }
}
