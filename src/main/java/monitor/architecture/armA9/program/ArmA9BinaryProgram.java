package monitor.architecture.armA9.program;

import monitor.project.program.BinaryProgram;
import monitor.project.program.Program;

/**
 * Represents a binary program targeted at a ArmA9 processor (thus either axf, elf
 * or srec file).
 *  
 */
public class ArmA9BinaryProgram extends BinaryProgram 
{
    //
    // Public interface
    //
    
    public static final String ARMA9_STR_ELF_SREC_PROGRAM = "AXF, ELF or SREC File";    
    
    /**
     * Constructor
     */
    public ArmA9BinaryProgram()
    {
        // Replaces the inherited title field with the ARM text.
        STR_PROGRAM_TYPE_TITLE = ARMA9_STR_ELF_SREC_PROGRAM;
    }
    
    //=====================================================================================
    // Overrides from BinaryProgram
    
    /**
     * Returns a short one-line description of the program. Used for display purposes mostly
     * in the Model Tree.
     * 
     * @return a short one-line description of the program.
     */
    @Override
    public String toString()
    {
        return ARMA9_STR_ELF_SREC_PROGRAM;
    }    
    
    /**
     * This method provides additional initialisation for an ARMa9 binary program.
     * In this case, it checks the format of the file(s) being loaded and initialises 
     * internal variables.
     *
     * @param sourceFiles the un-parsed version of the file name list
     */
    @Override
    public void setSourceFiles(String[] sourceFiles)
    {
        // Both names are cleared first so values from an earlier file list do not carry over. With
        // zero or several files, both stay null.
        setELFFileName(null);
        setSRECFileName(null);
        if(sourceFiles.length == 1)
        {
            String sourceFile = sourceFiles[0];
            // Any name ending in "srec" counts as S-record. The check is case-sensitive and does
            // not look for a dot. Everything else, including axf, is treated as ELF.
            if (sourceFile.endsWith("srec"))
            {
                setSRECFileName(sourceFile);
            }
            else
            {
                setELFFileName(sourceFile);
            }
        }
        
        // The base class is called only after both file names have been set.
        super.setSourceFiles(sourceFiles);
    }
    
    //=====================================================================================
    // Overrides from Program
    
    /**
     * Creates and returns a deep copy of this ArmA9BinaryProgram object
     * 
     * @see monitor.project.program.Program#getCopyOfProgram()
     */
    @Override
    public Program getCopyOfProgram()
    {
        Program newProgram = new ArmA9BinaryProgram();
        getCopyOfProgram(newProgram);
        return newProgram;
    }
    
    //
    // Protected methods
    //

    /**
     * Composes the command to convert the elf to a s-rec.
     *
     * @return a String with the command to generate an S-rec file from the *.elf.
     */
    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {
        return ArmA9ProgramUtils.ArmComposeGenerateSRECFileCmd(elfFileName);
    }
    
    // ================================================================================
    /**
     * @see monitor.project.program.Program#getSourceCodeFormat()
     */
    @Override
    public String[] getSourceCodeFormat()
    {
        return SOURCE_CODE_FORMAT;
    }

    private static final String[] SOURCE_CODE_FORMAT =
    {"axf", "elf", "srec",};
}
