/*
 * Tests how Breakpoints plants, tests and removes breakpoints and watchpoints on a TestTarget,
 * which records every packet the debugger sends and answers breakpoint packets with its
 * breakpointReply. Break conditions are evaluated against register values the debugger refreshes
 * from the target's register array. Each watchpoint kind must come back as its own class and be
 * planted with its own Z packet and removed with the matching z packet. A target that replies with
 * an error leaves the watchpoint disabled, and a busy connection keeps the breakpoint from being
 * recorded.
 */
package monitor.architecture.generic.debugger.breakpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.nios2.debugger.TestTarget;

import org.junit.Test;

/**
 * Breakpoints and watchpoints planted through Breakpoints on a Nios II GDB target.
 */
public class BreakpointsTest {

    private static final BigInteger ADDRESS = BigInteger.valueOf(0x1000);

    @Test
    public void conditionDecidesWhetherAHitHalts() throws Exception {
        TestTarget target = new TestTarget();
        // Register 32 is read as the pc, so a hit at ADDRESS can be matched against the
        // condition's pc term.
        target.registers[32] = ADDRESS; // pc
        target.registers[2] = BigInteger.valueOf(5);
        // The debugger evaluates conditions from its cached register values, so it must reread the
        // target's "g" reply before any condition sees r2 = 5.
        target.debugger.getRegisters().refreshAllValues();
        Breakpoints breakpoints = target.debugger.getBreakpoints();

        Breakpoint breakpoint = breakpoints.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, ADDRESS);
        assertTrue(breakpoint.getCondition().setExpressionString("r2 == 5 && pc == 0x1000"));
        // With r2 = 5 and pc = 0x1000, both terms hold, so the hit halts.
        assertEquals(Breakpoint.TestResult.HIT_AND_HALT, breakpoints.testBreakpoints().testResult);
        assertTrue(breakpoint.getCondition().setExpressionString("r2 > 5"));
        // r2 = 5 fails "r2 > 5", so the breakpoint still counts as hit but execution goes on.
        assertEquals(Breakpoint.TestResult.HIT_AND_CONTINUE, breakpoints.testBreakpoints().testResult);
    }

    @Test
    public void eachWatchpointKindIsPlantedWithItsPacket() throws Exception {
        TestTarget target = new TestTarget();
        Breakpoints breakpoints = target.debugger.getBreakpoints();
        int[] types = { BreakpointTypes.TYPE_READ_WATCHPOINT, BreakpointTypes.TYPE_WRITE_WATCHPOINT,
                BreakpointTypes.TYPE_ACCESS_WATCHPOINT };
        Class<?>[] classes = { ReadWatchpoint.class, WriteWatchpoint.class, AccessWatchpoint.class };
        // Each packet has the form Z<kind>,<8-digit hex address>,<length 4>, listed in the same
        // order as types and classes.
        String[] packets = { "Z3,00001000,4", "Z2,00001000,4", "Z4,00001000,4" };

        for (int i = 0; i < types.length; i++) {
            Breakpoint watchpoint = breakpoints.addBreakpoint(types[i], ADDRESS);
            assertSame(classes[i], watchpoint.getClass());
            assertTrue(watchpoint.isEnabled());
            assertEquals(packets[i], target.packets.get(target.packets.size() - 1));
            assertSame(watchpoint, breakpoints.getBreakpoint(types[i], ADDRESS));
            breakpoints.removeBreakpoint(watchpoint);
            // Removal sends the same packet with a lowercase z.
            assertEquals("z" + packets[i].substring(1), target.packets.get(target.packets.size() - 1));
        }
        // A halt at a watchpoint matches no breakpoint: the debugger reports a possible watchpoint.
        breakpoints.addBreakpoint(BreakpointTypes.TYPE_ACCESS_WATCHPOINT, ADDRESS);
        assertEquals(Breakpoint.TestResult.NO_HIT, breakpoints.testBreakpoints().testResult);

        // A target without free watchpoints refuses, and the watchpoint stays disabled.
        target.breakpointReply = "E01";
        // Any reply other than "OK", here "E01", leaves the new watchpoint disabled.
        assertFalse(breakpoints.addBreakpoint(BreakpointTypes.TYPE_WRITE_WATCHPOINT, ADDRESS).isEnabled());
    }

    @Test
    public void breakpointAddedWhileTheProgramRunsIsNotKept() throws Exception {
        TestTarget target = new TestTarget();
        Breakpoints breakpoints = target.debugger.getBreakpoints();
        target.busy = true;
        assertThrows(ConnectionBusyException.class,
                () -> breakpoints.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, ADDRESS));
        // The failed send throws before the breakpoint is kept, so no entry remains at ADDRESS.
        assertFalse(breakpoints.hasBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, ADDRESS));
    }
}
