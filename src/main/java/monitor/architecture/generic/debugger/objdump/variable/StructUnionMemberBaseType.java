package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public abstract class StructUnionMemberBaseType extends VariableType {

    public static final String START_TAG = "(DW_TAG_member)";

    private static final String OFFSET_TAG = "DW_AT_data_member_location";


    protected String name;

    // The relative offset from the start of the struct (or union)
    //  to the start of this member element
    protected int offsetFromBase;

    // The type for this member in the cu_infos types
    protected Integer type;


    public StructUnionMemberBaseType(List<String> lines)
    {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines)
    {
        // Defaults apply when a line is missing. A member without a location line stays at offset
        // 0, where every union member sits.
        name = "";
        type = 0;
        offsetFromBase = 0;

        for (String line : lines)
        {
            // A plain if rather than else-if, but the header line holds no attribute tags, so the
            // checks below do not overlap with it.
            if (line.contains(START_TAG))
            {
                setIDFromHeader(line);
            }
            if (line.contains("DW_AT_name"))
            {
                name = ParseName(line);
            }
            else if (line.contains("DW_AT_type"))
            {
                type = ParseType(line);
            }
            else if (line.contains("DW_AT_byte_size"))
            {
                byteSize = ParseIntRightOfColon(line);
            }
            else if (line.contains(OFFSET_TAG))
            {
                offsetFromBase = ParseIntRightOfColon(line);
            }
        }
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d,CompileUnit parentCU, Variable v)
    {
        // Represents the overall struct element (but not each of the values
        // inside the struct like a.x, a.y, a.z)
        VariableTreeNode selfNode = new VariableTreeNode(this, v);

        // Find the type and add the tree node for the type (with hiding the variable)
        VariableType underType = parentCU.GetVariableType(type);
        // An unresolved type gives a member node with no value child.
        if (underType != null)
        {
            VariableTreeNode child = underType.getTreeNode(d, parentCU, v);
            // The member node already shows the name, so the value child hides it.
            child.SetHideVariableName(true);
            // Member byte offset from the start of the struct or union, added on top of this
            // node's nested offset.
            child.AddToNestedOffset(selfNode.GetNestedOffset().add(BigInteger.valueOf(offsetFromBase)));
            selfNode.add(child);
        }
        return selfNode;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        return "";
    }

    @Override
    public String getVariableNameString(Variable v) {
        return name;
    }
}
