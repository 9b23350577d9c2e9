package monitor.architecture.armA9.program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.host.NiosIIShell;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.systeminfo.ProcessorComponent;

/**
 * Stores and builds an c-language application for the ARM Processor Core
 * 
 */
public class ArmA9CProgram extends CProgram
{   
	//
	// Public interface
	//

        //=====================================================================================
        // Overrides from CProgram
     
        /**
         * Returns a bool, which signals if we will use the small C library.
         * 
         * @return the use small C library
         */
        @Override
        public boolean usesSmallCLibrary()
        {
            return Globals.gDefaults.useSmallLib(false); 
        }

        /**
         * Indicates whether to emulate unimplemented instructions.
         *
         * @return status of the emulate unimplemented instructions bool
         */
        @Override
        public boolean usesEmulateUnimplInstructions()
        {
            return Globals.gDefaults.emulateInstr(false);
        }

        /**
         * Returns the compiler flags to be used by default, based on the
         * GNU GCC compiler. See the official documentation for the GCC for more details 
         * on what this are, and their proper syntax.
         * If no flags are stored in the defaults, then the default compiler flags are "-g -O0". 
         * The first option "-g" is for debug messages, while the second one "-O0" is for no 
         * optimization.
         * 
         * @return the default compiler flags, used for display     
         */
        @Override
        public String getDefaultCompilerFlags()
        {
            return Globals.gDefaults.getCFlags("-g -O0");
        }

        /**
         * Populates the linkerSection with the default linker sections for the Arm core.
         * 
         * @param proj project the linker section is for
         * @param mode application type mode (can have multiple description, but can only be 
         * one mode at a time)
         */
        @Override
        public void setDefaultLinkerSections(Project proj, String mode)
        {
            ((ArmA9)proj.getArch()).setDefaultLinkerSections(proj, linkerSections, mode, true);
        }
        
        /**
         * Composes the command to compile and link the C source files into an *.axf
         * executable, using the GNU GCC compiler.
         * 
         * This command is hard coded.
         *                
         * @param sourceFiles list of all the source files the application consists from
         * @param outputFileName name of the output executable file to be produced
         * 
         * @return the command to generate the *.axf file from the source files.
         */
        @Override
        protected Vector<String> composeCompileCommand(ArrayList<String> sourceFiles, String outputFileName)
        {
            // GCC compiles and links in this single command, so the .axf name is also recorded as
            // the ELF output here.
            outputFileName =  outputFileName + ".axf";                                        // Append the file extension.
            setELFFileName(outputFileName);
            
            Vector<String> gccParams = new Vector<String>();
       
            gccParams.add("arm-altera-eabi-gcc");                                   // Executable

            // add user defined compiler flags
            if (getCompilerFlags() != null && getCompilerFlags().length() > 0)
            {
                // User flags come before the fixed architecture flags, so those fixed flags always
                // appear later on the command line.
                NiosIIShell.splitIntoCommandParts(getCompilerFlags(), gccParams);
            }
                 
            gccParams.add("-mfloat-abi=soft");                                  // Float ABI. Software library used for floating point operations.
            gccParams.add("-march=armv7-a");                                    // Architecture.
            gccParams.add("-mtune=cortex-a9");                                  // Tune for Cortex-A9.
            gccParams.add("-mcpu=cortex-a9");                                   // Here you specify the CPU of your Hard Processor System.    
            gccParams.add("-Wall");                                             // Enable all warnings.
            
            // calculate address and available size of .text section (required for ld script file)
            long textSectionStart;
            long availableMemorySize;
            // The processor is used only in the default branch below.
            ProcessorComponent selectedCPU = Globals.gProject.getCPU();
            if (this.hasLinkerSection(".text"))
            {
                textSectionStart = this.getLinkerSectionBaseAddress(".text");
                availableMemorySize = this.getLinkerSectionAvailableMemorySize(".text");
            }
            else // default vals
            {
                // These are the same defaults as the assembly build. Reset 0x0 gives .text at 0x40
                // with 0x3FFC bytes available.
                long resetAddress = selectedCPU.getResetAddress();
                textSectionStart = resetAddress + 0x40;
                availableMemorySize = 0x3FFC;
            }
            // Each -Wl item is handed from gcc to the linker as its own argument. The option and
            // its value are therefore two items, kept in this order.
            gccParams.add("-Wl,--defsym");
            gccParams.add("-Wl,arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
            gccParams.add("-Wl,--defsym");
            gccParams.add("-Wl,arm_available_mem_size=0x" + Util.longToHex(availableMemorySize, 0));
            
            long stackTop;
            // calculate default stack top (required for ld script file)
            if (this.hasLinkerSection(".stack"))
            {
                // The .stack section's base address serves as the stack top.
                stackTop = this.getLinkerSectionBaseAddress(".stack");
            }
            else // default vals
            {
                // Unlike the .text default, this is an absolute address and does not depend on the
                // reset address.
                stackTop = 0x3FFC;
            }
            gccParams.add("-Wl,--defsym");
            // __cs3_stack is defined for the linker script chosen below.
            gccParams.add("-Wl,__cs3_stack=0x" + Util.longToHex(stackTop, 0));

            // look for user defined linkersections (other than .text && .stack) and add them
            for (LinkerSection linkerSection : linkerSections)
            {
                // .text and .stack are excluded because they already reach the linker as symbols
                // above. Every other section is placed at its base address.
                if (!linkerSection.getName().equals(".text") && !linkerSection.getName().equals(".stack"))
                {
                    gccParams.add("-Wl,--section-start");
                    gccParams.add("-Wl," + linkerSection.getName() + "=0x" + linkerSection.getBaseAddress().toString(16));
                }
            }
  	 
            
            // The script is picked by whether a .vectors section exists. Both variants are read
            // from the build directory under the monitor program root.
            String linkerScript = "altera-socfpga-hosted.ld";
            if (hasLinkerSection(".vectors"))
                linkerScript = "altera-socfpga-hosted-with-vectors.ld";
            // the linker script is taken from the build directory of the monitor program root

            gccParams.add("-T"+
                        '"' + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir() + "/" + "build" + "/" + linkerScript ) + '"');

            // Add output file.
            gccParams.add("-o");
            // Quoted so that a path containing spaces stays one argument when the command is
            // parsed.
            gccParams.add('"' + outputFileName + '"');

            // Add all the source files
            Iterator<String> sourceFileIter = sourceFiles.iterator();
            while (sourceFileIter.hasNext())
            {
                String temp = sourceFileIter.next();
                // Each source file is quoted separately and added after the output and script
                // options.
                gccParams.add('"' + temp + '"');
            }

            // add user defined linkers flag
            if (getLinkerFlags() != null && getLinkerFlags().length() > 0)
            {
                // Linker flags follow the source files. GNU ld searches libraries in command-line
                // order, so a -l given here can resolve symbols used by those sources.
                NiosIIShell.splitIntoCommandParts(getLinkerFlags(), gccParams);
            }
            
            return gccParams;
    }
    
    /**
     * Creates and returns a deep copy of this ArmA9CProgram object
     * 
     * @see monitor.project.program.Program#getCopyOfProgram()
     */
    @Override
    public Program getCopyOfProgram()
    {
        // Copies the base-class state into a new instance of this concrete type.
        Program newProgram = new ArmA9CProgram();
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
}
