package monitor.architecture.nios2.program;

import monitor.Globals;
import monitor.project.program.ProgramUtils;

/**
 * Concrete Nios II specific implementations for the program utilities
 */
public class NProgramUtils extends ProgramUtils
{
    /**
     * Compose the command to pass to Nios tools to generate the
     * .srec file in the project directory from the given .elf file
     */
    public static String[] NComposeGenerateSRECFileCmd(String elfFileName)
    {
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        // The S-record name is the ELF base name with its extension replaced, in the project
        // directory: out/prog.elf becomes <project>/prog.srec. Only '/' is treated as a separator.
        String srecFileName = projectDirectory + 
            '/' +
            elfFileName.substring(elfFileName.lastIndexOf('/') + 1, 
                                  elfFileName.lastIndexOf('.') + 1) + 
            "srec";
        String[] objcopyParams = { "nios2-elf-objcopy",
                                   "-O",
                                   "srec",
                                   '"' + elfFileName + '"',
                                   '"' + srecFileName  + '"'};
        return objcopyParams;
    }

}
