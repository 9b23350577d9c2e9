package monitor.architecture.nios2.debugger;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.NiosII;
import monitor.project.Project;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.SystemComponentMasterInterface;
import monitor.systeminfo.SystemComponentSlaveInterface;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/**
 * In-test stand-in for a Nios II board behind its GDB server: it answers the packets the debugger
 * sends (g, m, and Z/z with the reply in breakpointReply) from 39 registers and 64 KB of
 * little-endian memory at address 0, and records them. It joins a new NDebugger to the project
 * and the session manager the way a started session would, without a board.
 */
public class TestTarget extends Connection {

    public final BigInteger[] registers = new BigInteger[39];
    public final byte[] memory = new byte[0x10000];
    public final List<String> packets = new ArrayList<String>();
    public String breakpointReply = "OK";
    /** Set while the program runs: the server then takes no packet. */
    public boolean busy;
    public final NDebugger debugger;

    public TestTarget() throws Exception {
        Arrays.fill(registers, BigInteger.ZERO);
        Globals.gProject = new Project();
        Globals.gProject.setArch(NiosII.INSTANCE);
        NiosIIProcessorComponent cpu = new NiosIIProcessorComponent("cpu");
        SystemComponentSlaveInterface ram = new SystemComponentSlaveInterface("s1", new OnchipMemoryComponent("ram"));
        ram.setIsMemory();
        SystemComponentMasterInterface dataMaster = new SystemComponentMasterInterface("data_master", cpu);
        dataMaster.addSlaveConnection(ram, 0, memory.length);
        cpu.addMasterInterface(dataMaster);
        Globals.gProject.setCPU(cpu);
        // The debugger's expression evaluator posts its syntax help to the user interface, which
        // exists once the program's window has started.
        if (Globals.gUIManager.getUserInterface() == null) {
            setField(UIManager.class, Globals.gUIManager, "ui", new NUserInterface());
        }
        debugger = new NDebugger();
        debugger.gdbConn = this;
        setField(DebuggingSessionManager.class, Globals.gDebuggingSessionManager, "debugger", debugger);
    }

    private static void setField(Class<?> cls, Object obj, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    public void putWord(int address, long word) {
        for (int i = 0; i < 4; i++) {
            memory[address + i] = (byte) (word >> (8 * i));
        }
    }

    @Override
    public String sendCommand(String command) throws ConnectionBusyException {
        if (busy) {
            throw new ConnectionBusyException();
        }
        packets.add(command);
        StringBuilder reply = new StringBuilder();
        if (command.equals("g")) {
            for (BigInteger value : registers) {
                for (int i = 0; i < 4; i++) {
                    reply.append(String.format("%02x", value.shiftRight(8 * i).intValue() & 0xff));
                }
            }
        }
        else if (command.startsWith("m")) {
            String[] range = command.substring(1).split(",");
            int start = Integer.parseInt(range[0], 16);
            for (int i = 0; i < Integer.parseInt(range[1], 16); i++) {
                reply.append(String.format("%02x", memory[start + i] & 0xff));
            }
        }
        else {
            return breakpointReply;
        }
        return reply.toString();
    }
}
