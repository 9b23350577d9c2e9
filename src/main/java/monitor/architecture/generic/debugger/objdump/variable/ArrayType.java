package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

/**
 * Represents an array variable like int xyz[4][5][6];
 */
public class ArrayType extends VariableType {

    public static final String START_TAG = "(DW_TAG_array_type)";
    private static final String SUBRANGE_START_TAG = "(DW_TAG_subrange_type)";
    private static final String UPPER_BOUND_TAG = "DW_AT_upper_bound";


    // Upper bound for each of the dimensions, for int[4][5][6] -> 3,4,5
    private List<Integer> upperBounds;
    // The id of the subrange entry for each of the dimensions
    private List<Integer> ids;

    // Each of the members of the top level dimension of the array
    //  (for int a[3][4], arr[0], arr[1], arr[2] would be the top level members)
    private List<ArrayMemberType> topLevelMembers;

    // Store the variable type identifier (can be used to look up the
    // type in the compilation unit - see the array_member_type class
    // for more details
    private Integer type;

    /**
     * Set only in getTreeNode, so preReadFromMemory, readVariableFromMemory and
     * specialCaseOneDimensionCharArray see false until a tree node has been built.
     */
    private boolean overMaxByteCount;

    /**
     * Arrays larger than this many bytes get no element nodes, and readVariableFromMemory returns
     * their address instead.
     */
    private static final int MAX_BYTE_COUNT = 2000;

    public ArrayType(List<String> lines)
    {
        super(lines);
    }

    /**
     * upperBounds and ids are filled in subrange order, so index k in both lists describes
     * dimension k.
     */
    @Override
    public void ParseInput(List<String> lines)
    {
        upperBounds = new ArrayList<>();
        ids = new ArrayList<>();
        type = null;
        // -1 means the array entry gives no size of its own; getTotalByteCount derives it from the
        // element type instead.
        byteSize = -1;

        for (String line : lines)
        {
            // Check for start of array
            if (line.contains(START_TAG))
            {
                setIDFromHeader(line);
            }
            // Check for upper bounds of the array dimensions
            else if (line.contains(UPPER_BOUND_TAG))
            {
                int upper = ParseIntRightOfColon(line);
                upperBounds.add(upper);
            }
            // Get the type of this array
            else if (line.contains("DW_AT_type"))
            {
                // Subrange entries carry their own DW_AT_type for the index type, so only the
                // first one, from the array entry, is kept as the element type.
                if (type == null)
                    type = ParseType(line);
            }
            // Subrange entries describe each dimension of the array
            else if (line.contains(SUBRANGE_START_TAG))
            {
                // Get the id of subrange type
                ids.add(ParseID(line));
            }
        }

        // Needs type, upperBounds and ids to be complete, so it must run after the loop.
        fillArrayMembers();
    }

    // Creates the ArrayMemberType objects for the top most dimension
    // (they recursively create children as well)
    private void fillArrayMembers()
    {
        // With no upper bound lines, the array keeps no members and its tree node has no children.
        topLevelMembers = new ArrayList<>();
        // The depth of nested array types
        int depth = upperBounds.size() - 1;
        if (upperBounds.size() > 0)
        {
            // Get the number of members in the topmost dimension
            int topLevelCount = upperBounds.get(0) + 1;
            // This is a hack since java does not have pass by reference
            int[] offset = new int[]{0};
            for (int i = 0; i < topLevelCount; ++i)
            {
                // Get the array member type (this creates the children as well)
                topLevelMembers.add(getArrayMemberType(depth,0,offset,i));
            }
        }
    }

    // Recursive helper function to create each member of each level of the array dimension
    private ArrayMemberType getArrayMemberType(int depth, int level, int[] baseOffset, int indexInList)
    {
        // Set the variable type of the array member
        List<String> args = new ArrayList<>();
        // Each list is handed to ArrayMemberType.ParseInput, which reads these four values by
        // position, so their order must not change.
        args.add(type.toString());
        args.add(Integer.toString(baseOffset[0]));
        args.add(Integer.toString(indexInList));
        args.add(ids.get(level).toString());

        ArrayMemberType newMember = new ArrayMemberType(args);
        // depth is the last dimension index, so for a[2][3], depth is 1: level 0 members each get
        // 3 children at level 1, and level-1 members get none.
        if (level < depth)
        {
            // Create the children members
            List<ArrayMemberType> tmp = new ArrayList<>();
            int levelSize = upperBounds.get(level + 1) + 1;
            for (int i = 0; i < levelSize; ++i)
            {
                tmp.add(getArrayMemberType(depth, level + 1, baseOffset, i));
            }
            newMember.SetChildren(tmp);
        }
        // Increase the base offset (only leaf members hold elements)
        if (level >= depth)
            baseOffset[0] += 1;
        return newMember;
    }

    @Override
    public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v) {
        // Calculate the number of bytes in the array
        VariableType varType = parentCU.GetVariableType(type);
        // If the element type cannot be resolved, overMaxByteCount keeps its previous value.
        if (varType != null)
        {
            int byteCount = getTotalByteCount(varType);
            overMaxByteCount = byteCount > MAX_BYTE_COUNT;
        }

        // Create the node representing the array variable
        VariableTreeNode selfNode = new VariableTreeNode(this, v);
        if (!overMaxByteCount) { // TODO Find a better way of doing this
            for (ArrayMemberType topLevelMember : topLevelMembers) {
                selfNode.add(topLevelMember.getTreeNode(d, parentCU, v));
            }
        }
        return selfNode;
    }

    @Override
    protected String getTypeString(CompileUnit parentCU)
    {
        VariableType containType = parentCU.GetVariableType(this.type);

        String blocks = "";
        for (Integer i : this.upperBounds)
        {
            // Shows element counts, not bounds, e.g. bounds 3,4 print as "int[4][5]".
            blocks += "[" + (i + 1) + "]";
        }

        return containType.getTypeString(parentCU) + blocks;
    }


    @Override
    public String getVariableNameString(Variable v) {
        return v.getName();
    }

    @Override
    public void preReadFromMemory(Debugger d, MemoryReader reader, BigInteger baseAddress, BigInteger offset, CompileUnit parentCU)
    {
        // An array over the size limit skips the pre-read, since its elements are never shown.
        if (parentCU != null && !overMaxByteCount)
        {
            VariableType containType = parentCU.GetVariableType(type);
            if (d != null && reader != null && baseAddress != null && offset != null && containType != null)
            {
                // Allign the first address
                BigInteger alignedAddr = reader.alignAddressToWord(baseAddress, offset);
                // Calculate the last address = base_address + offset + number_of_bytes
                int numElements = 1;
                for (Integer upperBound : upperBounds)
                {
                    numElements *= upperBound + 1;
                }
                // End address is base + offset + element count × element size.
                BigInteger lastAddr = BigInteger.valueOf(numElements * containType.byteSize).add(baseAddress).add(offset);
                BigInteger alignedLastAddr = reader.alignAddressToWord(lastAddr, BigInteger.ZERO);
                // Save the number of addresses to read
                int numAddressesToRead = alignedLastAddr.subtract(alignedAddr).abs().divide(BigInteger.valueOf(reader.getWordSize())).intValue() + 1;
                // Populate the pre read cache with the addresses read
                reader.populatePreReadCache(d, baseAddress, offset, numAddressesToRead);
            }
        }
    }

    /**
     * Returns null when over the size limit, "" when not a one-dimensional char array, or the
     * characters joined in order.
     */
    public String specialCaseOneDimensionCharArray(VariableTreeNode arrayNode, CompileUnit parentCU)
    {
        String ret = "";
        if (!overMaxByteCount)
        {
            if (upperBounds.size() == 1)
            {
                VariableType containType = parentCU.GetVariableType(type);
                if (containType != null && containType instanceof BaseType)
                {
                    BaseType baseType = (BaseType)containType;
                    if (baseType.Type() == BaseType.CBaseType.CHAR)
                    {
                        Integer count = arrayNode.getChildCount();
                        for (int i = 0; i < count; ++i) {
                            TreeNode node = arrayNode.getChildAt(i);
                            Integer innerCount = node.getChildCount();
                            // In a one-dimensional array, each member node holds exactly one
                            // child, the element value node built in ArrayMemberType.getTreeNode.
                            if (innerCount == 1) {
                                TreeNode innerNode = node.getChildAt(0);
                                if (innerNode instanceof VariableTreeNode) {
                                    VariableTreeNode vtreeNode = (VariableTreeNode) innerNode;
                                    Object val = vtreeNode.getValueObject();
                                    if (val instanceof Character) {
                                        ret += ((Character) val).charValue();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            ret = null;
        }
        return ret;
    }

    /**
     *
     * @param d
     * @param parentCU
     * @param arch
     * @param reader
     * @param baseAddress
     * @param addressOffset
     * @return If the number of bytes for this array exceeds a predefined max, then the address is returned (a long).
     */
    @Override
    public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger baseAddress, BigInteger addressOffset)
    {
        // Arrays within the limit have no value of their own and show "", since their elements are
        // read separately.
        Object ret = "";
        if (overMaxByteCount)
        {
            // OverMaxByteCount
            if (baseAddress != null && addressOffset != null) {
                ret = baseAddress.add(addressOffset).longValue();
            }
        }
        return ret;
    }

    /**
     * Compute the number of bytes this array could contain based on underlying type
     * @param underType The type of the array (e.g. type of a in int a[1])
     * @return The number of bytes the array could contain (NOTE - based on filled array)
     */
    public int getTotalByteCount(VariableType underType)
    {
        int byteCount = 1;
        for (Integer i : upperBounds)
        {
            // Upper bound N means N + 1 elements, e.g. int[4][5] with 4-byte ints is 4 × 5 × 4 =
            // 80 bytes.
            byteCount *= i + 1;
        }
        byteCount *= underType.byteSize;
        return byteCount;
    }
}
