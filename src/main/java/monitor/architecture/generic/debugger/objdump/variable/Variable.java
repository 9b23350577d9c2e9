/*
 * Holds one DWARF variable or formal parameter parsed from objdump lines: its name, declaration
 * line, type id, location and external flag. GetOffset and GetBaseAddress together place a
 * frame-based variable in memory. The base comes from the live frame-pointer register, and the
 * offset is the DWARF frame offset corrected by the enclosing subprogram's frame-pointer delta.
 * Equality and hashing use only the name.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.objdump.LexicalBlock;

public class Variable implements Comparable<Variable>
{
	public static final String START_TAG = "(DW_TAG_variable)";
	public static final String PARAM_START_TAG = "(DW_TAG_formal_parameter)";
	public static final String NAME_TAG = "DW_AT_name";
	public static final String LINE_TAG = "DW_AT_decl_line";
	public static final String TYPE_TAG = "DW_AT_type";
	public static final String CONSTANT_TAG = "DW_AT_const_value";
	public static final String LOCATION_TAG = "DW_AT_location";
	public static final String EXTERNAL_TAG = "DW_AT_external";
	
	private String name;
	private Integer declarationLineNumber;
	private Integer type;
	private VariableLocation location;
	/**
	 * This may be null, in which case GetOffset treats the frame-pointer delta as zero.
	 */
	private LexicalBlock parentBlock;//required for access to the frame pointer delta
	
	private boolean isParameter = false;
	private boolean external = false;
	
	public Variable(List<String> objdumpLines, LexicalBlock parentBlock)
	{
		ParseInput(objdumpLines);
		this.parentBlock = parentBlock;
	}
	
	private void ParseInput(List<String> objdumpInput)
	{
		// Only the first line is checked for the formal-parameter tag, so the header must come
		// first in the list.
		if (!objdumpInput.isEmpty())
			this.isParameter = objdumpInput.get(0).contains(PARAM_START_TAG);
		
		for (String line : objdumpInput)
		{
			//assumes that the <digit> is first
			if (line.contains(NAME_TAG))
			{
				// Only the last whitespace-separated token is kept as the name; an empty list
				// gives an empty name.
				String[] list = line.split("\\s+");
				this.name = (list.length > 0 ? list[list.length-1] : "");				
			}
			else if (line.contains(LINE_TAG))
			{
				String[] list = line.split(":");				
				// Integer.parseInt throws NumberFormatException if the text after the last colon
				// is not a decimal number.
				this.declarationLineNumber = (list.length > 0 ? Integer.parseInt(list[list.length-1].trim()) : -1);				
			}
			else if (line.contains(TYPE_TAG))
			{
				String[] list = line.split(":");
				String val = list[list.length-1];
				val = val.replace("<", "").replaceAll(">", "").trim();
				
				this.type = Integer.decode(val);				
			}
			else if (line.contains(CONSTANT_TAG))
			{
				// If several constant or location lines appear, the last one determines the
				// location.
				this.location = new VariableLocation(CONSTANT_TAG, line);
			}
			else if (line.contains(LOCATION_TAG))
			{
				this.location = new VariableLocation(LOCATION_TAG, line);
			}	
			else if (line.contains(EXTERNAL_TAG))
			{
				this.external = true;
			}
		}
	}
	

	/**
	 * Only frame-offset locations give a non-zero result, and a location must have been set before
	 * this is called. The magnitude is reduced by the subprogram's frame-pointer delta and the
	 * sign is then restored. For example, a frame offset of -20 with a delta of 8 gives -(20 - 8)
	 * = -12.
	 */
	public BigInteger GetOffset()
	{
		Globals.gProject.getArch(); 
		
		switch(location.getLocationType())
		{
			case (VariableLocation.FRAME_OFFSET):
				BigInteger frameOff = location.getFrameOffset();
				boolean neg = frameOff.signum() == -1;
			
				BigInteger frameDelta = parentBlock != null ? parentBlock.getFramePointerDeltaOfSubprogram() : BigInteger.ZERO;
				BigInteger absOff = frameOff.abs().subtract(frameDelta);
			
				return neg ? absOff.negate() : absOff;
			default:
				return BigInteger.ZERO;
		}	
	}
	
	/**
	 * The result is zero when there is no debugger or no registers, or when the location is
	 * neither frame-based nor a fixed address. A frame-based location uses the current
	 * frame-pointer register value, and a fixed address uses the parsed address directly.
	 */
	public BigInteger GetBaseAddress(Debugger d) throws DebuggerException
	{
		BigInteger addr = BigInteger.ZERO;
		
		if (d != null)
		{
			Registers r = d.getRegisters();
			if (r != null)
			{
				Globals.gProject.getArch();
				
				switch(location.getLocationType())
				{
					case (VariableLocation.FRAME_OFFSET):
						addr = r.getValue(r.getFramePointer());
						break;
					case (VariableLocation.HEAP_ADDR):
						addr = location.getHeapAddr();
						break;
					// Constants and location lists fall through to the default case and get a zero
					// base.
					case (VariableLocation.CONST_VAL):
						//constants will never have a base address; they omit their values from
						//the debug information. we use the location's constant offset value instead
					case (VariableLocation.LOCATION_LIST):
						//TODO: not supported yet
					default:
						addr = BigInteger.ZERO;
						break;
				}
			}
		}
		
		return addr;
	}	
	
	public String getName() {
		return name;
	}

	public Integer getDeclarationLine() {
		return declarationLineNumber;
	}
	
	public VariableLocation getLocation()
	{
		return location;
	}

	public Integer getVariableType() {
		return type;
	}
	
	public boolean isExternal()
	{
		return external;
	}
	
	public void SetLocation(VariableLocation loc)
	{
		this.location = loc;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this) 
			return true;
		
		if (o == null || getClass() != o.getClass()) 
			return false;
		
		Variable v = (Variable)o;
		// Because only names are compared, two variables with the same name in different scopes
		// count as equal; hashCode uses the name to match.
		return v.name.equals(this.name);
	}
	
	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public int compareTo(Variable rhs) 
	{
		// A null argument, or one with a null name, makes this variable sort first. The ordering
		// ignores case.
		if (rhs == null || rhs.name == null)
			return -1;
		
		return name.compareToIgnoreCase(rhs.name);
	}
}
