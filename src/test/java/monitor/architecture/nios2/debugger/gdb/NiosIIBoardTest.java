package monitor.architecture.nios2.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.StandInBoard;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.program.NBinaryProgram;
import monitor.host.DownloadSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debugging jobs on the Nios II Computer sample system, through the program's own debugger
 * classes, against the nios2-gdb-server stand-in (QEMU's 10m50-ghrd) and the nios-monitor-terminal
 * stand-in. The program is an SREC made here (no Nios II compiler exists): it counts r2 up from 5,
 * stores it at 0xC8000100 and writes 'A' to the JTAG UART on each round.
 */
public class NiosIIBoardTest {
    static final String SYSTEM = "../Computer_Systems/Nios_II_Board/Nios_II_Computer/Nios_II_Computer.sopcinfo";
    static final long START = 0xC8000000L;
    static final long[] PROGRAM = {
        0x00800144L, // 00 movi  r2, 5
        0x00f20034L, // 04 movhi r3, 0xc800
        0x10800044L, // 08 loop: addi r2, r2, 1
        0x18804015L, // 0c stw   r2, 0x100(r3)
        0x013e0034L, // 10 movhi r4, 0xf800
        0x21058004L, // 14 addi  r4, r4, 0x1600
        0x01401044L, // 18 movi  r5, 'A'
        0x21400035L, // 1c stwio r5, 0(r4)      JTAG UART data
        0x003ff906L, // 20 br    loop
    };
    /**
     * These are the debugger's register ids for the program counter and r2.
     */
    static final int PC = 32, R2 = 2;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Debugger debugger;
    NBinaryProgram program = new NBinaryProgram();

    @Before
    public void load() throws Exception {
        // The SREC goes into the per-test temporary folder, so every test loads a fresh copy of
        // PROGRAM.
        program.setSourceFiles(new String[] { StandInBoard.srec(tmp.newFile("count.srec"), START, PROGRAM).getPath() });
        // The last argument selects the CPU's terminal connection at index 1.
        StandInBoard.project(new NiosII(), SYSTEM, program, tmp.getRoot().getPath(), 1);
        // The FPGA holds the system, as after Download System.
        assertTrue(DownloadSystem.downloadSOF(SYSTEM.replace(".sopcinfo", ".sof"), "jtag"));
        debugger = StandInBoard.load();
        // If the session failed to start, the assertion message is the collected log, which shows
        // why.
        assertNotNull(StandInBoard.log.toString(), debugger);
    }

    @After
    public void end() {
        StandInBoard.end();
    }

    private long reg(int id) {
        return debugger.getRegisters().getValue(id).longValue();
    }

    private long word(long address) throws Exception {
        // This reads one 4-byte value and returns its single element.
        return debugger.readMemoryValues(BigInteger.valueOf(address), 1, 4)[0].longValue();
    }

    @Test
    public void loadLeavesProgramHaltedAtItsStart() throws Exception {
        assertEquals("Paused", debugger.getStatus());
        assertEquals(START, reg(PC));
        assertEquals(PROGRAM[2], word(START + 8));
    }

    @Test
    public void stepThenContinueToConditionalBreakpoint() throws Exception {
        debugger.singleStepExec();
        assertEquals(START + 4, reg(PC));
        // One step runs only the movi, so r2 is 5 and the pc has moved one word.
        assertEquals(5, reg(R2));

        Breakpoint breakpoint = debugger.getBreakpoints().addBreakpoint(0, BigInteger.valueOf(START + 0xc));
        breakpoint.getCondition().setExpressionString("r2 == 8");
        debugger.continueExec();
        // The condition fails at 0xc while r2 is 6 and then 7, and holds on the third pass, when
        // r2 is 8.
        assertEquals(START + 0xc, reg(PC));
        assertEquals(8, reg(R2));
    }

    @Test
    public void runUntilStopsWhereItsConditionHoldsAndRestartGoesBackToTheStart() throws Exception {
        Expression until = new Expression();
        until.setExpressionString("r2 == 7");
        debugger.runUntilExec(until);
        assertEquals(7, reg(R2));
        // Execution stops at the stw after the addi that made r2 reach 7.
        assertEquals(START + 0xc, reg(PC));
        debugger.restartExec();
        assertEquals(START, reg(PC));
    }

    @Test
    public void writeWatchpointStopsAfterTheStore() throws Exception {
        debugger.getBreakpoints().addBreakpoint(2, BigInteger.valueOf(START + 0x100));
        debugger.continueExec();
        assertEquals(START + 0x10, reg(PC));
        // The first stw stores r2 = 6 at START+0x100, and the halt lands on the next instruction,
        // at 0x10.
        assertEquals(6, word(START + 0x100));
    }

    @Test
    public void stopHaltsTheRunningProgram() throws Exception {
        Thread run = new Thread(() -> {
            try {
                debugger.continueExec();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run.start();
        // The wait lets the loop run several rounds before stopExec interrupts continueExec on the
        // other thread.
        Thread.sleep(500);
        debugger.stopExec();
        run.join(5000);
        assertFalse(run.isAlive());
        // A value above 6 shows the loop advanced past its first round before the stop.
        assertTrue(reg(R2) > 6);
    }

    @Test
    public void registersAndMemoryEditedOnTheBoard() throws Exception {
        debugger.getRegisters().setValue(R2, BigInteger.valueOf(0x1234));
        debugger.writeMemoryValues(BigInteger.valueOf(START + 0x200), new BigInteger[] { BigInteger.valueOf(0xCAFEL) }, 4);
        debugger.getRegisters().refreshAllValues();
        assertEquals(0x1234, reg(R2));
        assertEquals(0xCAFE, word(START + 0x200));
    }

    @Test
    public void resetSystemReloadsAndHaltsAtTheStart() throws Exception {
        debugger.singleStepExec();
        // The loop's first word is overwritten so that the reset's reload becomes visible.
        debugger.writeMemoryValues(BigInteger.valueOf(START + 8), new BigInteger[] { BigInteger.ZERO }, 4);
        assertTrue(Globals.gDebuggingSessionManager.resetSystem());
        assertEquals(START, reg(PC));
        // The overwritten word is back, so the reset reloaded the program and did not just reset
        // the pc.
        assertEquals(PROGRAM[2], word(START + 8));
    }

    @Test
    public void reconnectFindsTheProgramStillOnTheBoard() throws Exception {
        assertTrue(Globals.gDebuggingSessionManager.endSession());
        assertTrue(Globals.gDebuggingSessionManager.restartSession());
        // Ending the session and reconnecting must leave memory untouched, so the loop word is
        // still there.
        assertEquals(PROGRAM[2], word(START + 8));
    }

    @Test
    public void terminalShowsWhatTheProgramWritesToTheJTAGUART() throws Exception {
        StringBuffer shown = StandInBoard.terminalOutput(debugger);
        // The breakpoint at br halts after the first round, so exactly one 'A' has been written.
        debugger.getBreakpoints().addBreakpoint(0, BigInteger.valueOf(START + 0x20));
        debugger.continueExec();
        // Terminal characters arrive asynchronously, so the loop polls for up to 50 × 100 ms.
        for (int i = 0; i < 50 && shown.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("A", shown.toString());
    }

    @Test
    public void traceEnablesAndGDBServerWindowSendsRawPackets() throws Exception {
        debugger.getTrace().setEnabled(true);
        assertTrue(debugger.getTrace().isEnabled());
        // The m reply lists bytes in memory order, which is little-endian, so movi 0x00800144
        // reads back as "44018000", the byte-reversed word.
        assertEquals(String.format("%08x", Long.reverseBytes(PROGRAM[0]) >>> 32),
            ((GDBDebugger) debugger).getConnection().sendCommand("mc8000000,4"));
    }

    @Test
    public void serverThatEndsBeforeItsSuccessLineFailsTheLoad() throws Exception {
        // The running session is ended first, so the load below starts a new server for the
        // missing file.
        Globals.gDebuggingSessionManager.endSession();
        program.setSourceFiles(new String[] { new File(tmp.getRoot(), "missing.srec").getPath() });
        assertNull(StandInBoard.load());
        // The failure must be reported in the log, naming the file that could not be loaded.
        assertTrue(StandInBoard.log.toString(), StandInBoard.log.toString().contains("missing.srec"));
    }
}
