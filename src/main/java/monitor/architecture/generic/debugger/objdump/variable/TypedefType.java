/*
 * Represents a DWARF typedef: it parses the typedef's own id, its alias name and the id of the
 * type it renames. When the variable tree is built, it places the renamed type's node under a node
 * for the typedef. The alias becomes the displayed type string, while the displayed name is the
 * Variable's own name.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public class TypedefType extends VariableType
{
	public static final String START_TAG = "(DW_TAG_typedef)";
	public static final String TYPE_TAG = "DW_AT_type";
	
	private String name;
	private Integer typeChain;				//id of type
	
	public TypedefType(List<String> objdumpLines) 
	{
		super(objdumpLines);
	}
	
	@Override
	public void ParseInput(List<String> objdumpLines) 
	{
		 for (String line : objdumpLines)
		 {
			if (line.contains(START_TAG))
			{
				setIDFromHeader(line);
			}
			else if (line.contains(NAME_TAG))
			{
				String list[] = line.split(":");
				// The name is the text after the last colon, so a line such as "DW_AT_name : u32"
				// yields "u32".
				name = list[list.length - 1].trim();				
			}	
			else if (line.contains(TYPE_TAG))
			{
				String list[] = line.split(":");
				String val = list[list.length-1];
				// The angle brackets around the type reference are stripped so it can be decoded,
				// e.g. "<0x2d>" becomes "0x2d", which Integer.decode turns into 45.
				val = val.replace("<", "").replaceAll(">", "").trim();				
				typeChain = Integer.decode(val);				
			}			
		}
	}

	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
		VariableTreeNode selfNode = new VariableTreeNode(this, v);
		VariableType underType = parentCU.GetVariableType(typeChain);		
		// If the referenced type cannot be resolved, the typedef node is returned without a child.
		if (underType != null)
		{
			VariableTreeNode child = underType.getTreeNode(d, parentCU, v);
			
			//the typedef type has it's own offset for displaying; while some other types
			//only store the offset in the child variable. we do this so it is uniform
			child.SetHideVariableName(true);
			child.AddToNestedOffset(selfNode.GetNestedOffset());
			selfNode.add(child);
		}
		
		return selfNode;		
	}
	
	@Override
	protected String getTypeString(CompileUnit parentCU) {
		return name;
	}

	@Override
	public String getVariableNameString(Variable v) {
		return v.getName();
	}
}
