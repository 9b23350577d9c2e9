package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

public class UnionMemberType extends StructUnionMemberBaseType
{
			
	public UnionMemberType(List<String> objdumpLines) 
	{
		super(objdumpLines);
	}
	
	@Override
	public void ParseInput(List<String> objdumpLines)
	{
		// This must run before the zeroing below, so the parsed offset is always replaced.
		super.ParseInput(objdumpLines);
		offsetFromBase = 0;	//all union members live at the same offset
	}
}
