package monitor.architecture.armA9.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import monitor.Globals;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.armA9.program.ArmA9CProgram;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.gdb.StandInBoard;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.host.DownloadSystem;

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
    static final String PROGRAM = "#include <stdio.h>\n"
        + "int main(void) {\n"
        + "    char name[32]; int n = 0;\n"
        + "    printf(\"Name? \");\n"
        + "    fflush(stdout);\n"
        + "    fgets(name, sizeof name, stdin);\n"
        + "    scanf(\"%d\", &n);\n"
        + "    printf(\"Hi %stwice %d\\n\", name, 2 * n);\n"
        + "    return 0;\n"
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
        ArmA9CProgram program = new ArmA9CProgram();
        StandInBoard.project(new ArmA9(), "arm_a9_system.sopcinfo", program, tmp.getRoot().getPath(), 1);
        program.setSourceFiles(new String[] { source.getPath() });
        program.setDefaultLinkerSections(Globals.gProject, "Basic");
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
        StringBuffer shown = new StringBuffer();
        debugger.getTerminal().addTerminalListener(new TerminalListener() {
            @Override
            public void onTerminalChar(Terminal terminal, char ch) {
                shown.append(ch);
            }

            @Override
            public void onTerminalCommand(Terminal terminal, Command cmd) {
            }
        });
        assertEquals(0x13, debugger.getRegisters().getValue(16).intValue() & 0x1f); // CPSR: SVC mode
        debugger.getTerminal().sendText("Bob\n21\n");
        debugger.continueExec();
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
        String pid = ((ArmA9GDBDebugger) debugger).getConnection().sendCommand("qProcessID");
        assertEquals("up_hps", ps(pid));
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        for (int i = 0; i < 50 && !ps(pid).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("", ps(pid));
    }

    @Test
    public void resetSystemRestartsTheServerWithTheProgram() throws Exception {
        debugger.singleStepExec();
        assertTrue(Globals.gDebuggingSessionManager.resetSystem());
        assertEquals(debugger.getInitialPCValue(), debugger.getRegisters().getValue(15));
    }

    @Test
    public void configureHPSRunsThePreloader() throws Exception {
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        assertTrue(DownloadSystem.runHPSPreloader());
    }

    private static String ps(String pid) throws Exception {
        Process ps = new ProcessBuilder("ps", "-p", pid, "-o", "comm=").start();
        String name = new BufferedReader(new InputStreamReader(ps.getInputStream())).readLine();
        return name == null ? "" : name.trim();
    }
}
