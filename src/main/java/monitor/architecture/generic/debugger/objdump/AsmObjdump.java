package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;

import monitor.architecture.Architecture;

public class AsmObjdump extends Objdump
{
	/** The Compilation Unit Object Dump flags. */
	private static final String OBJDUMP_FLAGS = "-g";
	/** Prefix that begins each asm line mapping parse. */
	private final String MAPPING_PREFIX = "/*";
	/** Postfix that ends each asm line mapping parse. */
	private final String MAPPING_POSTFIX = "*/";
	
	/** The String in the mapping that marks the beginning of the file name. */
	private final String FILE_STR_MARK = "file";
	/** The String in the mapping that marks the beginning of the line number. */
	private final String LINE_STR_MARK = "line";
	/** The String in the mapping that marks the beginning of the address. */
	private final String ADDR_STR_MARK = "addr";
	
	/**
	 * Construct the AsmObjdump
	 * @param _arch The Architecture of the file to parse.
	 * @param _elfFileName The elf file name to parse using Objdump.
	 */
	public AsmObjdump(Architecture _arch, String _elfFileName)
	{
		super(_arch, _elfFileName);
	}

	/**
	 * Parse the ASM file dump from objdump.
	 * Get the Line numbers and store.
	 */
	@Override
	protected void Parse(BufferedReader in)
	{
		String line;
		
		do
		{
			// The loop ends only at end of input; every other line is either skipped or parsed.
			line = tryReadLine(in);
			// Check if return EOF
			if (line == null) { return; }
			
			// If just an empty line ...skip.
			if (line.isEmpty()) { continue; }
			
			// Check if the line represent a Line number mapping
			line = line.trim();
			if (!line.startsWith(MAPPING_PREFIX) ||  // Doesn't start with /*
				!line.endsWith(MAPPING_POSTFIX))    // Doesn't end with */
			{							
				continue;   // -- this line isn't a line number mapping. 
			}
			// The line looks like a line mapping line, parse out the information
			
			// The prefix and suffix test runs on the trimmed line, so a mapping line with leading or
			// trailing spaces is still parsed.
			String filePath = parseFilePathFromLine(line);
			// A non-numeric address throws NumberFormatException, which is not
			// caught here.
			int lineNumber = parseLineNumberFromLine(line);
			long address = parseAddressFromLine(line);
			
			// Needed information available?
			// Is a C or ASM file?
			if (lineNumber >= 0 && address >= 0 &&
				isStringCorASMSourceFile(filePath))
			{
				// For line line number - address mapping
				AddBothMappings(filePath, lineNumber, address);
			}

		} while(true);
		
	}

	/**
	 * Parse the filename out of the line.
	 * @param line The line to parse 
	 * @return The filename. Null if none found.
	 */
	private String parseFilePathFromLine(String line)
	{
		String filePath = getStringBetweenMarks(line, FILE_STR_MARK, LINE_STR_MARK);
		// Assuming dealing with good string, it should already be trimmed.
		return (filePath != null) ? filePath.trim() :null;
	}
	
	/**
	 * Parse the line number out of the line.
	 * @param line The line to parse
	 * @return The line number. Will return -1 if error parsing the line number.
	 */
	private int parseLineNumberFromLine(String line)
	{
		String lineNumStr = getStringBetweenMarks(line.substring(Math.max(0, line.lastIndexOf(LINE_STR_MARK))), LINE_STR_MARK, ADDR_STR_MARK);
		// Assuming dealing with good string, it should already be trimmed.
		int lineNumber;
		try
		{
			lineNumber = (lineNumStr != null) ? Integer.parseInt(lineNumStr.trim()) : -1;
		}
		catch (NumberFormatException e)
		{
			lineNumber = -1;
		}
		return lineNumber;
	}

	/**
	 * Parse the address out of the line.
	 * @param line The line to parse
	 * @return The address parsed, -1 if invalid address.
	 */
	private long parseAddressFromLine(String line)
	{
		// Long.decode reads "0x" or "#" as hex and a leading zero as octal, so "0x40" becomes 64.
		String addrStr = getStringBetweenMarks(line.substring(Math.max(0, line.lastIndexOf(ADDR_STR_MARK))), ADDR_STR_MARK, MAPPING_POSTFIX);
		// Assuming dealing with good string, it should already be trimmed.
		long address = (addrStr != null) ? Long.decode(addrStr.trim()) : -1;
		return address;
	}
	

	/**
	 * Get the String between the 2 marks,
	 * @param line	The line to get the string from
	 * @param fromMark The mark marking the beginning of the string
	 * @param toMark   The mark marking the end of the string
	 * @return The string, null if couldn't be found.
	 */
	private String getStringBetweenMarks(String line, String fromMark, String toMark)
	{
		// The start mark is found at its first occurrence and the end mark at its last, so the
		// text between them may itself contain either mark.
		int indexOfFirstMark  = line.indexOf(fromMark);
		int sizeOfFirstMark   = fromMark.length();
		int beginIndex        = indexOfFirstMark + sizeOfFirstMark;
		
		if (indexOfFirstMark >= 0 && beginIndex < line.length())
		{
			int indexOfSecondMark = line.lastIndexOf(toMark);
			
			// Requiring the end mark after beginIndex turns empty text into null.
			if (indexOfSecondMark >=0 &&
				indexOfSecondMark < line.length() &&
				indexOfSecondMark > beginIndex)
			{
				return line.substring(beginIndex, indexOfSecondMark);
			}
		}
		
		return null;	
	}
	

	/**
	 * Builds the architecture specific objdump command.
	 * @return The Command and it's arguments
	 */
	@Override
	protected String[] ConstructObjdumpCommand()
	{
		if (arch == null) { return null; }
		
		// The tool is chosen by the architecture's display name; any other architecture gives
		// null.
		if (arch.toString().equals("Nios II"))
		{
			return new String[]{"nios2-elf-objdump", OBJDUMP_FLAGS,elfFileName};
		}
		else if (arch.toString().equals("ARM Cortex-A9"))
		{
			return new String[]{"arm-altera-eabi-objdump", OBJDUMP_FLAGS,elfFileName};
		}
		
		return null;
	}

}
