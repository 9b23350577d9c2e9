package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.objdump.variable.ArrayType;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;
import monitor.architecture.generic.debugger.objdump.variable.ConstantType;
import monitor.architecture.generic.debugger.objdump.variable.EnumType;
import monitor.architecture.generic.debugger.objdump.variable.PointerType;
import monitor.architecture.generic.debugger.objdump.variable.StructureType;
import monitor.architecture.generic.debugger.objdump.variable.TypedefType;
import monitor.architecture.generic.debugger.objdump.variable.UnionType;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableLocation;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.architecture.generic.debugger.objdump.variable.VolatileType;
import monitor.project.program.ProgramType;
import monitor.project.program.ProgramWithOptions;
import monitor.project.program.ProgramWithSourceFiles;

/**
 * Builds compile units, functions, lexical blocks, variables and types from the DWARF info dump,
 * and line-address mappings from the decoded line dump.
 */
public class CObjdump extends Objdump
{
	/** The Compilation Unit Object Dump flags. */
	private static final String OBJDUMP_FLAGS = "--dwarf=decodedline,info";
	/** Decoded Line Section Marker. */
	private static final String DEBUG_LINE_SECTION_MARKER = "Decoded dump of debug contents of section .debug_line:";
	/** Debug Information Section Marker. */
	private static final String DEBUG_INFO_SECTION_MARKER = "Contents of the .debug_info section:";
	/** Compilation unit identifier. */
	private static final String CU_FILEPATH_MARKER = "CU: ";
	/** The Debug Info Block Delimeter. */
	private static final String BLOCK_DELIMETER_MARKER = "Abbrev Number: 0";
	
	/** The token index for the file name token. */
	private static final int FILENAME_TOKEN_INDEX = 0;
	/** The token index for the Line number token. */
	private static final int LINENUMBER_TOKEN_INDEX = 1;
	/** The token index for the Address token. */
	private static final int ADDRESS_TOKEN_INDEX = 2;
	
	/** The token count after tokenizing a ONE Liner Compilation Unit Object Dump Line Number Mapping line. */
	private static final int DEBUG_LINE_TOKEN_COUNT = 3;
	
	/** The token index for the file path token. */
	private static final int FILEPATH_TOKEN_INDEX = 1;
	
	/** Regex checking for when the optimization level is too high for debugging. */
	private static final String OPTIMIZATION_LEVEL_TO_HIGH_REGEX = "-O[1-3]?";
	
	/** Map of Compile Units by name. */
	private final Map<String, CompileUnit> compileUnits = new HashMap<String, CompileUnit>();
	
	/**
	 * INFO is an indented attribute line of the entry above it; NA is any line that matches
	 * nothing else.
	 */
	public enum ObjdumpSections { NA, INFO, BLOCK_DELIM, COMPILE_UNIT, SUBPROGRAM, LEXICAL_BLOCK, VARIABLE, VARIABLE_TYPE };
			
	/**
	 * Construct the CObjdump
	 * @param _arch The Architecture of the file to parse.
	 * @param _elfFileName The elf file name to parse using Objdump.
	 */
	public CObjdump(Architecture _arch, String _elfFileName)
	{
		super(_arch, _elfFileName);
	}
	
	public CompileUnit GetCompileUnit(String filename)
	{
		// Backslashes become forward slashes before lookup, so Windows-style paths match keys that
		// use "/".
		filename = filename.replace("\\", "/");
		return compileUnits.get(filename);
	}

	/**
	 * Parse the CObjdump file dump from objdump. to look for compilation units
	 * Get the Line numbers and store.
	 */
	@Override
	protected void Parse(BufferedReader in)
	{
		String line;
		
		do
		{
			line = tryReadLine(in);
			// Check if return EOF
			if (line == null) { return; }
			
			// Skip to Decoded Line Section
			if (line.equalsIgnoreCase(DEBUG_INFO_SECTION_MARKER))
			{
				// The info parser carries on into the line section when it meets that marker, so
				// both sections are read.
				ParseDebugInfo(in);
				return;
			} else if (line.equalsIgnoreCase(DEBUG_LINE_SECTION_MARKER))
			{
				ParseLineNumbers(in);
				return;
			}

		} while(true);
		
	}

	private void ParseLineNumbers(BufferedReader in)
	{
		String filepath = "";
		String line;

		do
		{
			line = tryReadLine(in);
			// Check if return EOF
			if (line == null) { return; }
			
			// If just an empty line ...skip.
			if (line.isEmpty()) { continue; }
			
			// Each "CU: path:" or "path:" header sets the file that the following rows are
			// recorded under.
			if (line.startsWith(CU_FILEPATH_MARKER)) { // Built in gcc
				filepath = GetFilePathFromCUDebugLine(line);
				continue;
			}
			else if (line.endsWith(":") && !line.equalsIgnoreCase(DEBUG_INFO_SECTION_MARKER)) { // Other compilers can do this.
				filepath = GetFilePathFromIncorrectDebugLine(line);
				continue;
			}
			
			if (line.equalsIgnoreCase(DEBUG_INFO_SECTION_MARKER) )
			{
				// End of Line Number section, move to next section
				break;
			} 
			
			// Check if the line represents a C file.
			line = line.trim();
			int extSize = ".c".length();
			// Example: "main.c  42  0x1000" splits into "main.c" and the pair "42", "0x1000". The
			// ".h" search runs only when no ".c" is present.
			int indexOfDotExt = line.lastIndexOf(".c");
			
			if (indexOfDotExt == -1)
			{
				indexOfDotExt = line.lastIndexOf(".h");
				extSize = ".h".length();
			}
			
			String filePath = "";
			String remainingLine = "";
			// The extension must be followed by more text; otherwise filePath stays empty and the
			// row is ignored.
			if (indexOfDotExt >= 0 && indexOfDotExt < (line.length() - extSize))
			{
				filePath = line.substring(0, indexOfDotExt + extSize);
				remainingLine = line.substring(indexOfDotExt + extSize).trim();
			} 
			
			String [] tuple = remainingLine.split("\\s+");
			// The row's own file name only decides whether the row counts; the mapping goes under
			// the path from the last header.
			if (tuple.length == 2 && isStringCorASMSourceFile(filePath))
			{
				int lineNumber = Integer.parseInt(tuple[0]);
				long address   = Long.decode(tuple[1]);
				
				// For both of the line line number - address and address-line number mapping
				AddBothMappings(filepath, lineNumber, address);
			}
			

		} while(true);
		
		
		ParseDebugInfo(in);
		
	}
	
	private void ParseDebugInfo(BufferedReader in)
	{
		String line;

		do
		{
			line = tryReadLine(in);
			// Check if return EOF
			if (line == null) { return; }
			
			// If just an empty line ...skip.
			if (line.isEmpty()) { continue; }
			
			// check scope boundary
			if (line.equalsIgnoreCase(DEBUG_LINE_SECTION_MARKER))
			{
				break;
			}
			
			// Compilation unit found, process the Compilation unit
			if (line.contains("(DW_TAG_compile_unit)"))
			{
				parseOneCompileUnit(in);
			}

		} while(true);
		
		// After the info section ends at the line-section marker, the line section is read from
		// the same reader.
		ParseLineNumbers(in);
	}
	

	private void parseOneCompileUnit(BufferedReader in)
	{
		String line;
		ObjdumpSections currentSection = ObjdumpSections.COMPILE_UNIT;
		ObjdumpSections testSection;
		List<String> list = new ArrayList<String>();
		
		// Collects the unit's attribute lines; the first non-indented line is its first child
		// entry. End of input or an empty line leaves the unit unstored.
		do
		{
			line = tryReadLine(in);
			if (line == null || line.isEmpty()) { return; }
			
			testSection = startTagToEnum(line);
			if (testSection != ObjdumpSections.INFO)
			{
				break;
			}
			list.add(line);
		} while (true);

		CompileUnit currCU = new CompileUnit(list);
		list.clear();
		list.add(line);
		currentSection = testSection;
		// A unit with no children is followed directly by the next unit's header and is not
		// stored.
		if (line.trim().startsWith("Compilation Unit @")){
			return;
		}
		// A skipped unit is never added to compileUnits.
		if (checkSkipCompileUnit(in,currCU,currentSection)){
			return;
		}
		

		if (currentSection == ObjdumpSections.SUBPROGRAM) {
			parseSubProgram(currCU,in);
		} else if (currentSection == ObjdumpSections.VARIABLE_TYPE) {
			int type = VariableType.variableTypeHeaderToType(line);
			// Scoped types (enum, array, struct, union) carry nested entries
			if ((type & 0xf0) != 0){
				parseScopedVariableType(currCU, in, line,type);
			}
		}
		int nestingLevel;

		
		// Entries are built one step late: an entry's lines gather in list until the next header
		// arrives, then become an object according to currentSection.
		do
		{
			line = tryReadLine(in);
			// Check if return EOF
			if (line == null || line.isEmpty()) { 
				break;
			}
			
			testSection = startTagToEnum(line);
			if (testSection == ObjdumpSections.INFO) // Check if not another block line
			{
				list.add(line);
				continue;
			}
			
			if (currentSection == ObjdumpSections.VARIABLE)
			{
				currCU.AddGlobalVariable(new Variable(list,null));
			} else if (currentSection == ObjdumpSections.VARIABLE_TYPE)
			{
				String oldHeader = (list.isEmpty()) ? null : list.get(0);
				int variableType = (oldHeader != null) ? VariableType.variableTypeHeaderToType(list.get(0)) : 0;
				
				// Scoped type codes 16, 32, 64 and 128 also reach here after
				// parseScopedVariableType stored them; no case matches, so they are not added
				// twice.
				switch(variableType)
				{
					case 4:
						currCU.AddVariableType(new VolatileType(list));
						break;
					case 1:
						currCU.AddVariableType(new BaseType(list));
						break;
					case 2:
						currCU.AddVariableType(new PointerType(list));
						break;
					case 8:
						currCU.AddVariableType(new TypedefType(list));
						break;
					case 256:
						currCU.AddVariableType(new ConstantType(list));
						break;
				}
			}
			
			
			if (testSection == ObjdumpSections.SUBPROGRAM)
			{
				parseSubProgram(currCU,in);
			} else if (testSection == ObjdumpSections.VARIABLE_TYPE)
			{
				int type = VariableType.variableTypeHeaderToType(line);
				if ((type & 0xf0) != 0){
					parseScopedVariableType(currCU, in, line,type);
				}
			} else if (testSection == ObjdumpSections.BLOCK_DELIM)  // Check if block delimter line
			{
				// Example: " <1><a3>: Abbrev Number: 0" yields level 1, which closes the unit;
				// deeper delimiters close inner entries and parsing goes on.
				nestingLevel = getNestingLevelFromStartTag(line);
				if (nestingLevel <= 1)
				{
					break;   // end Compilation Unit
				}
			} else if (line.trim().startsWith("Compilation Unit @")){
				break;
			}
			currentSection = testSection;
			list.clear();
			list.add(line);
			
		} while(true);
		
		// A later unit with the same name replaces the earlier one.
		compileUnits.put(currCU.getName(), currCU);
	}
	
	private void parseSubProgram(CompileUnit cu,BufferedReader in)
	{
		String line;
		List<String> list = new ArrayList<String>();
		
		
		do
		{
			try { in.mark(1 << 16); } catch (IOException e) { }
			line = tryReadLine(in);
			
			ObjdumpSections testSection = startTagToEnum(line);
			if (testSection != ObjdumpSections.INFO)
			{
				// The subprogram and its outermost lexical block are built from the same attribute
				// lines; the name mapping is recorded before the body is parsed.
				SubProgram sp = new SubProgram(list);
				LexicalBlock mainLB = new LexicalBlock(list,sp);
				AddFunctionNameMapping(sp.Name(),sp.StartAddress(),sp.Size());
				// Children of a level-1 subprogram sit at level 2, so a delimiter at level 2 or
				// less ends the body. A subprogram without children is followed directly by the
				// next entry at level 1, which is left for the caller.
				if (getNestingLevelFromStartTag(line) <= 1) {
					try { in.reset(); } catch (IOException e) { }
				} else {
					mainLB = parseLexicalBlock(mainLB,testSection,line,2,in,sp);
				}
				sp.setMainLexicalBlock(mainLB);
				cu.AddSubProgram(sp);
				return;
			}
			list.add(line);
		} while (true);
	}
	
	
	private LexicalBlock parseLexicalBlock(LexicalBlock baseLB,ObjdumpSections passSection,String lineTransferAt,int nesting, BufferedReader in,SubProgram parentSubprogram)
	{
		String line;
		ObjdumpSections testSection;
		ObjdumpSections currentSection = passSection;
		List<String> list = new ArrayList<String>();
		list.add(lineTransferAt);
		
		// A nested block arrives without an object: its attribute lines are read first to build
		// it, and the line ending them becomes the first pending entry.
		if (baseLB == null){
			do {
				line = tryReadLine(in);
				testSection = startTagToEnum(line);
				if (testSection != ObjdumpSections.INFO)
				{
					baseLB = new LexicalBlock(list,parentSubprogram);
					list.clear();
					list.add(line); // want to add to the next list to be processed
					currentSection = testSection;
					break;
				}
				list.add(line);
			} while (true);
		}
		if (baseLB == null) {
			return null;
		}
		
		do
		{
			line = tryReadLine(in);
			
			testSection = startTagToEnum(line);
			if (testSection == ObjdumpSections.INFO)
			{
				list.add(line);
				continue;
			}
			
			if (currentSection == ObjdumpSections.VARIABLE)
			{
				baseLB.AddVariable(new Variable(list,baseLB));
			}
			
			if (testSection == ObjdumpSections.LEXICAL_BLOCK)
			{
				baseLB.AddLexicalBlock(parseLexicalBlock(null,testSection,line,nesting+1,in,baseLB.GetParentSubprogram()));
			} else if (testSection == ObjdumpSections.BLOCK_DELIM)
			{
				int parsedNest = getNestingLevelFromStartTag(line);
				// A delimiter deeper than this block's level closes some inner entry, so parsing
				// continues.
				if (parsedNest <= nesting)
				{
					return baseLB;
				}
			}
			currentSection = testSection;
			list.clear();
			list.add(line);
			
		} while(true);
	}
	
	private void parseScopedVariableType(CompileUnit cu,BufferedReader in,String headerLine, int typeInt)
	{
		String line;
		List<String> list = new ArrayList<String>();
		// Members sit one level below the header. Example: header "<1><40>" gives 2; a delimiter
		// at level 2 ends the type and is not added to list. An entry at level 1 or less ends a
		// type without members and is left for the caller.
		int nestingLevel = getNestingLevelFromStartTag(headerLine) + 1;
		
		list.add(headerLine);
		do {
			try { in.mark(1 << 16); } catch (IOException e) { }
			line = tryReadLine(in);
			
			ObjdumpSections testSection = startTagToEnum(line);
			int nestingInner = (testSection == ObjdumpSections.INFO) ? nestingLevel : getNestingLevelFromStartTag(line);
			boolean sibling = nestingInner < nestingLevel;
			if (sibling || testSection == ObjdumpSections.BLOCK_DELIM){
				if (sibling || nestingLevel == nestingInner){
					if (sibling) {
						try { in.reset(); } catch (IOException e) { }
					}
					switch (typeInt){
					case 16:
						cu.AddVariableType(new EnumType(list));
						break;
					case 64:
						cu.AddVariableType(new StructureType(list));
						break;
					case 128:
						cu.AddVariableType(new UnionType(list));
						break;
					case 32:
						cu.AddVariableType(new ArrayType(list));
						break;
					default:
						break;	
					}
					
					return;
				}
			}
			list.add(line);
		} while (true);
	}
	
	/**
	 * Returns true when the unit should be ignored. For a program with source files it then reads
	 * to the end of the unit, still recording function name mappings; for any other program type
	 * it returns true without reading.
	 */
	private boolean checkSkipCompileUnit(BufferedReader in,CompileUnit cu,ObjdumpSections currSection)
	{
		boolean skip = true;
		
		ProgramType progType = Globals.gProject.getProgram();
		if (progType instanceof ProgramWithSourceFiles)
		{
			ProgramWithSourceFiles prog = (ProgramWithSourceFiles) progType;
			
			String [] files = prog.getSourceFiles();
			String projectBSPBase = Globals.gProject.getProjectDirectoryString() + "/" + "BSP";
			String CUname = cu.getName();
			// A unit is kept if its name equals a listed source file or lies under the project's
			// "BSP" directory; with no source files listed the loop never runs and the unit is
			// skipped.
			for(String file : files)
			{
				if (file.equals(CUname)
					||
					CUname.startsWith(projectBSPBase))
				{
					skip = false;
					break;
				}
			}
			
			if (!skip) // Check if CU is in the proj source files, if so will need to check optimization flags
			{
				List<String> cuFlags = cu.getCompileFlags();
				// The unit's own flags and the project's compiler flags are both checked; either
				// can force a skip.
				skip |= isOptimizationLevelTooHigh(cuFlags.toArray(new String[0]));
				
				if (prog instanceof ProgramWithOptions && !skip)
				{
					ProgramWithOptions prog2 = (ProgramWithOptions) prog;
					String flags = prog2.getCompilerFlags();
					skip |= isOptimizationLevelTooHigh(flags.split("\\s+")); 
				}
			}
			
			if (skip) // CU failed to meet criteria, skip it but still add function addresses. 
			{
				String line;
				ObjdumpSections testSection;
				List<String> list = new ArrayList<String>();
				do {
					line = tryReadLine(in);
					if (line == null) {
						return skip;
					}
					
					testSection = startTagToEnum(line);
					if (testSection != ObjdumpSections.INFO) {
						if (currSection == ObjdumpSections.SUBPROGRAM){
							SubProgram dummy = new SubProgram(list);
							AddFunctionNameMapping(dummy.Name(),dummy.StartAddress(),dummy.Size());
						}
						currSection = testSection;
						list.clear();
					} else {
						list.add(line);
					}
					
					if (testSection == ObjdumpSections.BLOCK_DELIM) {
						int parsedNest = getNestingLevelFromStartTag(line);
						if (parsedNest <= 1) {
							return skip;
						}
					} else if (line.trim().startsWith("Compilation Unit @")) {
						return skip;
					}
				} while (true);
				
			}
		}
		
		
		return skip;
	}
	
	/**
	 * HashMap order decides which unit is searched first. Without an external match that has a
	 * location, the location from the last unit visited holding the name is returned, which can be
	 * null or belong to a non-external variable.
	 */
	public VariableLocation findExternalVariableLocation(String name)
	{
		VariableLocation variableLocation = null;
		
		for (CompileUnit cu : compileUnits.values())
		{
			Variable variable = cu.GetGlobalVariable(name);
			
			if (variable == null) { 
				continue;
			}
			
			variableLocation = variable.getLocation();
			
			// Stop at the first non-null location of an external variable
			if ((variableLocation != null) &&
					variable.isExternal()) {
				break;
			}
		}
		
		return  variableLocation;
	}
	
	private ObjdumpSections startTagToEnum(String header)
	{
		// Order matters: tag names are tested first, then four leading spaces for attribute lines,
		// and type headers last, so an indented attribute line is never taken for a type header.
		if (header.contains("(DW_TAG_compile_unit)"))
		{
			return ObjdumpSections.COMPILE_UNIT;
		} else if (header.contains("(DW_TAG_subprogram)"))
		{
			return ObjdumpSections.SUBPROGRAM;
		} else if (header.contains("(DW_TAG_lexical_block)"))
		{
			return ObjdumpSections.LEXICAL_BLOCK;
		} else if (header.contains("(DW_TAG_variable)") ||
					header.contains("(DW_TAG_formal_parameter)"))
		{
			return ObjdumpSections.VARIABLE;
		} else if (header.contains(BLOCK_DELIMETER_MARKER))
		{
			return ObjdumpSections.BLOCK_DELIM;
		} 
		else if(header.startsWith("    "))
		{
			return ObjdumpSections.INFO;
		}
		else if (VariableType.isVariableTypeHeader(header))
		{
			return ObjdumpSections.VARIABLE_TYPE;
		}
		else
		{
			return ObjdumpSections.NA;
		}
		
	}
	
	private int getNestingLevelFromStartTag(String header)
	{
		// Example: "<2><5f>: Abbrev Number: 0" gives 2. A line without a '>' after its first
		// character gives -1.
		header = header.trim();
		int indexOf = header.indexOf('>');
		if (indexOf > 0 && indexOf < header.length())
		{
			String nestStr = header.substring(1, indexOf);
			return Integer.parseInt(nestStr);
		}
		
		return -1;
		
	}
	
	/**
	 * Builds the architecture specific objdump command.
	 * @return The Command and it's arguments
	 */
	@Override
	protected String[] ConstructObjdumpCommand()
	{
		if (arch == null) { return null; }
		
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
	
	/**
	 * Takes a line of C Debug Object dump that starts with CU_FILEPATH_MARKER
	 * and will return the file path in the line. It assumes the file path goes
	 * to the last character in the line.
	 * @param line The line to parse
	 * @return The file path
	 */
	private String GetFilePathFromCUDebugLine(String line)
	{
		// Example: "CU: src/main.c:" gives "src/main.c"; the last character is dropped as the
		// colon.
		String filePathPlusColon = line.trim().substring(CU_FILEPATH_MARKER.length());
		if (filePathPlusColon.length() > 0)
		{
			return filePathPlusColon.substring(0, filePathPlusColon.length()-1);
		}
		
		return "";
		
	}
	
	/** A way to deal with other compilers generating different Debug Object
	 * dumps.
	 * 
	 * @param line - Line that is ending in ':' (not a real location)
	 * @return The line without the trailing ':'
	 */
	private String GetFilePathFromIncorrectDebugLine(String line)
	{
		if (line.length() > 0)
		{
			return line.substring(0, line.length()-1);
		}
		
		return "";	
	}
	
	
	/** Checks if the optimization level is too high. We want to ignore some variables
	 *  and functions as they have been optimized:
	 *  -O, -O1, -O2, -O3
	 * 
	 * @param flags The compiler flags to check
	 */
	private boolean isOptimizationLevelTooHigh(String [] flags)
	{
		boolean tooHigh = false;
		
		for(String flag : flags)
		{
			// String.matches needs the whole flag to match: "-O", "-O1", "-O2" and "-O3" match,
			// while "-O0", "-Os" and "-O4" do not.
			if (flag.matches(OPTIMIZATION_LEVEL_TO_HIGH_REGEX))
			{
				tooHigh = true;
				break;
			}
		}
		return tooHigh;
		
	}

	public String filePathFromFileName(String fileName)
	{
		// The first unit whose base name equals fileName wins, in HashMap order; with no match the
		// name is returned unchanged.
		for(String filePath : compileUnits.keySet())
		{
			File dummyFile = new File(filePath);
			if (fileName.equals(dummyFile.getName()))
			{
				return dummyFile.getAbsolutePath();
			}
		}
		
		return fileName;
	}
}
