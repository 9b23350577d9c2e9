package monitor.architecture.nios2.debugger.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import monitor.Globals;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.TestTarget;
import monitor.ui.view.trace.SequenceRenderInfo;

/**
 * The Trace window's data path: trace messages read from the board become the debug and pure
 * sequences, with loops compressed, and the lines TraceView shows for them.
 */
public class NTraceTest
{
    /**
     * 0x00 addi r2,r0,3; 0x04 addi r2,r2,-1; 0x08 br 0x10; 0x0c nop; 0x10 bne r2,r0,0x04;
     * 0x14 nop; 0x18 jmp r31
     */
    static final long[] PROGRAM = { 0x008000c4L, 0x10bfffc4L, 0x00000106L, 0x00000004L, 0x103ffc1eL, 0x00000004L, 0xf800683aL };

    /**
     * The board with PROGRAM in memory; its trace buffer gives the newest message first, in pairs
     * of 9 bytes.
     */
    static class Board extends TestTarget
    {
        List<String> traceReplies = new ArrayList<String>();

        Board() throws Exception
        {
            for (int i = 0; i < PROGRAM.length; i++)
                putWord(4 * i, PROGRAM[i]);
            Globals.gProject.getCPU().setExceptionAddress(0x20);
        }

        @Override
        public String sendCommand(String command) throws ConnectionBusyException
        {
            if (command.startsWith("qPart:trace:read::"))
            {
                int pair = Integer.parseInt(command.substring(18, command.indexOf(',')), 16) / 9;
                return (pair < traceReplies.size()) ? traceReplies.get(pair) : "OK";
            }
            return super.sendCommand(command);
        }

        /**
         * Fills the trace buffer with messages given oldest first as type, data, type, data, ...
         */
        void setTrace(long... typeData)
        {
            traceReplies.clear();
            for (int i = typeData.length - 2; i >= 0; i -= 4)
            {
                BigInteger newer = BigInteger.valueOf(typeData[i] << 32 | typeData[i + 1]);
                if (i < 2)
                {
                    traceReplies.add(hex(newer, 5));
                    break;
                }
                BigInteger older = BigInteger.valueOf(typeData[i - 2] << 32 | typeData[i - 1]);
                traceReplies.add(hex(newer.or(older.shiftLeft(36)), 9));
            }
        }

        /**
         * Little-endian bytes of value as hex digits.
         */
        static String hex(BigInteger value, int bytes)
        {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < bytes; i++)
                hex.append(String.format("%02x", value.shiftRight(8 * i).intValue() & 0xff));
            return hex.toString();
        }
    }

    Board board;
    NDebugger debugger;
    NTrace trace;

    @Before
    public void setUp() throws Exception
    {
        board = new Board();
        debugger = board.debugger;
        trace = (NTrace) debugger.getTrace();
        trace.setEnabled(true);
    }

    void haltAt(long pc) throws Exception
    {
        board.registers[32] = BigInteger.valueOf(pc);
        debugger.getRegisters().refreshAllValues(false);
    }

    List<String> lines(Trace.SequenceType type)
    {
        return new SequenceRenderInfo(debugger, trace.getSequence(type), 7, 15, 12).getLines();
    }

    /**
     * A run to the end of a loop: start address, then the outcomes of br and bne for three
     * iterations (taken, taken / taken, taken / taken, not taken).
     */
    @Test(timeout = 10000)
    public void continueOverLoopShowsLoopOnce() throws Exception
    {
        board.setTrace(10, 0x0, 1, 0x9dd);
        haltAt(0x14);
        trace.updateTraceAfterContinueEnd(false);

        List<String> loop = Arrays.asList("0x00000000 - 0x00000000",
                                          "loop x3:",
                                          "    0x00000004 - 0x00000008",
                                          "    0x00000010 - 0x00000010");
        assertEquals(loop, lines(Trace.SequenceType.PURE));
        List<String> debug = new ArrayList<String>(loop);
        debug.add(0, ">> continue");
        // the debug sequence holds the begin marker already, so its first batch opens with a gap
        debug.add(0, "---- gap in trace ----");
        debug.add("|| breakpoint");
        assertEquals(debug, lines(Trace.SequenceType.DEBUG));
    }

    /**
     * A listener that fails on an update leaves the update thread running, so the next update is
     * served too.
     */
    @Test(timeout = 10000)
    public void failingListenerDoesNotStopLaterUpdates() throws Exception
    {
        final int[] starts = { 0 };
        trace.addTraceListener(new TraceListener()
        {
            public void onTraceUpdateStart(Trace t)
            {
                if (starts[0]++ == 0)
                    throw new IllegalStateException("listener failure");
            }

            public void onTraceUpdateComplete(Trace t)
            {
            }
        });
        board.setTrace(10, 0x0, 1, 0x9dd);
        haltAt(0x14);
        trace.updateTraceAfterContinueEnd(false);
        trace.updateTraceAfterContinueEnd(false);
        assertEquals(2, starts[0]);
    }

    /**
     * A batch that starts where the last one halted continues it: in the pure sequence the last
     * block grows. One that starts elsewhere follows a gap marker, which comes before the debug
     * event marker.
     */
    @Test(timeout = 10000)
    public void batchesJoinOnlyAtTheHaltAddress() throws Exception
    {
        board.setTrace(10, 0x0);
        haltAt(0x4);
        trace.updateTraceAfterSingleStep();
        board.setTrace(10, 0x4);
        haltAt(0x8);
        trace.updateTraceAfterSingleStep();
        assertEquals(Arrays.asList("0x00000000 - 0x00000004"), lines(Trace.SequenceType.PURE));

        board.setTrace(10, 0x14);
        haltAt(0x18);
        trace.updateTraceAfterSingleStep();
        assertEquals(Arrays.asList("0x00000000 - 0x00000004", "---- gap in trace ----", "0x00000014 - 0x00000014"),
                     lines(Trace.SequenceType.PURE));
        List<String> debug = lines(Trace.SequenceType.DEBUG);
        assertEquals(Arrays.asList("---- gap in trace ----", ">> single step", "0x00000014 - 0x00000014"),
                     debug.subList(debug.size() - 3, debug.size()));
    }

    /**
     * An exception message ends the block one instruction before its address; execution goes on
     * at the processor's exception address.
     */
    @Test(timeout = 10000)
    public void exceptionContinuesAtExceptionAddress() throws Exception
    {
        board.setTrace(10, 0x0, 2, 0x8);
        haltAt(0x24);
        trace.updateTraceAfterSingleStep();
        assertEquals(Arrays.asList("0x00000000 - 0x00000004", "0x00000020 - 0x00000020"), lines(Trace.SequenceType.PURE));
    }

    /**
     * An eret returns to an address held in a register: its block ends with it, and the trace
     * goes on from there without resolving a destination.
     */
    @Test(timeout = 10000)
    public void eretEndsItsBlock() throws Exception
    {
        board.putWord(0x18, 0xef80083aL);
        board.setTrace(10, 0x14, 1, 0x1);
        haltAt(0x18);
        trace.updateTraceAfterSingleStep();
        assertEquals(Arrays.asList("0x00000014 - 0x00000018"), lines(Trace.SequenceType.PURE));
    }

    /**
     * Trace data that does not fit the program ends processing with an error and adds nothing.
     */
    @Test
    public void inconsistentTraceIsAProcessingError()
    {
        NSequence seq = new NSequence(debugger, "test");
        BigInteger pc = BigInteger.valueOf(0x14);
        // no synchronization point
        assertThrows(Sequence.ProcessingException.class,
                     () -> seq.processTraceMessages(debugger, Arrays.asList(new Message(0x3, (byte) 1)), pc, null));
        // a sync point that is neither after nor the target of the next flow control instruction
        assertThrows(Sequence.ProcessingException.class,
                     () -> seq.processTraceMessages(debugger, Arrays.asList(new Message(0x0, (byte) 10), new Message(0x4, (byte) 8)), pc, null));
        // a conditional branch outcome where the next flow control instruction is indirect (jmp)
        assertThrows(Sequence.ProcessingException.class,
                     () -> seq.processTraceMessages(debugger, Arrays.asList(new Message(0x14, (byte) 10), new Message(0x2, (byte) 1)), pc, null));
        assertEquals(0, seq.getList().size());
    }
}
