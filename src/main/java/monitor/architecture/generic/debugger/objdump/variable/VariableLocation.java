/*
 * Parses one DW_AT_location or DW_AT_const_value objdump line into exactly one kind of location:
 * constant, location list, frame-base offset, fixed address, register, or unknown. The constructor
 * sets locationType and only the field that belongs to that kind; the others stay null or -1.
 * Callers check getLocationType first and then read the matching getter.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;

public class VariableLocation
{
	public static final String CONSTANT_TAG = "DW_AT_const_value";
	public static final String LOCATION_TAG = "DW_AT_location";
	private static final String LOCATION_LIST_TAG = "(location list)";
	private static final String HEAP_TAG = "DW_OP_addr";
	private static final String FRAME_TAG = "DW_OP_fbreg";
	private static final String REGISTER_TAG = "DW_OP_reg";
	private static final String B_REGISTER_TAG = "DW_OP_breg";
	
	public static final int CONST_VAL = 0;
	public static final int LOCATION_LIST = 1;
	public static final int FRAME_OFFSET = 2;
	public static final int HEAP_ADDR = 3;
	public static final int REGISTER_VALUE = 4;
	public static final int UNKNOWN = -1;
	
	private final int locationType;
	
	//frame pointer offset
	private BigInteger fpOffset = null;
	
	//heap address: in hex
	private BigInteger heapAddr = null;
	
	//constant value (i.e. public const) true value
	private BigInteger constVal = null;
	
	//location list offset (i.e. notation like (location list) 0x...)
	private BigInteger locationListOffset = null;
	
	/**
	 * This is set to zero for both register forms and stays null for every other kind.
	 */
	private BigInteger addToRegister = null;
	
	//register and how to manipulate it
	private int registerNum = -1;
	
	public int getLocationType()
	{
		return this.locationType;
	}
	
	public BigInteger getConstantValue()
	{
		return constVal;
	}
	
	public BigInteger getLocationListOffset()
	{
		return locationListOffset;
	}
	
	public BigInteger getFrameOffset()
	{
		return fpOffset;
	}
	
	public BigInteger getHeapAddr()
	{
		return heapAddr;
	}
	
	public int getRegisterID()
	{
		return registerNum;
	}
	
	public BigInteger getAmountToAddToRegister()
	{
		return addToRegister;
	}
	
	/**
	 * A constant is chosen from the tag argument; every other kind is chosen by searching the
	 * value text, and the first branch that matches wins.
	 */
	public VariableLocation(String location, String val)
	{
		if (location.equals(CONSTANT_TAG))
		{
			String list[] = val.split(":");
			String constStr = list[list.length-1].trim();
			// Long.decode accepts both hex and decimal text, e.g. "0x10" gives 16 and "16" gives
			// 16.
			constVal = BigInteger.valueOf(Long.decode(constStr));	//hex values
			locationType = CONST_VAL;
		}
		else if (val.contains(FRAME_TAG))
		{	
			String list[] = val.split(":");
			String str = list[list.length-1].replace(")", "").trim();
			// The frame offset is signed decimal; "(DW_OP_fbreg: -20)" splits to " -20)", which is
			// cleaned to "-20" and parsed as -20.
			fpOffset = BigInteger.valueOf(Long.parseLong(str));	//non hex
			locationType = FRAME_OFFSET;
		}
		else if (val.contains(LOCATION_LIST_TAG))
		{
			String list[] = val.split(":");
			// The location-list tag is removed and the remaining offset is decoded with
			// Long.decode, so it may be hex or decimal.
			String offsetStr = list[list.length-1].replace(LOCATION_LIST_TAG, "").trim();
			locationListOffset = BigInteger.valueOf(Long.decode(offsetStr));
			locationType = LOCATION_LIST;	
		}
		else if (val.contains(HEAP_TAG))
		{
			String list[] = val.split(":");
			
			String str = list[list.length-1].replace(")", "").trim();
			// A bare address such as "804a01c" gets a "0x" prefix, so Long.decode reads it as hex
			// rather than failing or reading it as decimal.
			if (!str.contains("0x"))
				str = "0x" + str;
			
			heapAddr = BigInteger.valueOf(Long.decode(str));
			locationType = HEAP_ADDR;
		}
		else if (val.contains(REGISTER_TAG))
		{
			String list[] = val.split("\\s+");
			
			for (String  item : list)
			{
				if (item.contains(REGISTER_TAG))
				{
					// The register number comes from the token containing the tag, e.g.
					// "(DW_OP_reg5" is reduced to "5".
					String tmp = item.replace(REGISTER_TAG, "").replace("(", "").replace(")", "").trim();
					registerNum = Integer.parseInt(tmp);
					break;
				}
			}
			
			// A plain register location holds the value itself, so nothing is added to the
			// register.
			addToRegister = BigInteger.ZERO;
			locationType = REGISTER_VALUE;
		}
		else if (val.contains(B_REGISTER_TAG))
		{
			String list[] = val.split("\\s+");
			for (String item : list)
			{
				if (item.contains(B_REGISTER_TAG))
				{
					// Colons are stripped here as well, so a token such as "DW_OP_breg3:" still
					// parses to 3.
					String tmp = item.replace(B_REGISTER_TAG, "").replace("(", "").replace(")", "").replace(":", "").trim();
					registerNum = Integer.parseInt(tmp);
					break;
				}					
			}
			//TODO: other main part of breg is the offset to add (signed leb value)
			addToRegister = BigInteger.ZERO;
			locationType = REGISTER_VALUE;
		}
		else
			locationType = UNKNOWN;			
	}
}
