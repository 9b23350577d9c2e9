/*
 * Shows one debugger variable, or a part of one, as a node in a Swing tree, reads its current
 * value and formats that value as text. The node's user object is normally a VariableType, which
 * does the actual reading. readInVariable first lets the type read ahead and reads all children.
 * It then builds the type text and reads this node's value from a constant, a register or memory,
 * depending on the location kind, and picks a default display format. getValueDisplayString
 * renders the stored value in the current DisplayFormat, cut to the architecture's address width.
 * createRightClickMenuForVariable offers only the formats that suit the value's Java type, and
 * choosing one writes the same displayFormat field.
 */
package monitor.ui.view.variable;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import monitor.Globals;
import monitor.architecture.Architecture;
import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.architecture.generic.debugger.objdump.variable.ArrayType;
import monitor.architecture.generic.debugger.objdump.variable.PointerType;
import monitor.architecture.generic.debugger.objdump.variable.Variable;
import monitor.architecture.generic.debugger.objdump.variable.VariableLocation;
import monitor.architecture.generic.debugger.objdump.variable.VariableType;

public class VariableTreeNode extends DefaultMutableTreeNode {

	/**
	 * Debug-info variable shown by this node; when null, readInVariable reads nothing and the
	 * address getters print a message and return zero.
	 */
	private Variable variable;
	private boolean hideVariableName = false;
	/**
	 * Extra offset added to the variable's own offset by GetVariableOffset; AddToNestedOffset
	 * accumulates into it, so two additions of 4 to a node give 8.
	 */
	private BigInteger nestedOffset = BigInteger.ZERO;
	/**
	 * Modifier bits combined through VariableType.AddModifier and turned into the text prefix of
	 * typeString.
	 */
	private int modifiers = VariableType.NONE_MASK;
	/**
	 * Stays null until a read in which the type yields a non-empty display string.
	 */
	private String typeString;
	/**
	 * Result of the last read: whatever the type's read method returns, a String for a char array
	 * or a read error, or a bare Object when a read path produced nothing.
	 */
	private Object value;
	/**
	 * Set to false by the constructor; this class never reads it.
	 */
	public boolean isNewVariable;

	
	/**
	 * Form in which getValueDisplayString renders the value; NONE makes numeric values render as
	 * empty text.
	 */
	public enum DisplayFormat 
	{
		NONE, 
		DEC,
		HEX,
		OCT,
		BIN,
		CHAR
	}
	
	/**
	 * Starts as NONE so the first readInVariable applies the default for the value's type.
	 */
	private DisplayFormat displayFormat = DisplayFormat.NONE;
	public DisplayFormat getDisplayFormat()
	{
		return displayFormat;
	}
	
	/**
	 * Allows setting the display format
	 * @param newFormat
	 */
	public void setDisplayFormat(DisplayFormat newFormat)
	{
		displayFormat = newFormat;
	}
	
	/**
	 * typeObject becomes the tree user object; when it is not a VariableType the node is never
	 * read and only shows its value's toString.
	 */
	public VariableTreeNode(Object typeObject, Variable variable)
	{
		super(typeObject);
		this.variable = variable;
		isNewVariable = false;
	}
	
	public void SetVariable(Variable v)
	{
		variable = v;
	}
	
	public void SetHideVariableName(boolean hide)
	{
		hideVariableName = hide;
	}
	
	public Variable GetVariable()
	{
		return variable;
	}
	
	public boolean VariableNameHidden()
	{
		return hideVariableName;
	}
	
	public BigInteger GetNestedOffset()
	{
		return nestedOffset;
	}
	
	/**
	 * Adds to the current offset rather than replacing it, so repeated calls accumulate.
	 */
	public void AddToNestedOffset(BigInteger more)
	{
		nestedOffset = nestedOffset.add(more);
	}
	
	/**
	 * A typed node lets its type build the name from the variable; any other node uses the raw
	 * variable name.
	 */
	public String getVariableNameString()
	{
		if (userObject instanceof VariableType)
			return ((VariableType)userObject).getVariableNameString(variable);
		else
			return variable.getName();
	}
	
	public String getTypeString()
	{
		return typeString;
	}

	public Object getValueObject()
	{
		return value;
	}
	
	//read in this value, and pass it to children to read in their values.
	//Pass it the debugger to read it in
	public void readInVariable(Debugger d, MemoryReader reader, CompileUnit cu, Architecture arch)
	{
		// Lets the type read ahead from memory at this node's base address and offset before any
		// child reads; a DebuggerException is only printed and the rest of the read still runs.
		if (userObject instanceof VariableType && variable != null && variable.getLocation() != null)
		{
			try 
			{
				((VariableType)userObject).preReadFromMemory(d, reader, GetVariableBaseAddress(d), GetVariableOffset(), cu);
			} 
			catch (DebuggerException ex) 
			{
				ex.printStackTrace();
			}
		}
		
		//recursive call for children to continue with setup
		Integer count = this.getChildCount();
		for (int i = 0; i < count; i++)
		{
			TreeNode node = this.getChildAt(i);
			if (node instanceof VariableTreeNode)
				((VariableTreeNode)node).readInVariable(d, reader, cu, arch);
		}
		
		if (variable != null && userObject instanceof VariableType)
		{
			VariableType type = (VariableType)userObject;
			String typeDisplay = type.getDisplayString(cu);
			if (typeDisplay != null && !typeDisplay.isEmpty())
			{
				typeString = GetModifierPrefix() + typeDisplay;
			}
			
			// A variable with no location is looked up as an external symbol in a C object dump
			// and the result is stored on the variable, so once found, later reads skip the
			// lookup.
			VariableLocation loc = variable.getLocation();
			if (loc == null && d != null)
			{
				Objdump dump = d.getSourceCode().getObjectDump();
				if (dump instanceof CObjdump)
				{
					loc = ((CObjdump)dump).findExternalVariableLocation(variable.getName());
					variable.SetLocation(loc);
				}
			}
			
			if (loc != null)
			{
				// Location kind 0 is read as a constant, 4 from a register, and 2 or 3 from
				// memory; any other kind keeps the value from the previous read.
				switch (loc.getLocationType())
				{
				case 0:
					readInVariableFromConstant(cu, arch, type);
					break;
				case 4:
					readInVariableFromRegister(d, cu, arch, type);
					break;
				case 2:
				case 3:
					readInVariableFromMemory(d, reader, cu, arch, type);
					break;
				default:
					//do nothing for now
					break;
				}
			}
			
			// When the array type returns a string, that string replaces the value read above.
			if (userObject instanceof ArrayType)
			{
				//special handling for char array to display as string
				String specialCase = ((ArrayType)userObject).specialCaseOneDimensionCharArray(this, cu);
				if (specialCase != null)
					value = specialCase;
			}
			
			reader.emptyPreReadCache();  //we are done with it, clear it so the next time we read something, it is not dirty
		}
		
		// The default for the value's type is applied only while no format is set, so a format
		// picked from the right-click menu is kept across reads.
		if (displayFormat == DisplayFormat.NONE)
			setDefaultDisplayFormat();
	}
	
	/**
	 * Same read, using the project's global architecture.
	 */
	public void readInVariable(Debugger d, MemoryReader reader, CompileUnit cu)
	{
		readInVariable(d, reader, cu, Globals.gProject.getArch());
	}

	/**
	 * value becomes the type's result, or error text: "Not Availble" when the debugger, unit,
	 * architecture or type is missing, and the memory-error text when the read throws.
	 */
	private void readInVariableFromMemory(Debugger d, MemoryReader reader, CompileUnit cu, Architecture arch, VariableType type)
	{
		// If any exception is thrown, value is replaced with the error text.
		value = new Object();
		if (d != null && cu != null && arch != null && type != null)  //reading from a base address
		{
			try 
			{
				value = type.readVariableFromMemory(d, cu, arch, reader, GetVariableBaseAddress(d), GetVariableOffset());
			} 
			catch (DebuggerException ex) 
			{
				System.out.println("ERROR READING VARIABLE IN TREE NODE OBJECT");
				ex.printStackTrace();
				value = "Not Availble: Memory Read Error";
			} 
			catch (Exception e)   //the memory could not be read
			{
				value = "Not Availble: Memory Read Error";
			}
		}
		else
		{
			value = "Not Availble";
		}
	}
	
	/**
	 * Reads the register at the location's ID plus its addend; with no debugger, unit or
	 * architecture, value stays a bare Object.
	 */
	private void readInVariableFromRegister(Debugger d, CompileUnit cu, Architecture arch, VariableType type)
	{
		value = new Object();
		if (d != null && cu != null && arch != null)  //reading from a register
		{
			VariableLocation loc = variable.getLocation();
			if (loc != null)
			{
				int regID = loc.getRegisterID();
				value = type.readVariableFromRegister(d, cu, arch, regID, loc.getAmountToAddToRegister());
			}
		}
	}
	
	/**
	 * Needs no debugger, because the location itself carries the value; with no variable or
	 * location, value stays a bare Object.
	 */
	private void readInVariableFromConstant(CompileUnit cu, Architecture arch, VariableType type)
	{
		value = new Object();
		if (variable != null) 
		{
			VariableLocation loc = variable.getLocation();
			if (loc != null)
				value = type.readVariableFromConstant(cu, arch, loc);
		}
	}
	
	/**
	 * Gives the base address of the variable, or zero if no variable is set
	 */
	public BigInteger GetVariableBaseAddress(Debugger d) throws DebuggerException
	{
		if (variable != null)
		{
			// A DebuggerException from the variable reaches the caller; both reads in this class
			// catch it.
			return variable.GetBaseAddress(d);
		}
		else
		{
			System.out.println("VariableTreeNode variable not set");
			return BigInteger.ZERO;
		}
	}
	
	/**
	 * Offset of the variable plus the nested offset of this node, or zero if no variable is set
	 * @return
	 */
	public BigInteger GetVariableOffset()
	{
		// For example, a variable offset of 0x10 with a nestedOffset of 4 gives 0x14.
		if (variable != null)
			return variable.GetOffset().add(nestedOffset);
		else
		{
			System.out.println("VariableTreeNode variable not set");
			return BigInteger.ZERO;
		}
	}
	
	public void AddModifier(int mask)
	{
		modifiers = VariableType.AddModifier(modifiers, mask);
	}
	
	public String GetModifierPrefix()
	{
		return VariableType.GetModifierPrefix(modifiers);
	}
	
	public String getValueDisplayString()
	{
		// Only typed leaf nodes are formatted; other nodes show toString of the value, or empty
		// text when there is none.
		if (value != null && userObject instanceof VariableType && isLeaf())
		{
			VariableType type = (VariableType)userObject;
			Architecture arch = Globals.gProject.getArch();
			// Eight digits are kept when no architecture is loaded.
			int numCharactersToDisplay = 8;
			if (arch != null)
			{
				//The architecture is known, so just keep only the last set of characters (from right side)
				double divider;
				switch (displayFormat)
				{
				case HEX:
					divider = 4;
					break;
				case OCT:
					divider = 3;
					break;
				case BIN:
					divider = 1;
					break;
				default:
					divider = 1;  
					break;
				}
				// The address size times 8 is used as a bit width. With a 4-byte address, HEX
				// keeps ceil(32/4)=8 digits, OCT ceil(32/3)=11, and BIN 32.
				numCharactersToDisplay = arch.getMemoryAddressSize() * 8;
				numCharactersToDisplay = (int)Math.ceil(((double)numCharactersToDisplay) / divider);  
			}
			
			//Pointer type and the value is a long, well formatted pointer
			if ( (type instanceof PointerType || type instanceof ArrayType) && value instanceof Long)
			{
				switch (displayFormat)
				{
				case DEC:
					return Long.toString( ((Long)value).longValue());
				case HEX:
					String tmp = Long.toHexString((long)value);
					return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase();
				case OCT:
					tmp = Long.toOctalString((long)value);
					return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
				case BIN:
					tmp = Long.toBinaryString((long)value);
					return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
				case NONE:
					return "";
				default:
					tmp = Long.toHexString((long)value);
					return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase();
				}
			}
			else if (value instanceof Character)
			{
				// The CHAR default prints the character itself, while DEC prints its code, so 'A'
				// shows as 65.
				switch(displayFormat)
				{
				case HEX:
					String tmp = Integer.toHexString((char)value).toUpperCase();
					return "0x" + chopStringDigits(tmp, numCharactersToDisplay);
				case OCT:
					tmp = Integer.toOctalString((char)value);
					return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
				case BIN:
					tmp = Integer.toBinaryString((char)value);
					return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
				case NONE:
					return "";
				case DEC:
					return Integer.toString((int) ((char)value));
				default:
					return ((Character)value).toString();
				}
			}
			else if (value instanceof Short)
			{
				// The short is sign-extended to an int first. With a 2-byte address, (short)-1 in
				// HEX gives "ffffffff", which is cut to 16/4=4 digits and shows as 0xFFFF.
				switch (displayFormat)
				{
				case DEC:
					return Integer.toString( ((Short)value).shortValue());
				case HEX:
					String tmp = Integer.toHexString((short)value);
					return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase();
				case OCT:
					tmp = Integer.toOctalString((short)value);
					return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
				case BIN:
					tmp = Integer.toBinaryString((short)value);
					return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
				case NONE:
					return "";
				case CHAR:
					return Character.toString((char)((Short)value).intValue());
				default:
					return Integer.toString( ((Short)value).shortValue());
				}
			}
			else if (value instanceof Integer)
			{
				// CHAR keeps the low 16 bits as a char, so 65 shows as "A".
				switch (displayFormat)
				{
				case DEC:
					return Integer.toString( ((Integer)value).intValue());
				case HEX:
					String tmp = Integer.toHexString((int)value);
					return "0x" + chopStringDigits(tmp, numCharactersToDisplay).toUpperCase();
				case OCT:
					tmp = Integer.toOctalString((int)value);
					return "0o" + chopStringDigits(tmp, numCharactersToDisplay);
				case BIN:
					tmp = Integer.toBinaryString((int)value);
					return "0b" + chopStringDigits(tmp, numCharactersToDisplay);
				case NONE:
					return "";
				case CHAR:
					return Character.toString((char)((Integer)value).intValue());
				default:
					return Integer.toString( ((Integer)value).intValue());
				}
			}
			else if (value instanceof Long)
			{
				// Only a long long gives a Long here (pointers take the branch above), so all its
				// 64 bits are shown rather than the address size.
				switch (displayFormat)
				{
				case DEC:
					return Long.toString( ((Long)value).longValue());
				case HEX:
					String tmp = Long.toHexString((long)value);
					return "0x" + tmp.toUpperCase();
				case OCT:
					tmp = Long.toOctalString((long)value);
					return "0o" + tmp;
				case BIN:
					tmp = Long.toBinaryString((long)value);
					return "0b" + tmp;
				case NONE:
					return "";
				case CHAR:
					return Character.toString((char)((Long)value).intValue());
				default:
					return Long.toString( ((Long)value).longValue());
				}
			}
			else if (value instanceof Float)
			{
				// HEX uses Java's hexadecimal floating-point form, so 1.0f shows as 0x1.0p0; OCT,
				// BIN and CHAR fall back to decimal.
				switch (displayFormat)
				{
				case DEC:
					return Float.toString( ((Float)value).floatValue());
				case HEX:
					return Float.toHexString((float)value);
				case NONE:
					return "";
				default:
					return Float.toString( ((Float)value).floatValue());
				}
			}
			else if (value instanceof Double)
			{
				// Same mapping as for Float, with 1.0 in HEX showing as 0x1.0p0.
				switch (displayFormat)
				{
				case DEC:
					return Double.toString( ((Double)value).doubleValue());
				case HEX:
					return Double.toHexString((double)value);
				case NONE:
					return "";
				default:
					return Double.toString( ((Double)value).doubleValue());
				}
			}
			else if (value instanceof BigDecimal)
			{
				//displayed only in engineering notation
				String decString = ((BigDecimal)value).toEngineeringString();
				return decString;
			}
			else
				return value.toString();
		}
		else
		{
			return value != null ? value.toString() : "";
		}
	}
	
	/**
	 * Keeps the rightmost numberOfDigits characters, so "123456789" cut to 8 gives "23456789";
	 * shorter strings are returned unchanged and are not padded.
	 */
	private String chopStringDigits(String original, int numberOfDigits)
	{
		int len = original.length();
		if (len > numberOfDigits)
		{
			return original.substring(len - numberOfDigits);
		}
		else
			return original;
	}

	/**
	 * Matches exactly the values that getValueDisplayString formats in its pointer branch.
	 */
	public boolean canPointToMemory()
	{
		if (userObject instanceof VariableType)
		{
			VariableType type = (VariableType)userObject;
			return (type instanceof PointerType || type instanceof ArrayType) && value instanceof Long;
		}
		else
			return false;
	}
	
	public JMenu createRightClickMenuForVariable() 
	{
		 // Returns null for non-leaf or untyped nodes. Each item only sets displayFormat and does
		 // not redraw the tree itself.
		 if (userObject instanceof VariableType && isLeaf())
		 {
				JMenu displayAs = new JMenu("Display As...");
				
				JMenuItem dec = new JMenuItem(new AbstractAction("Decimal") 
				{
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	displayFormat = DisplayFormat.DEC;
	                }
	            });
				
				JMenuItem hex = new JMenuItem(new AbstractAction("Hexidecimal") 
				{
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	displayFormat = DisplayFormat.HEX;
	                }
	            });
				
				JMenuItem oct = new JMenuItem(new AbstractAction("Octal") 
				{
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	displayFormat = DisplayFormat.OCT;
	                }
	            });
				
				JMenuItem bin = new JMenuItem(new AbstractAction("Binary") 
				{
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	displayFormat = DisplayFormat.BIN;
	                }
	            });
				
				JMenuItem cha = new JMenuItem(new AbstractAction("Character") 
				{
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	displayFormat = DisplayFormat.CHAR;
	                }
	            });
				// Marks the current format with an icon loaded from the classpath; under NONE no
				// item is marked.
				ImageIcon currentIcon = new ImageIcon(this.getClass().getResource("/monitor/ui/icons/selected_icon.png"));
				switch(displayFormat)
				{
				case DEC:
					dec.setIcon(currentIcon);
					break;
				case HEX:
					hex.setIcon(currentIcon);
					break;
				case OCT:
					oct.setIcon(currentIcon);
					break;
				case BIN:
					bin.setIcon(currentIcon);
					break;
				case CHAR:
					cha.setIcon(currentIcon);
				default:
					break;
				}
				
				VariableType type = (VariableType)userObject;
				// The branches follow the same value-type order as getValueDisplayString, so a
				// Long that is not a pointer reaches the third branch and gets CHAR. A value with
				// no numeric form, such as error text, gets no menu.
				if ( (type instanceof PointerType || type instanceof ArrayType) && value instanceof Long)
				{
					displayAs.add(dec);
					displayAs.add(hex);
					displayAs.add(oct);
					displayAs.add(bin);
				}
				else if (value instanceof Character)
				{
					displayAs.add(dec);
					displayAs.add(hex);
					displayAs.add(oct);
					displayAs.add(bin);
					displayAs.add(cha);
				}
				else if (value instanceof Integer || value instanceof Short || value instanceof Long)
				{
					displayAs.add(dec);
					displayAs.add(hex);
					displayAs.add(oct);
					displayAs.add(bin);
					displayAs.add(cha);
				}
				else if (value instanceof Float || value instanceof Double)
				{
					displayAs.add(dec);
					displayAs.add(hex);
				}
				else if (value instanceof BigDecimal)
				{
					//displayed only in engineering notation
					displayAs.add(dec);
				}
				else
					return null;
				return displayAs;
		 }
		 else
			 return null;
	}
	
	private void setDefaultDisplayFormat() 
	{
		// Uses the same type order as the menu: pointers and arrays holding a Long get HEX,
		// characters get CHAR, and other numbers get DEC. A non-leaf node or a missing value gets
		// NONE, so the next read tries again.
		if (userObject instanceof VariableType && isLeaf() && value != null)
		 {
				VariableType type = (VariableType)userObject;
				
				if ( (type instanceof PointerType || type instanceof ArrayType) && value instanceof Long)
				{
					displayFormat = DisplayFormat.HEX;
				}
				else if (value instanceof Character)
				{
					displayFormat = DisplayFormat.CHAR;
				}
				else if (value instanceof Integer || value instanceof Short || value instanceof Long)
				{
					displayFormat = DisplayFormat.DEC;
				}
				else if (value instanceof Float || value instanceof Double)
				{
					displayFormat = DisplayFormat.DEC;
				}
				else if (value instanceof BigDecimal)
				{
					displayFormat = DisplayFormat.DEC;
				}
				else
				{
					displayFormat = DisplayFormat.NONE;
				}
		 }
		else
		{
			displayFormat = DisplayFormat.NONE;
		}
	}
}
