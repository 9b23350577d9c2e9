package monitor.architecture.nios2.program;

import monitor.architecture.nios2.NiosII;
import monitor.project.Project;
import monitor.project.program.BSPProgram;
import monitor.project.program.Program;

/**
 * Concrete Nios II specific implementations for the BSP program type
 */
public class NBSPProgram extends BSPProgram
{
    /**
     * Set default linker settings
     */
    public void setDefaultLinkerSections(Project proj, String mode)
    {
        ((NiosII)proj.getArch()).setDefaultLinkerSections(proj, linkerSections, mode);
    }

    /**
     * Compose the command to pass to Nios tools to generate the
     * .srec file from the .elf file.
     */
    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {
        // The S-record file is written to the project directory, not beside the ELF file.
        return NProgramUtils.NComposeGenerateSRECFileCmd(elfFileName);
    }

    /** 
     * Get copy of a program.
     *
     * @return copy of the program
     */
    public Program getCopyOfProgram()
    {
        // The copy is a new NBSPProgram so the Nios II subclass is kept; the base method fills in
        // the settings.
        Program newProgram = new NBSPProgram();
        getCopyOfProgram(newProgram);
        return newProgram;
    }

}
