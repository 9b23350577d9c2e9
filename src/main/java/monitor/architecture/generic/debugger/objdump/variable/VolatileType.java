/*
 * Models a DWARF volatile qualifier, which adds no tree node of its own. It resolves the type it
 * refers to, builds that type's tree node, and marks the node with the volatile modifier. For
 * display it puts "volatile " in front of the referenced type's string, and the variable's name is
 * left to the node of the type it wraps.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class VolatileType extends VariableType
{
	public static final String START_TAG = "(DW_TAG_volatile_type)";
	
	private Integer typeChain;
	
	//prefix only added for leading node; actual name of type stored in it's child type
	public VolatileType(List<String> objdumpLines)
	{
		super(objdumpLines);
	}

	@Override
	public void ParseInput(List<String> objdumpLines) {
		for (String line : objdumpLines)
		{
			if (line.contains(START_TAG))			
				this.setIDFromHeader(line);				
			else if (line.contains(TYPE_TAG))
				typeChain = ParseType(line);
		}
		
		byteSize = -1;	//can be inferred
	}

	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
		VariableTreeNode ret = null;
		VariableType underType = parentCU.GetVariableType(typeChain);
		
		// When the referenced type is not found, null is returned rather than a node.
		if (underType != null)
		{
			ret = underType.getTreeNode(d, parentCU, v);
			// The referenced type's node is returned with the volatile mask set, so the qualifier
			// shows as a prefix on that node.
			ret.AddModifier(VariableType.VOLATILE_MASK);
		}	
		
		return ret;
	}
	
	@Override
	protected String getTypeString(CompileUnit parentCU) {
		VariableTreeNode ret = null;
		VariableType underType = parentCU.GetVariableType(typeChain);
		
		if (underType != null)
		{
			return "volatile " + underType.getTypeString(parentCU);
		}
		// If the referenced type cannot be resolved, only the bare prefix is returned.
		return "volatile ";
	}
	
	@Override
	public String getVariableNameString(Variable v)
	{
		return "";
	}
}
