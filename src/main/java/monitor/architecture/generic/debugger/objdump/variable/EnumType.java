package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * The EnumType represents a parsed user provided c or c++ enum like:
 *  enum test {
 *      first = 1,
 *      second = 2,
 *      ...
 *  };
 */
public class EnumType extends VariableType {

    public static final String START_TAG = "(DW_TAG_enumeration_type)";
    protected static final String ENUMERATOR_START_TAG = "(DW_TAG_enumerator)";

    // The name of the enum type like: enum test -> test
    private String name;
    // The underlying data type of the enum
    private Integer type;

    /**
     * Maps each enumerator value to its name; if two enumerators share a value, the later one
     * wins.
     */
    private Map<Integer, String> constValToString;

    protected static final String CONST_VAL_TAG = "DW_AT_const_value";

    public EnumType(List<String> lines)
    {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines)
    {
        constValToString = new HashMap<Integer, String>();
        String enumName = null;
        Integer constVal = null;
        // Once the first enumerator tag is seen, every later line is treated as enumerator data,
        // so header fields must come first.
        boolean parsingEnumerator = false;
        for (String line : lines)
        {
            if (!parsingEnumerator)
            {
                // Check to see if this VariableType starts the enum type
                if (line.contains(START_TAG))
                {
                    setIDFromHeader(line);
                }
                // get the enum type name (e.g. test in enum test)
                else if (line.contains("DW_AT_name"))
                {
                    name = this.ParseName(line);
                }
                // Get the type (TODO this should probably be manually filled)
                else if (line.contains("DW_AT_type"))
                {
                    type = ParseType(line);
                }
                // Get the space necessary to store the enum
                else if (line.contains("DW_AT_byte_size"))
                {
                    byteSize = ParseIntRightOfColon(line);
                }
                else if (line.contains(ENUMERATOR_START_TAG))
                {
                    parsingEnumerator = true;
                }
            }
            else
            {
                if (line.contains(ENUMERATOR_START_TAG))
                {
                    // A new enumerator tag stores the previous name/value pair, so the first tag
                    // stores nothing.
                    if (constVal != null && enumName != null)
                        constValToString.put(constVal, enumName);
                }
                else if (line.contains("DW_AT_name"))
                {
                    enumName = ParseName(line);
                }
                else if (line.contains(CONST_VAL_TAG))
                {
                    constVal = ParseIntRightOfColon(line);
                }
            }
        }
        // The last enumerator has no following tag, so it is stored after the loop.
        if (constVal != null && enumName != null)
            constValToString.put(constVal, enumName);
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v)
    {
        return new VariableTreeNode(this, v);
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        return name;
    }

    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger baseAddress, BigInteger addressOffset) {
        String ret = "";
        // The raw value is read through the enum's underlying type and then mapped to a name.
        VariableType underType = parentCU.GetVariableType(type);
        if (underType != null)
        {
            Object read = underType.readVariableFromMemory(d,parentCU, arch, reader, baseAddress, addressOffset);
            String theEnum = "";
            // Only Integer results are looked up. Any other result gives "", and a value with no
            // enumerator gives its raw number as text.
            if (read instanceof Integer)
            {
                theEnum = constValToString.get(Integer.class.cast(read));
                if (theEnum == null)
                    theEnum = String.valueOf(read);
            }

            return theEnum;
        }
        return "";
    }

    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }
}
