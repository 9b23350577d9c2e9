package monitor.architecture.armA9.program;

import monitor.Globals;
import monitor.project.program.ProgramUtils;

/**
 * Collection of static methods for an ARM program
 * 
 *  
 */
public class ArmA9ProgramUtils extends ProgramUtils
{
    /**
     * Common method for ARM Programs to compose a command to convert the elf to a s-rec.

     * @return a String Array with the command to generate an S-rec file from the *.elf.
     */
    public static String[] ArmComposeGenerateSRECFileCmd(String elfFileName)
    {
        
        // The Full path for the project directory
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        
        // remove the full file path as the srec file will be generated in the project directory
        elfFileName = elfFileName.substring(elfFileName.lastIndexOf("/") + 1);
        
        // change the file extension to "srec" but keep the rest of the filename
        String srecFileName = elfFileName.substring(elfFileName.lastIndexOf("/") + 1, elfFileName.lastIndexOf('.') + 1) + "srec";
        
        // The cd runs first, so the bare file names are resolved in the project directory. For
        // example, "/x/y/prog.axf" becomes "prog.axf" and "prog.srec". A name with no dot becomes
        // just "srec".
        String objcopyParams[] =
        {
                "cd", projectDirectory,              // Go to project directory
                ";",                                 // Do several commands in a set
                "arm-altera-eabi-objcopy",           // Executable
                "-O", "srec",                        // Object copy to s-rec file. 
                elfFileName,                         // *.elf.file name
                srecFileName,                        // *.s.rec file name

        };
        return objcopyParams;
    }
}
