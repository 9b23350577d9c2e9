package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

/**
 * Represents an element in a struct
 */
public class StructureMemberType extends StructUnionMemberBaseType
{
    /**
     * Adds nothing to the shared member parsing; the offset comes from the member's location line.
     */
    public StructureMemberType(List<String> lines)
    {
        super(lines);
    }
}
