package monitor.architecture.nios2.program;

import java.io.File;
import java.util.Vector;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.NiosII;
import monitor.project.LinkerSection;
import monitor.project.Project;
import monitor.project.program.AsmProgram;
import monitor.project.program.Program;
import monitor.systeminfo.ProcessorComponent;

/**
 * Concrete Nios II specific implementations for the ASM program type
 */
public class NAsmProgram extends AsmProgram
{
    /**
     * Get default start symbol. For Nios II, this is _start
     */
    public String getDefaultStartSymbol()
    {
        return "_start";
    }

    /**
     * Set default linker settings
     */
    public void setDefaultLinkerSections(Project proj, String mode)
    {
        ((NiosII)proj.getArch()).setDefaultLinkerSections(proj, linkerSections, mode);
    }

    /**
     * Compose the command to pass to Nios tools to assemble the
     * source files
     */
    @Override
    protected String[] ComposeGenerateAsmObjFilesCmd()
    {
        String projectDirectory = Globals.gProject.getProjectDirectoryString();
        // Entries 9 and 11 (the one after -o) are left null, so the array is not a complete
        // command as returned. Paths are wrapped in double quotes so a path with spaces stays one
        // argument.
        String[] asParams = {"nios2-elf-as",
                             "--gstabs",
                             "-I",
                             "\"" + Globals.gHost.getNiosRootDir() + '/' +
                             "components" + '/' +
                             "altera_nios2" + '/' +
                             "sdk/inc" + '"',
                             "-I",
                             '"' + projectDirectory + '"',
                             null,
                             "-o",
                             null};
        return asParams;
    }

    /**
     * Get copy of a program. Does not set the sources and the current
     * build mode -- those are set when the program is actually added
     * to a project.
     *
     * @return copy of the program
     */
    @Override
    public Program getCopyOfProgram()
    {
        Program newProgram = new NAsmProgram();
        getCopyOfProgram(newProgram);
        return newProgram;
    }    

    /**
     * Compose the command to pass to Nios tools to link the assembly
     * files
     *
     * @param outputFileName Name of the file that will be created.
     * @return Array with the command to pass to Nios.
     */
    @Override
    protected Vector<String> composeLinkAsmObjFilesCmd(String outputFileName)
    {
        // The caller passes the name without extension; .elf is added here and the full name
        // stored on the program.
        outputFileName += ".elf";
        setELFFileName(outputFileName);

        Vector<String> ldParams = new Vector<String>();
        ProcessorComponent selectedCPU = Globals.gProject.getCPU();
        long exceptionAddress = selectedCPU.getExceptionAddress();
        long resetAddress = selectedCPU.getResetAddress();
        long textSectionStart;
        if (hasLinkerSection(".text")) {
            textSectionStart = getLinkerSectionBaseAddress(".text");
        }
        else {
            // When no .text section is set, code starts 32 bytes past the reset address if that is
            // the higher one, otherwise 480 bytes past the exception address; equal addresses take
            // the second path. Example: reset 0x0 and exception 0x20 give .text at 0x200.
            if (resetAddress > exceptionAddress)
                textSectionStart = resetAddress + 32; // .reset should appear
            // before the .text section.
            else
                textSectionStart = exceptionAddress + 480; // .exceptions
                                                           // should be
                                                           // before
                                                           // the .text
                                                           // section.
        }
        long dataSectionStart;
        if (hasLinkerSection(".data")) {
            dataSectionStart = getLinkerSectionBaseAddress(".data");
        }
        else {
            // Without a .data section, data shares the start address of .text.
            dataSectionStart = textSectionStart;
        }
        
        ldParams.add("nios2-elf-ld");
        ldParams.add("--defsym");
        ldParams.add("nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
        ldParams.add("--defsym");
        ldParams.add("nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
        // A CPU address of -1 is treated as absent, and a user-defined section takes precedence
        // over the CPU address.
        if (!hasLinkerSection(".exceptions") && (exceptionAddress != -1)) {
            ldParams.add("--section-start");
            ldParams.add(".exceptions=0x" + Util.longToHex(exceptionAddress, 0));
        }
        if (!hasLinkerSection(".reset") && (resetAddress != -1)) {
            ldParams.add("--section-start");
            ldParams.add(".reset=0x" + Util.longToHex(resetAddress , 0));
        }

        // Every other section, including a user-set .exceptions or .reset, is placed by its own
        // --section-start; .text and .data are set only through the nasys_ symbols above.
        for (LinkerSection linkerSection : linkerSections) {
            if (!linkerSection.getName().equals(".data") && !linkerSection.getName().equals(".text")) {
                ldParams.add("--section-start");
                ldParams.add(linkerSection.getName()+"=0x" + linkerSection.getBaseAddress().toString(16));
            }
        }
        // The start symbol is given as the entry point and also with -u, so the linker keeps it
        // even when no object refers to it.
        ldParams.add("-e");
        ldParams.add(getStartSymbol());
        ldParams.add("-u");
        ldParams.add(getStartSymbol());
        ldParams.add("--script");
        ldParams.add("\"" +
                     Globals.gHost.getMonitorProgramRootDir()
                     + "/" + "build"
                     + File.separator + "nios_as_build.ld" + '"');
                     
        return ldParams;
    }

    @Override
    protected String[] composeGenerateSRECFileCmd(String elfFileName)
    {
        return NProgramUtils.NComposeGenerateSRECFileCmd(elfFileName);
    }

    /**
     * Copy the nios_macros.s file to the project directory if it is
     * not present in the Nios installation.
     */
    public void copyNiosMacrosFile()
    {
        // The copy goes only to the project directory, which the assembler command already has on
        // its include path; a failed copy is logged, not thrown.
        String niosMacros = Globals.gHost.getNiosRootDir() + '/' + "components" + 
            '/' + "altera_nios2" +
            '/' + "sdk" + '/' + "inc" + '/' + "nios_macros.s";
        boolean exists = Util.isFile(niosMacros);
        if (!exists) {
            String copyFromString = Globals.gHost.getMonitorProgramRootDir() + "/" +
                "lib/nios_macros.s";
            String copyToString = Globals.gProject.getProjectDirectoryString() + "/" +
                "nios_macros.s";
            try {
                Util.copyFile(copyFromString, copyToString);
            } catch (Exception e) {
                Logger.error("Could not copy nios_macros.s to project directory: " + e);
            } 
        }
    }    
}
