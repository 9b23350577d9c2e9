/*
 * Models a DWARF union type, parsed by the shared struct/union base. Its members are
 * UnionMemberType instances, whose offset is forced to zero so that every member overlays the same
 * storage.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

public class UnionType extends StructUnionBaseType
{
	public static final String START_TAG = "(DW_TAG_union_type)";
	
	public UnionType(List<String> objdumpLines) 
	{
		super(objdumpLines);
	}		
	
	@Override
	protected void AddMember(List<String> objdumpLines) {
		members.add(new UnionMemberType(objdumpLines));
	}

	@Override
	protected String StartString() 
	{
		return START_TAG;
	}
}
