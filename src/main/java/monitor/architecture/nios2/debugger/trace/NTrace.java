/*
 * Drives program tracing over the GDB connection. It enables or disables hardware trace with
 * qPart:trace:setup packets and reads buffered messages with qPart:trace:read packets. It hands
 * the same message list to two NSequence instances: one interleaved with caller-supplied begin and
 * end blocks, one holding only the decoded trace. The processor's exception address is read when
 * trace is launched or enabled and passed on for type 2 messages. The constructor registers for
 * debugger events and starts the inherited update thread.
 */
package monitor.architecture.nios2.debugger.trace;

import java.awt.Color;
import java.math.BigInteger;
import java.util.LinkedList;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.misc.NodeLinkedList;
import monitor.systeminfo.ProcessorComponent;

public class NTrace extends Trace {
    /**
     * Address where decoding resumes after a type 2 message; launch keeps tracing enabled only
     * when it is non-null.
     */
    protected BigInteger exceptionAddress;

    /**
     * Prefix of the setup packet; RESET_FLAGS and SETUP_FLAGS are appended to it.
     */
    protected static final String SETUP_CMD_PREFIX = "qPart:trace:setup::";

    protected static final String RESET_FLAGS = "o";
    protected static final String SETUP_FLAGS = "OXflsd";

    /*
     * Trace messages come in blocks of up to two, arranged
     * in the following format:
     *
     * 8 bytes for data, 1 byte for message types.
     *
     * They are hex encoded, so are sent as (note:
     * the data "length" is always 4 bytes):
     * 10 hex digits + 8 hex digits.
     */
    protected static final int MESSAGE_PAIR_SIZE = 9;
    /*
     * Packet returned when there is a single
     * trace message in a pair.
     */
    protected static final int MESSAGE_ONE_SIZE = 5;

    /**
     * Both sequences come from createSequence, so they are NSequence instances, which
     * doTraceProcessing relies on when it casts them. The update thread is a daemon so it does not
     * keep the JVM running.
     */
    public NTrace(Debugger debugger) {
        super(debugger);
        debugSeq = createSequence("debug");
        pureSeq = createSequence("pure");
        debugger.addDebugEventListener(this);
        updateThread = new Trace.UpdateThread();
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * Tracing stays enabled after launch only if an exception address is obtained.
     */
    @Override
    public void launch() {
        super.launch();
        if (enabled) {
            exceptionAddress = extractExceptionAddress();
            enabled = (exceptionAddress != null);
        }
    }

    /**
     * Acts only on an actual change. Disabling sends the reset flags and logs a warning unless the
     * reply is OK. Enabling refreshes the exception address, then leaves trace enabled only if
     * resetTraceBuffer succeeds.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            super.setEnabled(enabled);
            if (!enabled) {
                Connection gdbConn = ((GDBDebugger) debugger).getConnection();
                try {
                    String response = gdbConn.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS);
                    if ("OK".equals(response)) {
                        return;
                    }
                    Logger.warning("WARNING: Could not disable trace.");
                } catch (DebuggerException e) {
                    Logger.warning("Could not disable trace. (" + e + ")");
                }
            } else {
                exceptionAddress = extractExceptionAddress();
                super.setEnabled(resetTraceBuffer());
            }
        }
    }

    @Override
    protected boolean resetTraceBuffer() {
        Connection gdbConn = ((GDBDebugger) debugger).getConnection();
        try {
            String response = gdbConn.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS);
            if (response == null) {
                Logger.error("ERROR: No trace data available.");
                return false;
            } else if (!response.equals("OK")) {
                Color infoColor = new Color(0x0, 0x0, 0xff);
                Logger.info("INFO: Program Trace not enabled, because trace requires the Nios II processor to be configured with JTAG Debug Level 3.", infoColor);
                return false;
            }

            response = gdbConn.sendCommand(SETUP_CMD_PREFIX + SETUP_FLAGS);
            if ("OK".equals(response)) {
                return true;
            }
            Color infoColor = new Color(0x0, 0x0, 0xff);
            Logger.warning("INFO: Program Trace not enabled, because trace requires the Nios II processor to be configured with JTAG Debug Level 3.", infoColor);
        } catch (DebuggerException e) {
            Logger.warning("Could not reset trace buffer. (" + e + ")");
        }

        return false;
    }

    /**
     * Blocks until readTraceData succeeds, retrying every 50 ms; an interrupt during the sleep
     * only makes the retry come sooner. The PC is read afterwards and used as the halt PC for both
     * sequences.
     */
    @Override
    protected void doTraceProcessing(Block beginBlock, Block endBlock) {
        try {
            LinkedList<Message> msgs = new LinkedList<Message>();
            while (!readTraceData(msgs)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    continue;
                }
            }

            BigInteger curPC = debugger.getRegisters()
                                       .getValue(debugger.getRegisters()
                                                         .getProgramCounter());

            try {
                // The begin block goes before the decoded blocks and the end block after them. If
                // decoding starts with a gap, the begin block is moved after that gap.
                NodeLinkedList.Node<Block> beginBlockNode = null;
                if (beginBlock != null) {
                    beginBlockNode = debugSeq.addBlock(beginBlock);
                }
                ((NSequence) debugSeq).processTraceMessages(debugger,
                                                            msgs,
                                                            curPC,
                                                            exceptionAddress);
                if (endBlock != null) {
                    debugSeq.addBlock(endBlock);
                }

                NodeLinkedList.Node<Block> afterBeginBlockNode =
                        (beginBlockNode != null) ? beginBlockNode.getNext() : null;
                if ((afterBeginBlockNode != null)
                    && (afterBeginBlockNode.value.getType() == BlockType.GAP)) {
                    NodeLinkedList<Block> list = debugSeq.getList();
                    list.unlink(beginBlockNode);
                    list.addAfter(afterBeginBlockNode, beginBlock);
                }
            } catch (Sequence.ProcessingException e) {
            }

            // The pure sequence gets the same messages without begin or end blocks, and a
            // processing error in either sequence does not stop the other.
            try {
                ((NSequence) pureSeq).processTraceMessages(debugger,
                                                           msgs,
                                                           curPC,
                                                           exceptionAddress);
            } catch (Sequence.ProcessingException e) {
            }
        } catch (Exception e) {
            Logger.warning("Could not process trace data. (" + e + ")");
        }
    }

    /**
     * Reads the trace buffer in steps of MESSAGE_PAIR_SIZE from offset 0 until the target replies
     * OK or nothing. It returns false only when sending a packet fails, which makes the caller
     * retry.
     */
    protected boolean readTraceData(LinkedList<Message> msgs) {
        int offset = 0;
        Connection gdbConn = ((GDBDebugger) debugger).getConnection();
        while (true) {
            String response;
            try {
                response = gdbConn.sendCommand("qPart:trace:read::"
                                                + Util.intToHex(offset, 0)
                                                + "," + MESSAGE_PAIR_SIZE);
            } catch (DebuggerException e) {
                return false;
            }

            if (response == null) {
                Logger.error("ERROR: No trace data available.");
                return true;
            } else if (response.equals("OK")) {
                return true;
            } else if (response.length() == 2*MESSAGE_PAIR_SIZE) {
                long msg1 = Util.hexToLong(response.substring(0, 10));
                long data1 = Util.swapEndianness32((msg1 >> 8) & 0xffffffffl);
                byte type1 = (byte) (msg1 & 0xf);
                long msg2 = Util.hexToLong(response.substring(8));
                long data2 = ((Util.swapEndianness32(msg2 & 0xffffffffl)) << 4) & 0xffffffffl
                             | ((msg2 >> 36) & 0xf);
                byte type2 = (byte) ((msg2 & 0xf0) >> 4);

                // Messages of type 0 and 11 are dropped. Each kept message goes to the front, so
                // msgs ends up in the reverse of read order.
                if ((type1 != 0) && (type1 != 11)) {
                    msgs.addFirst(new Message(data1, type1));
                }
                if ((type2 != 0) && (type2 != 11)) {
                    msgs.addFirst(new Message(data2, type2));
                }
            } else if (response.length() == 2*MESSAGE_ONE_SIZE) {
                long msg = Util.hexToLong(response);
                long data = Util.swapEndianness32((msg >> 8) & 0xffffffffl);
                byte type = (byte) (msg & 0xf);
                if ((type != 0) && (type != 11)) {
                    msgs.addFirst(new Message(data, type));
                }
            }

            offset += MESSAGE_PAIR_SIZE;
        }
    }

    @Override
    protected Sequence createSequence(String name) {
        return new NSequence(debugger, name);
    }

    /**
     * Exception address of the processor selected in the project.
     */
    protected BigInteger extractExceptionAddress() {
        ProcessorComponent selProcessor = Globals.gProject.getCPU();
        return BigInteger.valueOf(selProcessor.getExceptionAddress());
    }
}
