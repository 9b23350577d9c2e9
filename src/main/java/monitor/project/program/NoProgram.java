package monitor.project.program;

import monitor.Globals;
import monitor.misc.FileExtensionFilter;

/**
 * Specifies that this project does not have a program associated with it. This
 * type of project can be used to debug a system without loading a program into
 * it first.
 */
public class NoProgram extends Program
{
	/**
	 * Also the saved type identifier matched by getProgramTypeByName. Pre-1.0 files without a
	 * program tag load as this type.
	 */
	public static final String STR_NO_PROGRAM = "No Program";
	private static final String STR_NO_PROGRAM_DESC = "Specifies that this project does not have a program associated with it. This " +
			"type of project can be used to debug a system without loading a program into it first.";
	
	public NoProgram()
	{
		STR_PROGRAM_TYPE_TITLE = STR_NO_PROGRAM;
		// use the blank SREC file in the Monitor Program root directory
		setSRECFileName(Globals.gHost.getMonitorProgramRootDir() + "/" + "blank.srec");
	}
	
    public String toString()
    {
        return STR_NO_PROGRAM;
    }

    public String getProgramTypeDesc()
    {
        return STR_NO_PROGRAM_DESC;
    }

	public boolean areMemorySettingsRequired() 
	{
		return false;
	}

	public FileExtensionFilter getSourceFileExtensionFilter() 
	{
		// This type has no source files, so there is no filter to offer.
		return null;
	}

	public Program getCopyOfProgram() 
	{
		// The base copy overwrites the new instance's blank.srec path with this program's SREC
		// name.
		Program newProgram = new NoProgram();
		getCopyOfProgram(newProgram);
		return newProgram;
	}

}
