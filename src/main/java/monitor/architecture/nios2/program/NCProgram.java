/*
 * Builds the single nios2-elf-gcc command that compiles and links a Nios II C program, and
 * supplies the C-specific defaults for compiler flags and instruction emulation.
 * composeCompileCommand reads the selected CPU, the program's linker sections and the global
 * project and host state. From these it derives the text, data and stack addresses, then lays out
 * flags, include paths, macro definitions, linker symbols, section starts, the linker script, the
 * output file and the sources in one argument vector. SREC conversion is passed to NProgramUtils,
 * and copies are new NCProgram instances filled by the base class.
 */
package monitor.architecture.nios2.program;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.nios2.NiosII;
import monitor.host.NiosIIShell;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.CProgram;
import monitor.project.program.Program;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * Concrete Nios II specific implementations for the C program type
 */
public class NCProgram extends CProgram
{
    /**
     * Get default compiler flags
     */
    public String getDefaultCompilerFlags()
    {
        // The literal is the fallback handed to the defaults store, which decides the flags
        // actually returned.
        return Globals.gDefaults.getCFlags("-g -O0 -ffunction-sections -fverbose-asm -fno-inline -mno-cache-volatile");
    }

    /**
     * Get the user preference for the default setting for emulating
     * unimplemented instructions
     */
    public boolean getDefaultEmulateUnimplInstructions()
    {
        // Emulation defaults to on unless the defaults store says otherwise.
        return Globals.gDefaults.emulateInstr(true);
    }

    /**
     * Set default linker settings
     */
    public void setDefaultLinkerSections(Project proj, String mode)
    {
        ((NiosII)proj.getArch()).setDefaultLinkerSections(proj, linkerSections, mode);
    }

    /**
     * Compose the command to pass to Nios tools to compile and link the
     * source files
     */
    @Override
    protected Vector<String> composeCompileCommand(ArrayList<String> sourceFiles,
                                                   String outputFileName)
    {
        Globals.gProject.getSystemInfo();
        // The ELF name is recorded on the program before the command is built, so it is set even
        // if the build later fails.
        outputFileName += ".elf";
        setELFFileName(outputFileName);

        Vector<String> gccParams = new Vector<String>();
        List<String> macroDefs = new Vector<String>();
        macroDefs.add("SYSTEM_BUS_WIDTH=32");
        macroDefs.add("ALT_SINGLE_THREADED");
        // When emulation is turned off, the HAL is told so through ALT_NO_INSTRUCTION_EMULATION.
        if (!getEmulateUnimplInstructions()) {
            macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");
        }
        ArrayList<SystemComponentInterfaceConnection> terminalConnections =
            Globals.gProject.getCPU().getTerminalConnections();
        // Each JTAG UART terminal on the CPU adds the UART driver to the caller's sourceFiles list
        // and defines its base address with a "u" suffix, making it an unsigned C constant.
        for (SystemComponentInterfaceConnection terminalConnection: terminalConnections) {
            if (terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent) {
                sourceFiles.add(Globals.gHost.getMonitorProgramRootDir() + "/lib/jtag_uart.c");
                macroDefs.add("_JTAG_UART_BASE=" + terminalConnection.getBaseAddress() + "u" );
            }
        }
        
        ProcessorComponent selectedCPU = Globals.gProject.getCPU();
        long resetAddress = selectedCPU.getResetAddress();
        long exceptionAddress = selectedCPU.getExceptionAddress();
        long textSectionStart;
        long stackTop;

        if (hasLinkerSection(".text")) {
            textSectionStart = getLinkerSectionBaseAddress(".text");
            // With a user .text section the stack starts just past its end, e.g. an end address of
            // 0xFFFF gives a stack top of 0x10000.
            stackTop = getLinkerSectionEndAddress(".text") + 1;
        }
        else {
            // Without a .text section, code is placed after whichever vector sits higher. For
            // example, reset 0x0 and exceptions 0x20 give text at 0x20 + 480 = 0x200, and the
            // stack top becomes 0x200 + 4096 = 0x1200.
            if (resetAddress > exceptionAddress)
                textSectionStart = resetAddress + 32; // .reset should appear
            // before the .text section.
            else
                textSectionStart = exceptionAddress + 480; // .exceptions
                                                           // should be
                                                           // before the
                                                           // .text
                                                           // section.


            // If .text section not defined, have 4k left after .text as
            // stack.
            stackTop = textSectionStart + 4096;            
        }            
        long dataSectionStart;
        if (hasLinkerSection(".data")) {
            dataSectionStart = getLinkerSectionBaseAddress(".data");
        }
        else {
            // With no .data section, data shares the text start address.
            dataSectionStart = textSectionStart;
        }
        
        // Add compiler type (e.g. nios2-elf-gcc)
        gccParams.add("nios2-elf-gcc");
        // Add compiler flags
        if (getCompilerFlags() != null &&
            getCompilerFlags().length() > 0) {      
            // User flags are split into separate arguments and appended, so they come before the
            // CPU-derived options.
            NiosIIShell.splitIntoCommandParts(getCompilerFlags(), gccParams);
        }
        
        // The multiply and divide options follow the selected CPU's hardware.
        if(selectedCPU.hasHardwareMultiply())
            gccParams.add("-mhw-mul");
        else
            gccParams.add("-mno-hw-mul");

	if(selectedCPU.hasHardwareDivide())
	  gccParams.add("-mhw-div");
	else
	  gccParams.add("-mno-hw-div");

        gccParams.add("-I");
        gccParams.add("\"" +
                      Globals.gHost.getNiosRootDir().replace(File.separatorChar, '/') + '/' +
                      "components" + '/' +
                      "altera_nios2" + '/' +
                      "HAL/inc" + '"');
        
        
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        // Add other standard parameters
        gccParams.add("-I");
        gccParams.add('"' + projectDirectory + '"');
        
        Iterator<String> macroDefIter = macroDefs.iterator();
        while (macroDefIter.hasNext()) {
            String temp = macroDefIter.next();
            gccParams.add("-D" + temp);
        }

        // Every argument added so far is scanned, including user flags and macros, so a
        // nasys_stack_top that the user set is not overridden.
        boolean stackTopParamFound = false;
        for (String str: gccParams) {            
            if (str.contains("nasys_stack_top")) {
                stackTopParamFound = true;
                break;
            }
        }

        // Only define the stack top if the user flags don't set it already
        if (!stackTopParamFound) {
            gccParams.add("-Wl,--defsym");
            gccParams.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
        }
        gccParams.add("-Wl,--defsym");
        gccParams.add("-Wl,nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
        gccParams.add("-Wl,--defsym");
        gccParams.add("-Wl,nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
        
        // Vector sections are placed only when the user has not defined them and the CPU reports
        // an address other than -1.
        if (!hasLinkerSection(".exceptions") && (exceptionAddress != -1)) {
            gccParams.add("-Wl,--section-start");
            gccParams.add("-Wl,.exceptions=0x"+ Util.longToHex(exceptionAddress, 0));
        }
        if (!hasLinkerSection(".reset") && (resetAddress != -1)) {
            gccParams.add("-Wl,--section-start");
            gccParams.add("-Wl,.reset=0x"+ Util.longToHex(resetAddress, 0));
        }

        // User sections other than .text and .data get explicit starts here, since those two reach
        // the linker through the nasys symbols. User .reset and .exceptions sections are placed by
        // this loop.
        for (LinkerSection linkerSection : linkerSections) {
            if (!linkerSection.getName().equals(".data") && !linkerSection.getName().equals(".text")) {
                gccParams.add("-Wl,--section-start");
                gccParams.add("-Wl," + linkerSection.getName()+"=0x"+linkerSection.getBaseAddress().toString(16));
            }
        }

        gccParams.add("-Wl,--script=\""
                      + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir()
                                                               + "/build"
                                                               + "/nios_cpp_build.ld") + '"');
        gccParams.add("-o");
        gccParams.add('"' + outputFileName + '"');

        // Each source path is quoted separately so paths with spaces stay single arguments.
        Iterator<String> sourceFileIter = sourceFiles.iterator();
        while (sourceFileIter.hasNext()) {
            String temp = sourceFileIter.next();
            gccParams.add('"' + temp + '"');
        }
        // Linker flags come last, after the source files.
        if (getLinkerFlags() != null &&
            getLinkerFlags().length() > 0) {      
            NiosIIShell.splitIntoCommandParts(getLinkerFlags(), gccParams);
        }

        return gccParams;
    }   

    /**
     * Get copy of a program. Does not set the sources and the current
     * build mode -- those are set when the program is actually added
     * to a project.
     *
     * @return copy of the program
     */
    public Program getCopyOfProgram()
    {
        Program newProgram = new NCProgram();
        // The base class copies the settings into the new NCProgram, so the copy keeps Nios II
        // behaviour.
        getCopyOfProgram(newProgram);
        return newProgram;
    }

    /**
     * Compose the command to pass to Nios tools to generate the
     * .srec file from the .elf file.
     */
    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {
        // Shares the SREC command used by every Nios II program type.
        return NProgramUtils.NComposeGenerateSRECFileCmd(elfFileName);
    }    
}
