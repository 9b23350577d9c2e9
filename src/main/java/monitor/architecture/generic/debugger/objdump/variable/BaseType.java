package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Handles the base types (int, float, char, etc..)
 */
public class BaseType extends VariableType{

    public enum CBaseType
    {
        /**
         * LONG is never produced by stringToType; PointerType uses it to read an address.
         */
        UNKWN,
        CHAR,
        INT,
        SHORT,
        LONG,
        LONG_LONG,
        FLOAT,
        DOUBLE,
        LONG_DOUBLE
    }


    // Start of a base type
    public static final String START_TAG = "(DW_TAG_base_type)";

    public static final String ENCODING_TAG = "DW_AT_encoding";

    public static final String SIZE_TAG = "DW_AT_byte_size";

    // Name for the base type (e.g. int -> int)
    private String name;

    // If the base type is signed (e.g. unsigned int -> false, int -> true)
    private boolean signed;

    // The base type enum specifies the type with more detail
    //   than signed bool can - e.g. (int, short, long, etc..)
    private CBaseType type;

    public BaseType(List<String> lines) {
        super(lines);
    }

    @Override
    public void ParseInput(List<String> lines) {
        for (String line : lines)
        {
            // Check for the start of a base type
            if (line.contains(START_TAG))
            {
                // Parse out the ID (varId for debug info)
                setIDFromHeader(line);
            }
            // Check for the byte size
            else if (line.contains(SIZE_TAG))
            {
                // Parse the int to the right of the colon
                byteSize = ParseIntRightOfColon(line);
            }
            // Get the name for this base type
            else if (line.contains("DW_AT_name"))
            {
                // Check for base name that contains unsigned (meaning this
                //  is unsigned ex. unsigned int is base name, int is name
                String preName = ParseName(line);
                // Must be tested before "signed", because "unsigned" also contains "signed".
                if (preName.contains("unsigned"))
                {
                    name = preName.replace("unsigned", "").trim();
                    signed = false;
                    type = stringToType(preName);
                }
                // If the base type contains signed create the appropriate name
                else if (preName.contains("signed"))
                {
                    name = preName.replace("signed", "").trim();
                    signed = true;
                    type = stringToType(preName);
                }
                else
                {
                    // Otherwise use the name as is
                    name = preName;
                    type = stringToType(preName);
                }
            }
            // Look to see if the base type is signed or unsigned
            else if (line.contains(ENCODING_TAG))
            {
                // Parse the signed/unsigned from the right of the colon
                // TODO Figure out what other encoding tags might look like
                //   there should be a better way to check for this (e.g. enum?)
                signed = !line.contains("unsigned");
            }
        }
    }

    /**
     * Checks run in order and the first match wins: "short int" maps to SHORT, "long long int" to
     * LONG_LONG, "long int" to INT, and "long double" must be tested before "double".
     */
    private CBaseType stringToType(String type)
    {
        if (type.contains("char"))
        {
            return CBaseType.CHAR;
        }
        else if (type.contains("long long"))
        {
            return CBaseType.LONG_LONG;
        }
        else if (type.contains("int") && !type.contains("short"))
        {
            return CBaseType.INT;
        }
        else if (type.contains("short"))
        {
            return CBaseType.SHORT;
        }
        else if (type.contains("float"))
        {
            return CBaseType.FLOAT;
        }
        else if (type.contains("long double"))
        {
            return CBaseType.LONG_DOUBLE;
        }
        else if (type.contains("double"))
        {
            return CBaseType.DOUBLE;
        }
        else
        {
            return CBaseType.UNKWN;
        }
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
        return new VariableTreeNode(this, v);
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        return (signed ? "" : "unsigned ") + name;
    }

    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }

    public String Name()
    {
        return name;
    }

    public int ByteSize()
    {
        return byteSize;
    }

    public CBaseType Type()
    {
        return type;
    }

    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger baseAddress, BigInteger addressOffset) {
        // The read width comes from the type enum, not from byteSize.
        return reader.read(d,type, baseAddress, addressOffset);
    }


}
