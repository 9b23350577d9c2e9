/*
 * Each test fills a Project through saveAndLoad, the way the wizard's cards do. saveAndLoad saves
 * it as demo.amp in a temporary folder and loads it back. It then compares the architecture,
 * system and .sof files, cable, CPU, terminal, reset flag, program class, source files and linker
 * sections. Each test method then checks its program's own options and the sections that
 * setDefaultLinkerSections made for the chosen linker mode. sections writes those sections as
 * text. The system files are given as relative paths, so the tests must run from the program root.
 */
package monitor.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.armA9.program.ArmA9AsmProgram;
import monitor.architecture.armA9.program.ArmA9CProgram;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.program.NAsmProgram;
import monitor.architecture.nios2.program.NCProgram;
import monitor.project.program.AsmProgram;
import monitor.project.program.CProgram;
import monitor.project.program.ProgramWithOptions;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A project set up as the New Project wizard sets it up is written to <dir>/<name>.amp by
 * Project.save and read back whole by Project.load. Runs in the program root, like the program.
 */
public class ProjectSaveLoadTest {
    /**
     * Each test gets a new directory that is deleted afterwards, so saved projects never meet.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void niosIIAssemblyProjectWithExceptionSections() throws Exception {
        AsmProgram program = new NAsmProgram();
        program.setStartSymbol("_start");
        // With the "Exceptions" mode the expected list puts fixed .reset (0x20 bytes, up to 0x1f)
        // and .exceptions sections first. .text then starts at offset 0x200 and runs to the
        // memory's last byte, 0xc803ffff.
        Project reloaded = saveAndLoad(new NiosII(), null, SamplesStoreTest.NIOS_SOPCINFO, program, "Exceptions", "main.s", "data.s");

        assertEquals("_start", ((AsmProgram) reloaded.getProgram()).getStartSymbol());
        assertEquals(Arrays.asList(".reset Onchip_SRAM.s1 0xc8000000-0xc800001f required fixed",
                                   ".exceptions Onchip_SRAM.s1 0xc8000020-0xc80001ff required fixed",
                                   ".text Onchip_SRAM.s1 0xc8000200-0xc803ffff required"),
                     sections(reloaded));
    }

    @Test
    public void niosIICProjectWithBasicSections() throws Exception {
        CProgram program = new NCProgram();
        program.setCompilerFlags("-O1 -g");
        program.setUseSmallCLibrary(true);
        // The "Basic" mode gives one .text section over the whole 256 KiB memory: 0xc8000000 +
        // 0x40000 - 1 = 0xc803ffff.
        Project reloaded = saveAndLoad(new NiosII(), null, SamplesStoreTest.NIOS_SOPCINFO, program, "Basic", "main.c");

        assertEquals("-O1 -g", ((CProgram) reloaded.getProgram()).getCompilerFlags());
        assertTrue(((CProgram) reloaded.getProgram()).getUseSmallCLibrary());
        assertEquals(Arrays.asList(".text Onchip_SRAM.s1 0xc8000000-0xc803ffff required"), sections(reloaded));
    }

    @Test
    public void armA9AssemblyProjectOnBuiltInSampleSystem() throws Exception {
        SamplesStore.SampleSystem sample = Globals.gSamplesStore.getSampleSystemByTitle("ARM Cortex-A9 System");
        AsmProgram program = new ArmA9AsmProgram();
        program.setStartSymbol("_start");
        Project reloaded = saveAndLoad(new ArmA9(), sample, sample.sysFileName, program, "Exceptions", "main.s");

        // An identity check: loading must map the project back onto the very SampleSystem object
        // taken from Globals.gSamplesStore.
        assertTrue(reloaded.getSampleSystem() == sample);
        assertEquals(Arrays.asList(".vectors ARM_DDR3_SDRAM.axi_slave 0x00000000-0x0000003f required fixed",
                                   ".text ARM_DDR3_SDRAM.axi_slave 0x00000040-0x3fffffff required"),
                     sections(reloaded));
    }

    @Test
    public void armA9CProjectWithStackSection() throws Exception {
        CProgram program = new ArmA9CProgram();
        program.setLinkerFlags("-lm");
        // Here the expected .text ends at 0x3ffffff7, and an 8-byte .stack (0x3ffffff8-0x3fffffff)
        // takes the top of the 0x40000000-byte memory.
        Project reloaded = saveAndLoad(new ArmA9(), null, SamplesStoreTest.ARM_SOPCINFO, program, "Basic", "main.c");

        assertEquals("-lm", ((CProgram) reloaded.getProgram()).getLinkerFlags());
        assertEquals(Arrays.asList(".text ARM_DDR3_SDRAM.axi_slave 0x00000000-0x3ffffff7 required",
                                   ".stack ARM_DDR3_SDRAM.axi_slave 0x3ffffff8-0x3fffffff required"),
                     sections(reloaded));
    }

    /**
     * Fills a project the way the wizard's cards do, with the sample system or (when null) the
     * custom system file and the .sof beside it, saves it and loads it back, checking what every
     * project keeps.
     */
    private Project saveAndLoad(Architecture arch, SamplesStore.SampleSystem sample, String sysFile, ProgramWithOptions program, String linkerMode, String... sources) throws Exception {
        // The folder name holds a space, so saving and loading must cope with such paths.
        // Separators become '/', so strings built as dir + "/..." match getProjectFileName
        // exactly.
        String dir = tmp.newFolder("proj dir").getPath().replace(File.separatorChar, '/');
        String[] sourcePaths = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            sourcePaths[i] = dir + "/" + sources[i];
        }

        Project project = new Project();
        project.setProjectDirectoryString(dir);
        project.setProjectName("demo");
        project.setArch(arch);
        // Without a sample, the .sof is expected beside the system file with the same base name,
        // and both paths are made canonical. With a sample, the .sof comes from the sample and may
        // be null, a case the check after loading handles.
        String sofFile = sample != null ? sample.sofFileName : canonical(sysFile.replace(".sopcinfo", ".sof"));
        project.setSystemInfo(SystemInfo.createNewSystemInfo(sample != null ? sysFile : canonical(sysFile), null, arch));
        project.setSOFFilename(sofFile);
        project.setSampleSystem(sample);
        project.setProgram(program);
        program.setSourceFiles(sourcePaths);
        project.setCableName("USB-Blaster [1-1]");
        // The first processor and the second terminal connection are used. In the Nios system the
        // first connection is the "None" terminal.
        ProcessorComponent cpu = project.getSystemInfo().getProcessorComponents().get(0);
        project.setCPU(cpu);
        project.setTerminalConnection(cpu.getTerminalConnections().get(1));
        // Runs after the CPU, the program and its sources are set, because it receives the whole
        // project.
        program.setDefaultLinkerSections(project, linkerMode);
        project.save();

        assertEquals(dir + "/demo.amp", project.getProjectFileName());
        Project reloaded = Project.load(dir + "/demo.amp");

        // A freshly loaded project must not count as modified.
        assertFalse(reloaded.isModified());
        assertEquals(arch.toString(), reloaded.getArch().toString());
        // Canonical paths make relative and absolute spellings of one file compare equal.
        assertEquals(canonical(project.getSystemInfo().getSystemFileName()), canonical(reloaded.getSystemInfo().getSystemFileName()));
        if (sofFile == null) {
            assertNull(reloaded.getSOFFileName());
        } else {
            assertEquals(canonical(sofFile), canonical(reloaded.getSOFFileName()));
        }
        assertEquals("USB-Blaster [1-1]", reloaded.getCableName());
        assertEquals(cpu.getName(), reloaded.getCPU().getName());
        assertEquals(project.getTerminalConnection().toString(), reloaded.getTerminalConnection().toString());
        assertTrue(reloaded.getResetProcessorDuringLoad() == project.getResetProcessorDuringLoad());
        assertEquals(program.getClass(), reloaded.getProgram().getClass());
        assertEquals(Arrays.asList(sourcePaths), Arrays.asList(((ProgramWithOptions) reloaded.getProgram()).getSourceFiles()));
        assertEquals(sections(project), sections(reloaded));
        return reloaded;
    }

    private static String canonical(String path) throws Exception {
        return new File(path).getCanonicalPath();
    }

    /** Each linker section as "name memory base-end [required] [fixed]". */
    private static List<String> sections(Project project) {
        List<String> sections = new ArrayList<String>();
        for (LinkerSection section : ((ProgramWithOptions) project.getProgram()).linkerSections) {
            // Addresses print as eight hex digits, and the flags add suffixes only when set, for
            // example ".text Onchip_SRAM.s1 0xc8000000-0xc803ffff required".
            sections.add(String.format("%s %s 0x%08x-0x%08x%s%s", section.getName(),
                section.getMemoryConnection().getSlaveInterface().getFullName(),
                section.getBaseAddress(), section.getEndAddress(),
                section.isRequiredSection() ? " required" : "", section.hasFixedBaseAddress() ? " fixed" : ""));
        }
        return sections;
    }
}
