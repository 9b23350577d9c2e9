package monitor.architecture.nios2.program;

import monitor.project.program.BinaryProgram;
import monitor.project.program.Program;

/**
 * Concrete Nios II specific implementations for the Binary program type
 */
public class NBinaryProgram extends BinaryProgram
{
    /**
     * Source code formats (file extensions)
     */
    private final static String SOURCE_CODE_FORMAT[] = { "elf", "srec" };

    /**
     * Program Type string
     */
    public final static String NIOSII_STR_ELF_SREC_PROGRAM = "ELF or SREC File";

    public NBinaryProgram()
    {
        // The inherited title is set per instance so this type shows the ELF/SREC label.
        STR_PROGRAM_TYPE_TITLE = NIOSII_STR_ELF_SREC_PROGRAM;
    }

    public String toString()
    {
        return NIOSII_STR_ELF_SREC_PROGRAM;
    }

    /** 
     * Sets the source file. Also sets the ELF/S-REC source file name
     * depending on the source file extension.
     *
     * @param sourceFiles Source file(s). Only first element of the
     * array is used (should be length 1).
     */
    public void setSourceFiles(String[] sourceFiles)
    {
        // Both names are cleared first, so a previous choice never lingers; with anything but
        // exactly one file both stay null.
        setELFFileName(null);
        setSRECFileName(null);
        if (sourceFiles.length == 1) {
            String sourceFile = sourceFiles[0];
            // The suffix is checked without a dot: any name ending in elf counts as ELF, every
            // other name as S-record.
            if (sourceFile.endsWith("elf")) {
                setELFFileName(sourceFile);
            }
            else {
                setSRECFileName(sourceFile);
            }
        }
        // The whole array is still passed to the base class.
        super.setSourceFiles(sourceFiles);
    }

    /** 
     * Get copy of a program.
     *
     * @return copy of the program
     */
    public Program getCopyOfProgram()
    {
        Program newProgram = new NBinaryProgram();
        getCopyOfProgram(newProgram);
        return newProgram;
    }    

    /**
     * Compose the command to pass to Nios tools to generate .srec files.
     */
    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {    
        return NProgramUtils.NComposeGenerateSRECFileCmd(elfFileName);
    }    

    /**
     * Get the source code formats (file extensions) available
     *
     * @return Array of string containing the source code formats available.
     */
    @Override
    public String[] getSourceCodeFormat()
    {
        return SOURCE_CODE_FORMAT;
    }
}
