/*
 * Models one lexical block: an address range parsed from its low and high pc lines, the local
 * variables declared in it, and nested child blocks, forming a tree below a subprogram's main
 * block. getTreeNodesForBlock walks this tree for a program counter, taking variables only from
 * blocks whose range holds it and only those declared on or before the current source line. The
 * high pc value is read as a size on Nios II and as an end address otherwise.
 */
package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;
import monitor.architecture.nios2.NiosII;
import monitor.ui.view.variable.VariableTreeNode;

public class LexicalBlock {
	public static final String START_TAG = "(DW_TAG_lexical_block)",
			LOW_PC_TAG = "DW_AT_low_pc",
			HIGH_PC_TAG = "DW_AT_high_pc";

	/**
	 * sizeOrHighPC keeps the raw high pc value; Size decides how to read it.
	 */
	private BigInteger lowPC, sizeOrHighPC;
	private final List<LexicalBlock> lexicalBlocks;
	private final Map<String, Variable> variables;
	private final SubProgram parentSubprogram;

	/**
	 * The parent may be null, in which case the frame pointer delta falls back to zero.
	 */
	public LexicalBlock( List<String> objdumpLines, SubProgram parentSubprogram ) {
		ParseInput( objdumpLines );
		variables = new HashMap<String, Variable>();
		lexicalBlocks = new ArrayList<LexicalBlock>();
		this.parentSubprogram = parentSubprogram;
	}

	private void ParseInput( List<String> lines ) {
		for ( String line : lines ) {
			if ( line.contains( LOW_PC_TAG ) ) {
				// The text after the last colon goes through Long.decode, so both "0x400" and
				// "1024" give 1024; a value that is not a number makes the constructor throw
				// NumberFormatException.
				String[] list = line.split( ":" );
				if( list.length > 0 ) {
					String last = list[list.length - 1].trim();
					lowPC = BigInteger.valueOf( Long.decode( last ) );
				}
			} else if ( line.contains( HIGH_PC_TAG ) ) {
				String[] list = line.split( ":" );
				if( list.length > 0 ) {
					String last = list[list.length - 1].trim( ); 
					sizeOrHighPC = BigInteger.valueOf( Long.decode( last ) );
				}
			}
		}
	}

	public void AddVariable( Variable v ) {
		if ( v == null || v.getName() == null ) return;
		variables.put( v.getName(), v );
	}

	public void AddLexicalBlock( LexicalBlock lb ) {
		lexicalBlocks.add( lb );
	}

	public SubProgram GetParentSubprogram() {
		return parentSubprogram;
	}
	
	public BigInteger getFramePointerDeltaOfSubprogram() {
		return parentSubprogram != null ? parentSubprogram.getFramePointerDelta() : BigInteger.ZERO;
	}

	public BigInteger StartAddress() {
		return lowPC;
	}

	public BigInteger Size() {
		// With no project loaded, Nios II is assumed. On another architecture, low 0x100 and high
		// 0x140 give size 0x40; on Nios II, 0x140 is taken as the size itself.
		Architecture arch = Globals.gProject != null ? Globals.gProject.getArch() : NiosII.INSTANCE;

		return arch instanceof NiosII ? sizeOrHighPC : sizeOrHighPC.subtract( lowPC ); 
	}

	public List<VariableTreeNode> getTreeNodesForBlock( Debugger d, CompileUnit parentCU, BigInteger pc ) throws DebuggerException {
		List<VariableTreeNode> locals = new ArrayList<VariableTreeNode>();

		// If pc is outside this block, neither its variables nor any child block are visited.
		if(pc.compareTo(lowPC) >= 0 && pc.compareTo(lowPC.add(Size())) < 0) {
			List<Variable> sorted = new ArrayList<Variable>( variables.values() );
			Collections.sort( sorted );
			// Stays 0 when there is no source or no line for pc, which hides every variable
			// declared on a line above zero.
			Integer pcLineNumber = 0;
			SourceCode sc = d.getSourceCode();
			if( sc != null ) {
				FileLineNumberPair pair = sc.getFileAndLineNumber(pc);
				if( pair != null )
					pcLineNumber = pair.lineNumber;
			}
			
			for ( Variable v : sorted ) {
				//Only display variables when execution has reached their scope defining line declerations
				if( pcLineNumber >= v.getDeclarationLine( ) ) {
					VariableType vt = parentCU.GetVariableType( v.getVariableType() );
					locals.add( vt.getTreeNode( d, parentCU, v ) );
				}
			}
			// Child blocks' nodes are appended after this block's own variables.
			for( LexicalBlock lb : lexicalBlocks )
				locals.addAll( lb.getTreeNodesForBlock( d, parentCU, pc ) );
		}

		return locals;
	}

	@Override
	public boolean equals( Object o ) {
		if ( o == this ) {
			return true;
		} else if ( o == null ||
				getClass() != o.getClass() ) {
			return false;
		}

		LexicalBlock lb = ( LexicalBlock )o;

		// Two blocks are equal when their start and raw high pc values match.
		return lowPC.compareTo( lb.lowPC ) == 0 && sizeOrHighPC.compareTo( lb.sizeOrHighPC ) == 0;
	}
}
