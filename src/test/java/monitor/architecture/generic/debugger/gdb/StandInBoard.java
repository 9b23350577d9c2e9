package monitor.architecture.generic.debugger.gdb;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.project.Project;
import monitor.project.program.Program;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;
import monitor.ui.NUserInterface;
import monitor.ui.UIManager;

/**
 * Test helper: sets up a project as the New Project wizard does and starts a debugging session
 * through the session manager, against the board stand-ins (nios2-gdb-server / up_hps over QEMU)
 * of the install tree. Tests run in the program root, like the program. Messages the program logs
 * are kept in {@link #log}.
 */
public class StandInBoard {

    public static final List<String> log = new CopyOnWriteArrayList<String>();

    private static final Logger.Output OUTPUT = new Logger.Output() {
        @Override
        public void log(Object msgType, String msg, Color msgCl) {
            log.add(msg);
        }
    };

    private static final Object[] MESSAGE_TYPES = { Logger.MSG_ERROR, Logger.MSG_INFO, Logger.MSG_WARNING,
        DebuggerOutput.ERROR, DebuggerOutput.INFO, DebuggerOutput.WARNING, DebuggerOutput.BREAKPOINT };

    /**
     * Makes the project (system file relative to the program root, the CPU's terminal connection
     * of the given index) and the user interface the debugger posts to.
     */
    public static Project project(Architecture arch, String sysFile, Program program, String dir, int terminal) throws Exception {
        // The expression evaluator posts its syntax help to the user interface; the window itself
        // stays out of the session.
        NUserInterface ui = new NUserInterface();
        Field field = UIManager.class.getDeclaredField("ui");
        field.setAccessible(true);
        field.set(Globals.gUIManager, ui);
        Globals.gDebuggingSessionManager.removeSessionListener(ui);
        for (Object type : MESSAGE_TYPES) {
            Logger.registerMessageType(type, OUTPUT, Color.BLACK);
        }
        log.clear();

        Project project = new Project();
        project.setProjectDirectoryString(dir);
        project.setProjectName("board");
        project.setArch(arch);
        project.setSystemInfo(SystemInfo.createNewSystemInfo(sysFile, null, arch));
        project.setProgram(program);
        project.setCableName("DE-SoC [1-1]");
        ProcessorComponent cpu = project.getSystemInfo().getProcessorComponents().get(0);
        project.setCPU(cpu);
        project.setTerminalConnection(cpu.getTerminalConnections().get(terminal));
        Globals.gProject = project;
        return project;
    }

    /** Starts the session as Load does; returns its debugger, or null when it failed. */
    public static Debugger load() {
        return Globals.gDebuggingSessionManager.startSession(false) ? Globals.gDebuggingSessionManager.getDebugger() : null;
    }

    /** Ends a session still in progress, which ends the board's server. */
    public static void end() {
        Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
        if (debugger != null && debugger.isInSession()) {
            Globals.gDebuggingSessionManager.endSession();
        }
        for (Object type : MESSAGE_TYPES) {
            Logger.unregisterMessageType(type, OUTPUT);
        }
    }

    /** Collects the characters the session's terminal shows. */
    public static StringBuffer terminalOutput(Debugger debugger) {
        final StringBuffer shown = new StringBuffer();
        debugger.getTerminal().addTerminalListener(new TerminalListener() {
            @Override
            public void onTerminalChar(Terminal terminal, char ch) {
                shown.append(ch);
            }

            @Override
            public void onTerminalCommand(Terminal terminal, Command cmd) {
            }
        });
        return shown;
    }

    /** Writes the little-endian 32-bit words as an S-record file that starts at base. */
    public static File srec(File file, long base, long... words) throws Exception {
        PrintWriter out = new PrintWriter(file);
        for (int i = 0; i < words.length; i++) {
            long address = base + 4 * i;
            int[] bytes = { 9, (int) (address >> 24), (int) (address >> 16), (int) (address >> 8), (int) address,
                (int) words[i], (int) (words[i] >> 8), (int) (words[i] >> 16), (int) (words[i] >> 24) };
            out.print("S3");
            int sum = 0;
            for (int b : bytes) {
                out.printf("%02X", b & 0xff);
                sum += b & 0xff;
            }
            out.printf("%02X%n", ~sum & 0xff);
        }
        int sum = 5 + (int) ((base >> 24 & 0xff) + (base >> 16 & 0xff) + (base >> 8 & 0xff) + (base & 0xff));
        out.printf("S705%08X%02X%n", base, ~sum & 0xff);
        out.close();
        return file;
    }
}
