package monitor.architecture.armA9.program;

import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.host.NiosIIShell;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.AsmProgram;
import monitor.project.program.Program;
import monitor.systeminfo.ProcessorComponent;

/**
 * Stores and builds an assembly application for the ARM Processor Core
 * 
 */
public class ArmA9AsmProgram extends AsmProgram
{
    //
    // Public interface
    //
    
    //=====================================================================================
    // Overrides from AsmProgram
    
    /**
     * Returns the name of the start symbol, that is, the symbol that is to be inserted
     * into the ELF file as the start address of the main program
     * 
     * @return the name of the start symbol
     */
    @Override
    public String getDefaultStartSymbol()
    {
        return "_start"; 
    }
    
    /**
     * Passes false where the C program passes true to the same ArmA9 method. The project's
     * architecture must be an ArmA9, or the cast throws ClassCastException.
     */
    @Override
    public void setDefaultLinkerSections (Project proj, String mode)
    {
        ((ArmA9)proj.getArch()).setDefaultLinkerSections(proj, linkerSections, mode, false);
    }

    /**
     * Composes the command (as a string array) to translate an assembly language source
     * code to a new *.o object file, using the GNU Assembler.
     * 
     * This command is hard coded.
     * 
     * @return the command to generate the object code for the *.o files
     */
    @Override
    protected String[] ComposeGenerateAsmObjFilesCmd()
    {
        // The Full path for for the project directory
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        // The dollar variable is left unexpanded here; the string goes into the command exactly as
        // written.
        String CompilerDir = "$GNU_ARM_TOOL_ROOTDIR"; 
        // Slot 11 (source file) and slot 13 (object file) stay null until filled in later. Adding
        // or removing entries moves those positions.
        String asParams[] =
        {
                "arm-altera-eabi-as",           // Executable
                "-mfloat-abi=soft",             // Float ABI
                "-march=armv7-a",               // Architecture
                "-mcpu=cortex-a9",              // CPU core
                "--gstabs",                     // Keep debug information
                "-I",                           // Include directory containing the .h files
                "\"" + CompilerDir + "/" + "arm-altera-eabi" + "/include" + "\"",
                "-I",                           // Include directory containing the same directory
                "\"" + projectDirectory + "\"", // as the source code
                null,                           // Source filename (to be populated)
                "-o",                           // Output file option
                null,                           // Object filename (to be populated)
        };
        return asParams;
    }
    
  
    //=====================================================================================
    // Overrides from Program
    
    /**
     * Creates and returns a deep copy of this ArmA9AsmProgram object
     * 
     * @see monitor.project.program.Program#getCopyOfProgram()
     */
    @Override
    public Program getCopyOfProgram()
    {
        Program newProgram = new ArmA9AsmProgram();
        getCopyOfProgram(newProgram);
        return newProgram;
    }


    //
    // Protected methods
    //
    
    /**
     * Composes the command to generate the *.axf file that can be downloaded to the 
     * Board.
     *  
     * @return the command to link the object files, referring to the program memory
     *         and the linker sections of this program.
     */
    @Override
    protected Vector<String> composeLinkAsmObjFilesCmd(String outputFileName)
    {

        // The name including ".axf" is stored as the ELF file name before the link command is
        // built.
        outputFileName = outputFileName + ".axf";                                // Append the file extension.
        setELFFileName(outputFileName);

        ProcessorComponent selectedCPU = Globals.gProject.getCPU();	        // Get the processor from the project.
       
        long resetAddress = selectedCPU.getResetAddress();
        
        Vector<String> ldParams = new Vector<String>();
        
        ldParams.add("arm-altera-eabi-ld");
        ldParams.add("-e");
        // The same symbol is both the entry point (-e) and forced undefined (-u), so ld keeps it
        // even when nothing references it.
        ldParams.add(getStartSymbol());
        ldParams.add("-u");
        ldParams.add(getStartSymbol());
        
        // calculate address and available size of .text section (required for ld script file)
        long textSectionStart;
        long availableMemorySize;
        if (this.hasLinkerSection(".text"))
        {
            textSectionStart = this.getLinkerSectionBaseAddress(".text");
            availableMemorySize = this.getLinkerSectionAvailableMemorySize(".text");
        }
        else // default values
        {
            // With no .text section, the defaults are the reset address plus 0x40 and a size of
            // 0x3FFC. For example, reset 0x0 gives arm_program_mem=0x40.
            textSectionStart = resetAddress + 0x40;
            availableMemorySize = 0x3FFC;
        }
        
        // These two symbols are defined for the linker script given with -T below.
        ldParams.add("--defsym");
        ldParams.add("arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
        ldParams.add("--defsym");
        ldParams.add("arm_available_mem_size=0x" + Util.longToHex(availableMemorySize, 0));
        
        // look for user defined linkersections (other than .text) and add them
        for (LinkerSection linkerSection : linkerSections)
        {
            // .text is skipped because it already reaches the linker through the symbols above.
            // toString(16) has no prefix, so "0x" is prepended.
            if (!linkerSection.getName().equals(".text"))
            {
                ldParams.add("--section-start");
                ldParams.add(linkerSection.getName() + "=0x" + linkerSection.getBaseAddress().toString(16));
            }
        }
        
        // linker script for an assembly project
        ldParams.add("-T"+
                    '"' + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir() + "/" + "build" + "/" + "altera-socfpga-unhosted-as.ld" ) + '"');

        return ldParams;
    }

    /**
     * Uses the same SREC conversion as the other ARM program types.
     */
    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {
        return ArmA9ProgramUtils.ArmComposeGenerateSRECFileCmd(elfFileName);
    }

}
