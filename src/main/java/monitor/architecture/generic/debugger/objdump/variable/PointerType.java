package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Represents a pointer type
 *  NOTE - in the future there might be a special tree node inserted as a child
 *   which is a fake variable with a special name like variable->x, with the value
 *  of *(variable + offset).
 */
public class PointerType extends VariableType {

    public static final String START_TAG = "(DW_TAG_pointer_type)";

    // TODO Presumedly this should be standard in all platforms?
    public static final String SIZE_TAG = "DW_AT_byte_size";

    /**
     * Id of the pointed-to type; used only for the type string.
     */
    private Integer typeChain;

    public PointerType(List<String> lines)
    {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines)
    {
        for (String line : lines)
        {
            if (line.contains(START_TAG))
            {
                setIDFromHeader(line);
            }
            // Check for the byte size
            else if (line.contains(SIZE_TAG))
            {
                // Parse the int to the right of the colon
                byteSize = ParseIntRightOfColon(line);
            }
            else if (line.contains("DW_AT_type"))
            {
                typeChain = ParseType(line);
            }
        }
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v)
    {
        return new VariableTreeNode(this, v);
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        VariableType vt = parentCU.GetVariableType(typeChain);
        if (vt != null)
        {
            return vt.getTypeString(parentCU) + " *";
        }
        // If the target type cannot be resolved, only " *" is shown.
        return " *";
    }

    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger baseAddress, BigInteger addressOffset) {
        // Read in each of the bits for the pointer
        return reader.read(d, BaseType.CBaseType.LONG, baseAddress, addressOffset);
    }

    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }
}
