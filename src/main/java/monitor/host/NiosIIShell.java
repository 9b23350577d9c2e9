package monitor.host;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Globals;

/**
 * Class to handle starting the Nios II shell (through Cygwin on Microsoft Windows,
 * or directly on Linux) on the current host machine.
 */
public final class NiosIIShell
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private NiosIIShell()
	{}
	
	/**
	 * Method to execute the given command as a command in the Nios II shell. The commandParts
	 * should not include the "bash" command part name.
	 * 
	 * @param commandParts the separate application (command) name and arguments (if any)
	 * @return a ProcessBuilder that can be run to execute the command
	 */
	public static ProcessBuilder executeCommand(String[] commandParts)
	{
		// compose the entire full command string
		String[] fullCommand = null;
		if (Globals.gHost.osName.contains("windows"))
		{
			fullCommand = composeWindowsExecuteCommand(commandParts);
		}
		else if (Globals.gHost.osName.contains("linux"))
		{
			fullCommand = composeLinuxExecuteCommand(commandParts);
		}
		else
		{
			// On other systems the parts run directly, with no shell or init script.
			fullCommand = commandParts;
		}
		
		// Create a new process to run the command
		ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);
		
		// Set some environment variables the Nios II shell helper script uses.
		Map<String, String> env = procBuilder.environment();
		env.put("QUARTUS_ROOTDIR", Globals.gHost.getQuartusRootDir());
		env.put("SOPC_KIT_NIOS2", Globals.gHost.getNiosRootDir());
		
		if (Globals.gHost.osName.contains("windows"))
		{
			// Cygwin options: no NT security, and no warnings
			// for DOS-style file paths.
			env.put("CYGWIN", "nontsec nodosfilewarning");
			
			// Have bash ignore carriage returns, so that CRLF line
			// endings are handled like LF.
			env.put("SHELLOPTS", "igncr");
		}
		
		// stderr is merged into stdout, so a caller reading only the input stream sees all output
		// and the error pipe cannot fill up unread.
		procBuilder.redirectErrorStream(true);
		return procBuilder;
	}
	
	/**
	 * Function to construct a String consisting of all the command parts in the given
	 * command part list separated by spaces. Special processing is needed for the
	 * parts that are file paths on Windows; these need their separators converted
	 * to forward slashes. Also, command parts with spaces in them need to be quoted.
	 * 
	 * @param commandParts the list of parts that make up the command
	 * @return a String consisting of all of the parts separated by spaces
	 */
	public static String combineCommandParts(String[] commandParts)
	{
		if (Globals.gHost.osName.contains("windows"))
		{
			return combineWindowsCommandParts(commandParts, true);
		}
		else if (Globals.gHost.osName.contains("linux"))
		{
			return combineLinuxCommandParts(commandParts, true);
		}
		
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; ++i)
		{
			command.append(commandParts[i]);
			command.append(' ');
		}
		
		return command.toString();
	}
	
	/**
	 * Function that parses the given string into individual command parts,
	 * separated by spaces or tabs, keeping double-quoted parts together
	 * (without their quotes).
	 * 
	 * @param commandStr a String that consists of the command and its arguments
	 * @param commandParts an empty list that will contain the later parsed command parts
	 */
	public static void splitIntoCommandParts(String commandStr, List<String> commandParts)
	{
		// Delimiters are returned as tokens so that whitespace inside quotes can be put back. For
		// example, a "b c" d gives the parts a, b c, d.
		StringTokenizer tokens = new StringTokenizer(commandStr, " \t", true);
		String curCommandPart = null;
		int count = 0;
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			// A lone '"' token opens a quoted part rather than closing one.
			if (curCommandPart == null && token.charAt(0) == '"')
			{
				// A quoted part without whitespace opens and closes in one token
				if (token.length() > 1 && token.charAt(token.length() - 1) == '"')
				{
					commandParts.add(token.substring(1, token.length() - 1));
				}
				else
				{
					curCommandPart = token;
				}
			}
			else if (curCommandPart != null)
			{
				curCommandPart += token;
				// A part closes on the first token ending in '"'. If the input ends while still
				// inside quotes, the open part is never added.
				if (token.charAt(token.length() - 1) == '"')
				{
					commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
					curCommandPart = null;
				}
			}
			else if (token.charAt(0) != ' ' && token.charAt(0) != '\t')
			{
				commandParts.add(token);
			}
			
			count++;
		}
	}
	
	/**
	 * Function that converts the given command part file path as little as
	 * possible for better results when the command is given to the shell.
	 * Do not try to convert the whole command path into the POSIX equivalent.
	 * 
	 * @param filePath the command part that may or may not be a file path
	 * @return the possibly converted command part. On Windows, only the
	 * platform path separators are replaced with forward slashes; no POSIX
	 * path style conversions will be done.
	 */
	public static String processCommandPartFilePath(String filePath)
	{
		if (Globals.gHost.osName.contains("windows"))
		{
			return processWindowsCommandPartFilePath(filePath);
		}
		
		return filePath;
	}
	
	private static String[] composeWindowsExecuteCommand(String[] commandParts)
	{
		// compose the entire full command string
		String bashPath =
				Globals.gHost.getQuartusRootDir() + "/" + "bin64" + "/" + "cygwin" + "/" + "bin" + "/" + "bash.exe";
		String quartusRootDirPosix = convertDosPathToPosix(Globals.gHost.getQuartusRootDir());
		String nios2edsInitPath = (quartusRootDirPosix + "/../University_Program/Monitor_Program/bin/up_nios2_command_shell.sh").replace(File.separatorChar, '/');
		String command = combineWindowsCommandParts(commandParts, true);
		// The script is wrapped in double quotes with inner quotes backslash-escaped, so it stays
		// one -c argument when the Windows command line is built. For example, a part C:/a b/x.elf
		// ends up as \"C:/a b/x.elf\".
		String fullCmdArray[] = new String[] { bashPath, "-c", "" + "\". " + nios2edsInitPath.replace("\"", "\\\"") + " > /dev/null; " + command.replace("\"", "\\\"") + "\"" };
		
		return fullCmdArray;
	}
	
	private static String combineWindowsCommandParts(String[] commandParts, boolean putQuotes)
	{
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; ++i)
		{
			if (commandParts[i] != null)
			{
				// Matches C:\dir\file or "C:/dir/file". The \1 backreference requires quotes on
				// both ends or on neither.
				if (WINDOWS_FILE_PATH_PATTERN.matcher(commandParts[i]).matches())
				{
					// The converted path is written back into the caller's array.
					commandParts[i] = processWindowsCommandPartFilePath(commandParts[i]);
				}
				
				// A part is quoted only if it contains a space and is not already wrapped in
				// quotes.
				if (putQuotes
						&& commandParts[i].indexOf(' ') != -1
						&& !QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches())
				{
					command.append('"');
					command.append(commandParts[i]);
					command.append('"');
				}
				else
				{
					command.append(commandParts[i]);
				}
				// Every part is followed by a space, so the result has a trailing space. Null
				// parts are skipped.
				command.append(' ');
			}
		}
		
		return command.toString();
	}
	
	private static String processWindowsCommandPartFilePath(String filePath)
	{
		return filePath.replace(File.separatorChar, '/');
	}
	
	public static String convertDosPathToPosix(String filePath)
	{
		// e.g. "C:\altera\quartus" becomes "/cygdrive/C/altera/quartus" with the surrounding
		// double quotes kept. Every colon is removed, not just the drive's.
		String temp = "\"/cygdrive/" + filePath.replace(File.separatorChar, '/') + '"';
		return temp.replaceAll(":", "");
	}
	
	private static String[] composeLinuxExecuteCommand(String[] commandParts)
	{
		// compose the entire full command string
		String sopcInitPath = Globals.gHost.getQuartusRootDir() + "/sopc_builder/bin/nios_bash";
		String command = combineLinuxCommandParts(commandParts, true);
		// The whole script is one argv element that reaches bash unchanged, so no quote escaping
		// is needed.
		String fullCmdArray[] = new String[] { "bash", "-c", ". " + sopcInitPath + " > /dev/null; " + command };
		
		return fullCmdArray;
	}
	
	private static String combineLinuxCommandParts(String[] commandParts, boolean putQuotes)
	{
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; ++i)
		{
			if (commandParts[i] != null)
			{
				if (putQuotes
						&& commandParts[i].indexOf(' ') != -1
						&& !QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches())
				{
					command.append('"');
					command.append(commandParts[i]);
					command.append('"');
				}
				else
				{
					command.append(commandParts[i]);
				}
				command.append(' ');
			}
		}
		
		return command.toString();
	}
	
	/**
	 * The set of platform-specific path separator characters to use. This is used
	 * to parse a Windows file path into its components.
	 */
	private static final String SEPARATOR_CHARS = "/" + Pattern.quote(File.separator);
	
	/**
	 * The Pattern object that is used to identify command parts that are Windows
	 * file paths (in the C:\...\ or C:/.../ format).
	 */
	private static final Pattern WINDOWS_FILE_PATH_PATTERN = Pattern.compile(
			"(\"?)[A-Za-z]:(?:[" + SEPARATOR_CHARS + "][^" + SEPARATOR_CHARS + "]+)+\\1");
	
	/**
	 * The Pattern object that determines whether a command part is already a
	 * quoted string or not.
	 */
	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\"");
}
