/*
 * Each test writes one source file into a fresh temporary folder, then uses project() to build a
 * project around a new program object with that file as its only source and the "Basic" default
 * linker sections. It then calls the program's build methods (compileProgram, convertProgToHex,
 * generateUBootSDBinaries) and checks both their boolean results and the files they leave in the
 * folder root. StandInBoard.log is passed as the assertion message, so a failing build prints the
 * tool output it collected. StandInBoard.end() is called after every test, and project() reads and
 * sets Globals.gProject, so the tests share that global between calls.
 */
package monitor.project.program;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.armA9.program.ArmA9AsmProgram;
import monitor.architecture.armA9.program.ArmA9CProgram;
import monitor.architecture.generic.debugger.gdb.StandInBoard;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.program.NBSPProgram;
import monitor.architecture.nios2.program.NCProgram;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the programs of projects set up as the New Project wizard sets them up, with the tools
 * of the install tree (Debian's ARM cross compiler behind arm-altera-eabi-*, the Nios II
 * stand-ins), as the Compile and Actions menus do.
 */
public class ProgramBuildTest
{
    /**
     * Given as it stands to StandInBoard.project; the Nios II path is relative and goes up one
     * directory, so it depends on the directory the test runs in.
     */
    private static final String ARM_SYSTEM = "arm_a9_system.sopcinfo";
    private static final String NIOS_SYSTEM = "../Computer_Systems/Nios_II_Board/Nios_II_Computer/Nios_II_Computer.sopcinfo";

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so one test's build
     * outputs never satisfy another test's made() checks.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Makes the project with the program of one source file holding the given text. */
    private <P extends ProgramWithOptions> P project(Architecture arch, String system, P program, String source, String text) throws Exception
    {
        // newFile throws if the name already exists, so project() can be called only once per test
        // for each source name.
        File file = dir.newFile(source);
        Files.writeString(file.toPath(), text);
        // The folder root is the project directory here, and the made() checks expect the build
        // outputs to land there.
        StandInBoard.project(arch, system, program, dir.getRoot().getPath(), 0);
        // The full path of the written file is used, so the build finds it wherever it runs.
        program.setSourceFiles(new String[] {file.getPath()});
        // This reads Globals.gProject, so it has to come after the project setup on the line
        // above.
        program.setDefaultLinkerSections(Globals.gProject, "Basic");
        return program;
    }

    /**
     * Only a regular file counts: a directory with that name, or no file at all, gives false.
     */
    private boolean made(String name)
    {
        return new File(dir.getRoot(), name).isFile();
    }

    @After
    public void end()
    {
        StandInBoard.end();
    }

    @Test
    public void armCProgramCompilesToSrec() throws Exception
    {
        ArmA9CProgram program = project(new ArmA9(), ARM_SYSTEM, new ArmA9CProgram(), "main.c",
                "#include <stdio.h>\nint main(void) { printf(\"hi\\n\"); return 0; }\n");
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        // The ELF (.axf) and the S-record file must both be made, for example main.c giving
        // main.axf and main.srec.
        assertTrue(made("main.axf") && made("main.srec"));
    }

    @Test
    public void compilerFailureWithoutAFileLineMessageStopsTheBuild() throws Exception
    {
        ArmA9CProgram program = project(new ArmA9(), ARM_SYSTEM, new ArmA9CProgram(), "main.c", "int main(void) { return 0; }\n");
        // The first build has to succeed, so that the failure below comes from the added flag
        // alone.
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        // The compiler refuses the option and exits with an error; the ELF of the first build is
        // still there, but is not to be loaded as this build's.
        program.setCompilerFlags(program.getCompilerFlags() + " -mno-such-option");
        assertFalse(StandInBoard.log.toString(), program.compileProgram(true));
    }

    @Test
    public void armAssemblyErrorStopsTheBuildWithAFileLineMessage() throws Exception
    {
        ArmA9AsmProgram program = project(new ArmA9(), ARM_SYSTEM, new ArmA9AsmProgram(), "main.s",
                ".global _start\n_start: movx r0, #1\n");
        assertFalse(program.compileProgram(true));
        // matches() needs the whole log line to fit GCC_AS_WARN_ERROR, and the line must also name
        // file and line as "main.s:2:".
        assertTrue(StandInBoard.log.toString(), StandInBoard.log.stream().anyMatch(
                line -> ProgramWithSourceFiles.GCC_AS_WARN_ERROR.matcher(line).matches() && line.contains("main.s:2:")));
        // A failed assembly must leave no ELF behind to load.
        assertFalse(made("main.axf"));
    }

    @Test
    public void niosBspProgramBuildsItsBspAndSrec() throws Exception
    {
        NBSPProgram program = project(new NiosII(), NIOS_SYSTEM, new NBSPProgram(), "main.c", "int main(void) { return 0; }\n");
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        // The BSP is generated into a BSP subfolder of the project before the program itself is
        // linked.
        assertTrue(made("BSP/settings.bsp") && made("main.elf") && made("main.srec"));
    }

    @Test
    public void niosProgramConvertsToHexForItsOnchipMemory() throws Exception
    {
        NCProgram program = project(new NiosII(), NIOS_SYSTEM, new NCProgram(), "main.c", "int main(void) { return 0; }\n");
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        // This runs on the ELF from the build just before it, and the hex file is named after the
        // system's on-chip memory.
        assertTrue(StandInBoard.log.toString(), program.convertProgToHex());
        assertTrue(made("Nios_II_Computer_Onchip_SRAM.hex"));
    }

    @Test
    public void armProgramGivesUBootSdCardBinaries() throws Exception
    {
        ArmA9CProgram program = project(new ArmA9(), ARM_SYSTEM, new ArmA9CProgram(), "main.c", "int main(void) { return 0; }\n");
        // The SOF file is set on the global project before the build, and fpga.rbf is among the SD
        // card files checked below.
        Globals.gProject.setSOFFilename("../Computer_Systems/ARM_A9_Board/ARM_A9_Computer/ARM_A9_Computer.sof");
        assertTrue(StandInBoard.log.toString(), program.compileProgram(true));
        assertTrue(StandInBoard.log.toString(), program.generateUBootSDBinaries());
        assertTrue(made("program.bin") && made("fpga.rbf") && made("setup_environment.bin"));
    }
}
