/*
 * The sample systems are loaded from the install tree through SamplesStore.Init, and the tests
 * check their titles, processors, terminal devices, .sof files and sample programs. Defaults.init
 * must log an error only for a configured system name that matches no sample. System descriptions
 * are also read directly through SystemInfo.createNewSystemInfo, to check address maps, vectors,
 * terminals and the cases where reading fails. Some tests share Globals.gSamplesStore, and one of
 * them initializes it only when it is still empty. NIOS_SOPCINFO and ARM_SOPCINFO are
 * package-private and ProjectSaveLoadTest uses them too.
 */
package monitor.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Defaults;
import monitor.Globals;
import monitor.Logger;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.project.program.AsmProgram;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.NullTerminalComponent;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SemihostTerminalComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample systems of the install tree and the system descriptions they are read from. Paths
 * are relative to the program root, the working directory the program (and these tests) run in.
 */
public class SamplesStoreTest {
    static final String NIOS_SOPCINFO = "../Computer_Systems/Nios_II_Board/Nios_II_Computer/Nios_II_Computer.sopcinfo";
    static final String ARM_SOPCINFO = "../Computer_Systems/ARM_A9_Board/ARM_A9_Computer/ARM_A9_Computer.sopcinfo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeListsBuiltInArmSystemAndBothSampleSystems() {
        // A new store, so this test does not depend on what other tests put into
        // Globals.gSamplesStore.
        SamplesStore store = new SamplesStore();
        store.Init("../Computer_Systems");

        List<String> titles = new ArrayList<String>();
        for (SamplesStore.SampleSystem system : store.getSampleSystems()) {
            titles.add(system.systemTitle);
        }
        // The built-in ARM system comes first, before any system found under the directory.
        assertEquals("ARM Cortex-A9 System", titles.get(0));
        assertTrue(titles.contains("Nios_II_Computer"));
        assertTrue(titles.contains("ARM_A9_Computer"));

        SamplesStore.SampleSystem builtIn = store.getSampleSystemByTitle("ARM Cortex-A9 System");
        assertEquals("hps_arm_a9_0", builtIn.systemParameters.processorComponent.getName());

        SamplesStore.SampleSystem nios = store.getSampleSystemByTitle("Nios_II_Computer");
        assertEquals("Nios II Computer", nios.displayName);
        assertEquals("Nios II", nios.systemParameters.architecture);
        assertEquals("Nios2", nios.systemParameters.processorComponent.getName());
        assertEquals("JTAG_UART", nios.systemParameters.terminalDeviceName);
        assertTrue(new File(nios.sofFileName).isFile());

        SamplesStore.SampleSystem arm = store.getSampleSystemByTitle("ARM_A9_Computer");
        assertEquals("ARM Cortex-A9", arm.systemParameters.architecture);
        assertTrue(arm.systemParameters.processorComponent.getArctitecture() instanceof ArmA9);
        assertTrue(new File(arm.sofFileName).isFile());
    }

    @Test
    public void defaultSystemIsCheckedAgainstTheSampleSystems() throws Exception {
        Globals.gSamplesStore.Init("../Computer_Systems");
        final List<String> errors = new ArrayList<String>();
        // The listener keeps only the message text of each error.
        Logger.Output output = (msgType, msg, msgCl) -> errors.add(msg);
        Logger.registerMessageType(Logger.MSG_ERROR, output, null);
        errors.clear(); // registering replays the messages logged before
        try {
            // The first name differs from the display name "Nios II Computer" only in letter case,
            // and it logs nothing. Only the second, unknown name produces an error.
            for (String system : new String[] { "nios ii computer", "DE99 Computer" }) {
                File config = tmp.newFile();
                // Each pass writes a two-line config file with architecture and system keys and
                // runs Defaults.init on it through --config-file.
                Files.write(config.toPath(), ("architecture=nios2\nsystem=" + system + "\n").getBytes());
                new Defaults().init(new String[] { "--config-file=" + config.getPath() });
            }
        } finally {
            // Unregistered in finally, so errors from later tests never land in this list.
            Logger.unregisterMessageType(Logger.MSG_ERROR, output);
        }
        assertEquals(Arrays.asList("The default system: DE99 Computer, did not match any known systems."), errors);
    }

    @Test
    public void sampleProgramsComeWithTheirSectionPresetAndAddressMapFile() {
        // Test order is not fixed, so the shared store is initialized only if no earlier test has
        // done it.
        if (Globals.gSamplesStore.getSampleSystemByTitle("ARM_A9_Computer") == null) {
            Globals.gSamplesStore.Init("../Computer_Systems");
        }
        SamplesStore.SampleProgram asm = null;
        // If several assembly programs are present, the last one found is kept.
        for (SamplesStore.SampleProgram program : Globals.gSamplesStore.getSampleSystemByTitle("ARM_A9_Computer").getSamplePrograms()) {
            if (program.program instanceof AsmProgram) {
                asm = program;
            }
        }
        assertEquals("Exceptions", asm.linker_section_preset);
        assertTrue(new File(((AsmProgram) asm.program).getSourceFiles()[0]).isFile());
        // The address map file is expected as the last additional file.
        String addressMap = asm.additionalFiles[asm.additionalFiles.length - 1];
        assertTrue(addressMap, addressMap.endsWith("/app_software_arm_asm/address_map_arm.s") && new File(addressMap).isFile());
    }

    @Test
    public void sampleSystemWhoseDefaultProcessorIsMissingIsSkipped() throws Exception {
        File systemDir = tmp.newFolder("Board", "System");
        // The copied samples.xml gets a new title, an absolute .sopcinfo path (the copy lives in
        // the temporary folder, where the relative path would not resolve) and a processor name
        // the system lacks.
        String xml = new String(Files.readAllBytes(new File("../Computer_Systems/Nios_II_Board/Nios_II_Computer/samples.xml").toPath()))
            .replace("<system_title>Nios_II_Computer", "<system_title>Broken")
            .replace("../Computer_Systems/Nios_II_Board/Nios_II_Computer/Nios_II_Computer.sopcinfo", new File(NIOS_SOPCINFO).getAbsolutePath())
            .replace("<processor>Nios2<", "<processor>NoSuchCPU<");
        Files.write(new File(systemDir, "samples.xml").toPath(), xml.getBytes());

        SamplesStore store = new SamplesStore();
        store.Init(tmp.getRoot().getPath());

        assertNull(store.getSampleSystemByTitle("Broken"));
        // Only the built-in ARM system is left, because it is listed even for a directory that
        // holds no valid sample.
        assertEquals(1, store.getSampleSystems().size());
    }

    @Test
    public void niosIISystemGivesMemoriesTerminalsAndVectors() {
        SystemInfo info = SystemInfo.createNewSystemInfo(NIOS_SOPCINFO, null, new NiosII());
        ProcessorComponent cpu = info.getProcessorComponentByName("Nios2");

        // Reset and exception addresses are 0x20 apart, the same size as the .reset section in
        // ProjectSaveLoadTest.
        assertEquals(0xC8000000L, cpu.getResetAddress());
        assertEquals(0xC8000020L, cpu.getExceptionAddress());
        assertTrue(cpu.hasHardwareMultiply());
        assertTrue(cpu.hasHardwareDivide());

        // Both masters reach the on-chip memory; it is listed once, and both vectors lie in it.
        assertEquals(1, cpu.getTextSectionMemoryConnections().size());
        SystemComponentInterfaceConnection memory = cpu.getResetConnection();
        assertEquals("Onchip_SRAM.s1", memory.getSlaveInterface().getFullName());
        assertEquals(0xC8000000L, memory.getBaseAddress());
        assertEquals(256 * 1024, memory.getAddressSpan());
        assertTrue(memory == cpu.getExceptionConnection());
        assertTrue(memory.getSlaveInterface().getComponent() instanceof OnchipMemoryComponent);
        assertEquals("$${FILENAME}_Onchip_SRAM", ((OnchipMemoryComponent) memory.getSlaveInterface().getComponent()).getMemoryInitializationFileName());

        // A 256 KiB span from 0xC8000000 ends at 0xC803FFFF, so one byte further is outside
        // memory. 0xF8001604 is mapped, but to a component that is not memory.
        assertTrue(cpu.isMappedToAddressableMemoryComponents(0xC803FFFFL));
        assertFalse(cpu.isMappedToAddressableMemoryComponents(0xC8040000L));
        assertTrue(cpu.isMappedToAddressableNonMemoryComponents(0xF8001604L));
        assertFalse(cpu.isMappedToAddressableMemoryComponents(0xF8001604L));

        // "None" first, then the JTAG UART seen by the data master, found back by its name.
        ArrayList<SystemComponentInterfaceConnection> terminals = cpu.getTerminalConnections();
        assertEquals(2, terminals.size());
        assertTrue(terminals.get(0).getSlaveInterface().getComponent() instanceof NullTerminalComponent);
        JTAGUARTTerminalComponent uart = (JTAGUARTTerminalComponent) terminals.get(1).getSlaveInterface().getComponent();
        assertEquals("JTAG_UART", terminals.get(1).toString());
        assertEquals("Nios_II_Computer.JTAG_UART", uart.getComponentNameForJDIFile());
        // An identity check: the name lookup must return the same connection object as the
        // terminal list.
        assertTrue(terminals.get(1) == cpu.getDataSectionMemoryConnectionBySlaveName("JTAG_UART"));
        // This Nios system, with a NiosII architecture, does not need a JDI file.
        assertFalse(info.requiresJDIFile(new NiosII()));
    }

    @Test
    public void armA9SystemGetsFixedHpsMemoryMapAndSemihosting() {
        SystemInfo info = SystemInfo.createNewSystemInfo(ARM_SOPCINFO, null, new ArmA9());
        ProcessorComponent cpu = info.getProcessorComponentByName("ARM_A9_HPS_arm_a9_0");

        // The ARM processor's hub instance ID is expected to be 0, the same value
        // DownloadSystemTest expects after querying the board.
        assertEquals(0, cpu.getJTAGHubInstanceID());
        assertEquals("ARM_DDR3_SDRAM.axi_slave", cpu.getResetConnection().getSlaveInterface().getFullName());
        assertEquals(0x40000000L, cpu.getResetConnection().getAddressSpan());
        assertEquals("ARM_onchip_memory.axi_slave", cpu.getTextSectionMemoryConnectionBySlaveName("ARM_onchip_memory.axi_slave").getSlaveInterface().getFullName());
        // 0xFFFFFFFF counts as memory, but 0x40000000, the first byte past the 0x40000000-byte DDR
        // span, does not.
        assertTrue(cpu.isMappedToAddressableMemoryComponents(0xFFFFFFFFL));
        assertFalse(cpu.isMappedToAddressableMemoryComponents(0x40000000L));

        ArrayList<SystemComponentInterfaceConnection> terminals = cpu.getTerminalConnections();
        assertEquals(2, terminals.size());
        // The second terminal is semihosting here, where the Nios system has the JTAG UART.
        assertTrue(terminals.get(1).getSlaveInterface().getComponent() instanceof SemihostTerminalComponent);
        assertTrue(terminals.get(1) == cpu.getDataSectionMemoryConnectionBySlaveName("Semihosting"));
    }

    @Test
    public void unreadableSystemFilesGiveNoSystemInfo() throws Exception {
        // A missing file gives null rather than an exception.
        assertNull(SystemInfo.createNewSystemInfo("no_such_system.sopcinfo", null));

        File twoSystems = tmp.newFile("two.sopcinfo");
        // A file with two EnsembleReport elements also gives null.
        Files.write(twoSystems.toPath(), "<r><EnsembleReport/><EnsembleReport/></r>".getBytes());
        assertNull(SystemInfo.createNewSystemInfo(twoSystems.getPath(), null));
    }
}
