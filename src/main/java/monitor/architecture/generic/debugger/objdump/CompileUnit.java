/*
 * Holds one compilation unit read from the debug-info lines of an objdump listing: its source file
 * name, its compile directory and the dash-prefixed flags from the producer line. The constructor
 * parses only those attributes. Subprograms, global variables and variable types are added
 * afterwards through the Add methods and looked up by name or type id. Given a program counter, it
 * finds the subprogram whose address range holds it and builds variable tree nodes for the globals
 * and for the locals in scope, resolving each variable's type through this unit's type map.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.ui.view.variable.VariableTreeNode;

public class CompileUnit {

	/**
	 * Each tag is matched as a substring anywhere in a dumped line.
	 */
	public static final String START_HEADER = "Compilation Unit @",
			START_TAG = "(DW_TAG_compile_unit)",
			NAME_TAG = "DW_AT_name",
			COMP_DIR_TAG = "DW_AT_comp_dir";
	private static final String COMPILE_FLAGS_TAG = "DW_AT_producer";

	private String name, compDir;
	private List<String> compileFlags;
	/**
	 * Keyed by subprogram name, so a later subprogram with the same name replaces the earlier one.
	 */
	private final Map<String, SubProgram> subprograms;
	private final Map<String, Variable> globalVariables;
	/**
	 * Keyed by the id that each Variable's getVariableType returns; both tree-node methods resolve
	 * types here.
	 */
	private final Map<Integer, VariableType> variableTypes;

	public CompileUnit( List<String> objdumpLines ) {
		ParseInput( objdumpLines );
		subprograms = new HashMap<String, SubProgram>();
		globalVariables = new HashMap<String, Variable>();
		variableTypes = new HashMap<Integer, VariableType>();
	}

	private void ParseInput( List<String> lines ) {
		compileFlags = new ArrayList<String>();
		compDir = "";
		for ( String line : lines ) {
			if ( line.contains( NAME_TAG ) ) {
				// The value starts two characters past the last ')', skipping one separator; if
				// ')' is at index 10, the value is read from index 12.
				int indexOfEndBracket = line.lastIndexOf( ')' ) + 2;

				//Index of end bracket must follow by space, and there for must be at least one character to parse
				if( indexOfEndBracket >= line.length() || indexOfEndBracket == -1 )
					continue;

				// When several name lines are present, the last one wins.
				name = line.substring( indexOfEndBracket, line.length() ).trim();
			} else if ( line.contains( COMP_DIR_TAG ) ) {
				int indexOfEndBracket = line.lastIndexOf( ')' ) + 2;

				//Index of end bracket must follow by space, and there for must be at least one character to parse
				if( indexOfEndBracket >= line.length() || indexOfEndBracket == -1 )
					continue;

				compDir = line.substring( indexOfEndBracket, line.length( ) ).trim( );
			} else if( line.contains( COMPILE_FLAGS_TAG ) ) { //Compile flags array includes -g, --source, etc..
				// Only whitespace-separated tokens starting with "-" are kept; a producer value
				// ending in "-g -O0" adds both tokens.
				String[] list = line.split( "\\s+" );
				for( String item : list )
					if( item.startsWith( "-" ) )
						compileFlags.add( item );
			} 
		}
		
		// A name that is not an existing absolute file is joined to compDir, with backslashes
		// turned into slashes first; compDir "/proj/app" and name "src/main.c" give
		// "/proj/app/src/main.c", kept only if Util.isFile accepts it.
		if( name != null ) {
			File tmpCUFile = new File( name );
			if( !tmpCUFile.exists() || !tmpCUFile.isFile() || !tmpCUFile.isAbsolute() ) { //This is relative to the compDir path
				name = name.replace( "\\", "/" );
				compDir = compDir.replace( "\\", "/" );

				File tmpCompDir = new File( compDir );

				// The startsWith test skips names that already begin with compDir, so the
				// directory is not doubled.
				if( !compDir.isEmpty( ) && tmpCompDir.exists() && tmpCompDir.isDirectory( ) && !name.startsWith( compDir ) ) {
					String combinedPath = compDir + "/" + name;
					if( Util.isFile( combinedPath ) )
						name = combinedPath;
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getCompileFlags() {
		return compileFlags;
	}

	public SubProgram GetSubProgram( String key ) {
		return subprograms.get( key );
	}

	public Variable GetGlobalVariable( String key ) {
		return globalVariables.get( key );
	}

	public VariableType GetVariableType( Integer key ) {
		return variableTypes.get( key );
	}

	public void AddSubProgram( SubProgram sp ) {
		subprograms.put( sp.Name(), sp );
	}

	public void AddGlobalVariable( Variable gv ) {
		// A variable without a name is dropped, since its name is the map key.
		if ( gv == null || gv.getName() == null ) return;
		globalVariables.put( gv.getName(), gv );
	}

	public void AddVariableType( VariableType vt ) {
		variableTypes.put( vt.getID(), vt );
	}

	/**
	 * The pc argument is not used here; every global is listed, sorted by Variable's natural
	 * order.
	 */
	public List<VariableTreeNode> GetGlobalTreeNodes( Debugger d, BigInteger pc ) throws DebuggerException {
		List<VariableTreeNode> globals = new ArrayList<VariableTreeNode>();
		List<Variable> sorted = new ArrayList<Variable>( globalVariables.values() );
		Collections.sort( sorted );
		for ( Variable v : sorted ) {
			VariableType vt = GetVariableType( v.getVariableType() );
			globals.add( vt.getTreeNode( d, this, v ) );
		}
		return globals;
	}

	/**
	 * Returns an empty list when pc lies in no known subprogram; otherwise the main block gathers
	 * locals and recurses into its nested blocks.
	 */
	public List<VariableTreeNode> GetLocalTreeNodes( Debugger d, BigInteger pc ) throws DebuggerException {
		List<VariableTreeNode> locals = new ArrayList<VariableTreeNode>();
		SubProgram currSP = getCurrentSubprogram(pc);
		if(currSP != null)
			locals.addAll(currSP.mainLexicalBlock().getTreeNodesForBlock(d, this, pc));
		return locals;
	}

	/**
	 * Linear scan over the half-open range [start, start + size); start 0x1000 with size 0x20
	 * covers 0x1000 through 0x101F. If ranges overlap, whichever HashMap iteration reaches first
	 * is returned.
	 */
	public SubProgram getCurrentSubprogram(BigInteger pc) {
		SubProgram currSP = null;
		if( pc != null ) {
			for( SubProgram sp : subprograms.values() ) {
				BigInteger lowPC = sp.StartAddress();
				BigInteger size = sp.Size();
				if( lowPC != null && size != null ) {
					if( pc.compareTo(lowPC) >= 0 && pc.compareTo(lowPC.add(size)) < 0 ) {
						currSP = sp;
						break;
					}
				}
			}
		}
		return currSP;
	}
	
	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		} else if ( o == null ||
				getClass() != o.getClass() ) {
			return false;
		}

		CompileUnit cu = ( CompileUnit )o;
		// Equality and hashCode both depend only on name, so they stay consistent.
		return cu.name.equals( name );
	}

	@Override
	public int hashCode( ) {
		return name.hashCode( );
	}
}
