package monitor.architecture.generic.debugger.objdump.variable;

import java.util.ArrayList;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Represents a struct or union type - they are similar except for the
 * addresses of the member variables
 */
public abstract class StructUnionBaseType extends VariableType
{

    // Name of the struct
    protected String name;

    // A list of each member within the struct
    protected List<StructUnionMemberBaseType> members;


    public StructUnionBaseType(List<String> lines) {
        super(lines);
    }

    /**
     * Header lines are read only until the first member tag. After that, every line belongs to a
     * member block, and each member tag starts a new block.
     */
    @Override
    public void ParseInput(List<String> lines)
    {
        // Create the members list
        members = new ArrayList<>();

        // Store the member lines between each member
        boolean parsingMember = false;
        List<String> memberList = new ArrayList<>();
        // Parse each of the high level fields (and each of the members)
        for (String line : lines)
        {
            if (!parsingMember)
            {
                if (line.contains(StartString()))
                {
                    setIDFromHeader(line);
                }
                else if (line.contains("DW_AT_name"))
                {
                    name = ParseName(line);
                }
                else if (line.contains(StructUnionMemberBaseType.START_TAG))
                {
                    parsingMember = true;
                    memberList.add(line);
                }
                else if (line.contains("DW_AT_byte_size"))
                {
                    // TODO - move this to vartype baseclass
                    byteSize = ParseIntRightOfColon(line);
                }
            }
            else
            {
                // Currently parsing members
                if (line.contains(StructUnionMemberBaseType.START_TAG))
                {
                    // If this is a new member store the previous
                    //  member lines
                    parsingMember = true;
                    // memberList is cleared and reused right after this call, so AddMember must
                    // finish with the lines, or copy them, before it returns.
                    AddMember(memberList);
                    memberList.clear();
                }
                memberList.add(line);
            }
        }
        // The last member has no following tag, so it is added after the loop.
        if (!memberList.isEmpty()){
            AddMember(memberList);
        }
    }

    // Adds a member to members (i.e. class structure or union)
    //  Used here to be able to parse and set the members the same way
    //  for each of the derived classes
    protected abstract void AddMember(List<String> lines);

    // Method that returns the string that represents the start of
    //  the struct/union (i.e. StructureType.START_TAG or UnionType.START_TAG)
    protected abstract String StartString();

    @Override
    public VariableTreeNode getTreeNode(Debugger d,CompileUnit parentCU, Variable v)
    {
        // Get the self node to represent this struct/union
        VariableTreeNode selfNode = new VariableTreeNode(this, v);
        // Add the variable type to the tree node for each member
        // NOTE - this does not add the variable name to the end of the
        // type string as well (see VariableTreeNode.getVariableTypeString(...))
        for (StructUnionMemberBaseType member : members)
        {
            VariableTreeNode child = member.getTreeNode(d, parentCU, v);
            // Offsets add up through the tree: the struct's nested offset here, then the member's
            // own offset in StructUnionMemberBaseType.
            child.AddToNestedOffset(selfNode.GetNestedOffset());
            selfNode.add(child);
        }

        return selfNode;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        return name;
    }

    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }
}
