package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Represents a member of a multi-dimensional Array like arr[1][2][3]
 *  NOTE - each arr[1], arr[1][2], .. also are represented by an array member
 *  type object
 */
public class ArrayMemberType extends VariableType {

    /**
     * Type id of the element type, looked up in the compile unit when this member is the innermost
     * one.
     */
    private Integer underType;
    /**
     * Element index in row-major order across the whole array, not a byte count; it is scaled by
     * the element byteSize when the tree is built.
     */
    private int offsetFromBase;
    private int indexInList;
    private List<ArrayMemberType> children = null;

    public ArrayMemberType(List<String> lines)
    {
        super(lines);
    }

    /**
     * Fields are positional: type id, offset, index in list, then id. Extra lines are ignored,
     * missing lines leave the field unset, and a non-numeric line throws NumberFormatException.
     */
    @Override
    public void ParseInput(List<String> lines)
    {
        int index = 0;
        for (String line : lines)
        {
            switch (index)
            {
                case 0:
                    underType = Integer.parseInt(line);
                    break;
                case 1:
                    offsetFromBase = Integer.parseInt(line);
                    break;
                case 2:
                    indexInList = Integer.parseInt(line);
                    break;
                case 3:
                    id = Integer.parseInt(line);
                    break;
                default:
                    break;
            }
            ++index;
        }
    }

    public void SetChildren(List<ArrayMemberType> children)
    {
        this.children = children;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        return "";
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
        // Create a node to represent self (i.e. [0] or [1] or ..)
        VariableTreeNode selfNode = new VariableTreeNode(this, v);

        // Only the innermost dimension has no children; it resolves the element type and shows the
        // value itself.
        if (children == null || children.isEmpty())
        {
            // Read the type, if the type is an Array we want to read it raw, since
            // reading in the top level array will create the children
            VariableType containType = parentCU.GetVariableType(underType);
            VariableTreeNode child = containType.getTreeNode(d, parentCU, v);
            // Hide the variable name so in the tree ([0] is shown instead of [0]:[0])
            child.SetHideVariableName(true);
            // It is a multi-dim array and we need to add the offset
            child.AddToNestedOffset(selfNode.GetNestedOffset().add(BigInteger.valueOf(offsetFromBase * containType.byteSize)));
            selfNode.add(child);
        }
        else
        {
            // This is not the bottom most member type in the array (array of array...)
            // Create the children tree nodes
            for (ArrayMemberType child : children)
            {
                selfNode.add(child.getTreeNode(d,parentCU,v));
            }
        }
        return selfNode;
    }

    @Override
    public String getVariableNameString(Variable v) {
        // Shown as "[i]", where i is the position within its own dimension only.
        return "[" + indexInList + "]";
    }
}
