/*
 * Wraps another parsed type as const. Parsing keeps its own header ID and the ID of the type it
 * refers to; tree nodes and type strings come from looking that type up in the compile unit and
 * delegating to it.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Represents a constant type member of a variable
 */
public class ConstantType extends VariableType{

    public static final String START_TAG = "(DW_TAG_const_type)";

    /**
     * ID of the wrapped type, read from the DW_AT_type line; it stays null if no such line
     * appears, and a later one overwrites an earlier one.
     */
    private Integer typeChain;

    public ConstantType(List<String> lines) {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines) {
        for (String line : lines)
        {
            if (line.contains(START_TAG))
            {
                setIDFromHeader(line);
            }
            else if (line.contains("DW_AT_type"))
            {
                typeChain = ParseType(line);
            }
        }
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
        VariableTreeNode ret = null;
        VariableType underType = parentCU.GetVariableType(this.typeChain);
        // If the wrapped type is not found, null is returned instead of a node, so callers must
        // allow for null.
        if (underType != null)
        {
            // Need to get the underlying type, and add a constant modifier
            ret = underType.getTreeNode(d,parentCU, v);
            // The mask goes on the wrapped type's own node, so a const int shows as the int node
            // carrying CONSTANT_MASK.
            ret.AddModifier(VariableType.CONSTANT_MASK);
        }
        return ret;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        VariableTreeNode ret = null;
        VariableType underType = parentCU.GetVariableType(this.typeChain);
        if (underType != null)
        {
            return "constant " + underType.getTypeString(parentCU);
        }
        // An unresolved wrapped type still yields the prefix, with nothing after it.
        return "constant ";
    }

    @Override
    public String getVariableNameString(Variable v) {
        return "";
    }
}
