/*
 * Abstract base for the DWARF types parsed from objdump. It provides id and attribute parsing
 * helpers, default readers that return empty results, classification of header lines by kind, and
 * modifier masks for const/volatile prefixes. The constructor calls the subclass's ParseInput
 * before any subclass field initialisers run, so fields that ParseInput sets must not have
 * explicit initialisers, or those initialisers would overwrite the parsed values. Equality and
 * hashing are by DWARF id.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.nios2.NiosII;
import monitor.ui.view.variable.VariableTreeNode;

public abstract class VariableType 
{	
	//not an actual header; each subclass defines its own
	public static final String START_TAG = "";
	protected static final String TYPE_TAG = "DW_AT_type";
	protected static final String SIZE_TAG = "DW_AT_byte_size";
	public static final String NAME_TAG = "DW_AT_name";
	
	/**
	 * This stays null until setIDFromHeader finds an id in a header line.
	 */
	protected Integer id;
	protected int byteSize;
	
	/**
	 * Each type kind is a distinct bit, so kinds can be combined into masks such as
	 * SCOPE_TYPE_MASK and tested with a bitwise and; UNKNWN is zero and matches no kind.
	 */
	public static final int UNKNWN = 0;
	public static final int BASE_TYPE = 0x01;
	public static final int POINTER_TYPE = 0x02;
	public static final int VOLATILE_TYPE = 0x04;
	public static final int TYPEDEF = 0x08;
	public static final int ENUM_TYPE = 0x10;
	public static final int ARRAY_TYPE = 0x20;
	public static final int STRUCTURE_TYPE = 0x40;
	public static final int UNION_TYPE = 0x80;
	public static final int CONST_TYPE = 0x100;
	
	//types that open their own scope
	public static final int SCOPE_TYPE_MASK =
			ENUM_TYPE |
			ARRAY_TYPE |
			STRUCTURE_TYPE |
			UNION_TYPE;
		
	public VariableType(List<String> objdumpLines)
	{
		ParseInput(objdumpLines);
	}
	
	public abstract void ParseInput(List<String> objdumpLines);		
	
	public String getDisplayString(CompileUnit parentCU)
	{
		return getTypeString(parentCU);
	}
		  
	protected abstract String getTypeString(CompileUnit parentCU);
	
	public abstract String getVariableNameString(Variable v);
	
	public void preReadFromMemory(Debugger d, MemoryReader reader, BigInteger baseAddress, BigInteger offset, CompileUnit parentCU)
	{
		//by default do nothing
	}
	
	//this can be one of several values depending on the underlying arch (i.e. a u32, f64 or a position indepependent pointer)
	//default implementation returns "" since many variable types (i.e. structs and unions) can't be parsed (as they just
	//derive from other types which do the parsing
	public Object readVariableFromMemory(Debugger d, CompileUnit parentCU, Architecture arch, MemoryReader reader, BigInteger base, BigInteger offset)
	{
		return "";
	}
	
	//only reads registers that exist on the architecture
	public Object readVariableFromRegister(Debugger d, CompileUnit parentCU, Architecture arch, int regID, BigInteger constToAdd)
	{
		int regCount = -1;
		
		// Register counts are fixed per architecture. Any other architecture leaves the count at
		// -1, which rejects every id; on ArmA9, for example, only ids 0 to 16 pass.
		if (arch instanceof NiosII)	
			regCount = 39;
		else if (arch instanceof ArmA9)
			regCount = 17;
		
		if (regID < 0 || regID >= regCount)
			return null;
		
		return readFromRegister(d, parentCU, arch, regID, constToAdd);
	}
	
	protected Object readFromRegister(Debugger d, CompileUnit parentCU, Architecture arch, int regID, BigInteger constToAdd)
	{
		return "";
	}
	
	public Object readVariableFromConstant(CompileUnit parentCU, Architecture arch, VariableLocation location)
	{
		return "";
	}
	
	public abstract VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v);
	
	public Integer getID()
	{
		return this.id;
	}
	
	protected void setIDFromHeader(String header)
	{
		id = ParseID(header);
	}
	
	protected Integer ParseID(String header)
	{
		Integer ID = null;
		
		// The id is the second ">"-separated piece. For example, "<1><2d>: ... (DW_TAG_typedef)"
		// gives "<2d>", which becomes "0x2d" and decodes to 45. A header with no ">" leaves the id
		// null.
		String[] list = header.split(">");
		if (list.length >= 2)
		{
			String idStr = list[1].replace("<", "").trim();
			if (!idStr.contains("0x"))
				idStr = "0x" + idStr;
			
			ID = Integer.decode(idStr);
		}
		
		return ID;
	}
	
	//most variable attributes are on the rhs of a colon (e.g. DW_AT_name : foo) 
	protected String ParseName(String line)
	{
		String[] list = line.split(":");
		String ret = "";
		
		if (list.length > 0)
			ret = list[list.length-1].trim();
		
		return ret;
	}
	
	protected Integer ParseType(String line)
	{
		String list[] = line.split(":");
		// The default "0" is only used when the line consists solely of colons, because splitting
		// any other line yields at least one piece.
		String val = "0";
		
		if (list.length > 0)
		{
			val = list[list.length-1];
			val = val.replace("<", "").replaceAll(">", "").trim();
		}
		
		return Integer.decode(val);
	}
	
	protected int ParseIntRightOfColon(String line)
	{
		String list[] = line.split(":");
		if (list.length > 0)
		{
			String tmp = list[list.length-1].trim();
			
			//there may be an artifact in the size tag so we remove it
			if (tmp.endsWith(")"))			
				tmp = tmp.substring(0, tmp.length()-1);					
			
			try {
				if (tmp.contains("0x"))
					return Integer.decode(tmp);
				else
					return Integer.parseInt(tmp);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		else
			return -1;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;		
		
		if (o == null || getClass() != o.getClass())
			return false;
		
		VariableType v = (VariableType)o;		
		// Two types are equal when they are the same subclass and have the same id; hashCode
		// unboxes the same id.
		return this.id.compareTo(v.id) == 0;		
	}
	
	@Override
	public int hashCode()
	{
		return this.id;
	}
	
	public static int variableTypeHeaderToType(String line)
	{		
		// The tags are checked in order and the first match wins, so a line is classified by the
		// first tag it contains.
		if (line.contains("(DW_TAG_base_type)"))
			return BASE_TYPE;
		else if (line.contains("(DW_TAG_pointer_type)"))		
			return POINTER_TYPE;		
		else if (line.contains(VolatileType.START_TAG))
			return VOLATILE_TYPE;
		else if (line.contains("(DW_TAG_array_type)"))
			return ARRAY_TYPE;		
		else if (line.contains(TypedefType.START_TAG))
			return TYPEDEF;
		else if (line.contains(StructureType.START_TAG))
			return STRUCTURE_TYPE;
		else if (line.contains("(DW_TAG_enumeration_type)"))
			return ENUM_TYPE;		
		else if (line.contains(UnionType.START_TAG))
			return UNION_TYPE;	
		else if (line.contains("(DW_TAG_const_type)"))
			return CONST_TYPE;
		else
			return UNKNWN;		
	}
	
	public static boolean isVariableTypeHeader(String line)
	{		
		return variableTypeHeaderToType(line) != UNKNWN;
	}
	
	/**
	 * These modifier bits use a separate bit space from the type-kind constants and are combined
	 * with AddModifier.
	 */
	public static int NONE_MASK		 = 0x00;
	public static int VOLATILE_MASK  = 0x01;
	public static int CONSTANT_MASK  = 0x02;
	public static int EXTERN_MASK    = 0x04;
	
	//mask(s) passed in as bitwise or
	public static int AddModifier(int modifiers, int mask)
	{
		modifiers |= mask;		
		return modifiers;
	}
	
	//this is used for an entire modifer chain
	public static String GetModifierPrefix(int modifiers)
	{
		String ret = "";	
		
		if ((modifiers & CONSTANT_MASK) != 0)
			ret += "const ";
		
		if ((modifiers & VOLATILE_MASK) != 0)
			ret += "volatile ";
		
		return ret;
	}
}
