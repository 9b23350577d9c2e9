/*
 * Turns one decoded NiosII instruction into a coloured line of text through a LineRendererContext.
 * render walks the parallel field-type and field-value arrays of the instruction's DisplayInfo.
 * Before each displayed field it calls renderSeparators, then writes the field in its own colour.
 * Register, memory-operand and address fields also register hover or click regions over the text
 * just written. The type of the last displayed field is carried between iterations, so each
 * separator depends on the pair of neighbouring fields.
 */
package monitor.architecture.nios2.ui.instruction;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.architecture.generic.ui.instruction.RegisterWithOffsetAsAddressHoverable;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.misc.NumberFormat;

/**
 * Instruction line renderer for NiosII processor.
 */
public class NInstructionLineRenderer extends InstructionLineRenderer {
	public static final Color OP_CODE_COLOR = new Color(0, 128, 0); 
	public static final Color INVALID_OP_CODE_COLOR = Color.RED;
	public static final Color REGISTER_COLOR = Color.BLUE;
	/**
	 * Control and custom registers reuse the general register colour, and offsets reuse the
	 * immediate colour, so changing a base colour changes every alias with it.
	 */
	public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
	public static final Color CUSTOM_REGISTER_COLOR = REGISTER_COLOR;
	public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(192, 64, 0);
	public static final Color IMMEDIATE_COLOR = new Color(192, 64, 0);
	public static final Color OFFSET_COLOR = IMMEDIATE_COLOR;
	public static final Color ADDRESS_LINK_COLOR = new Color(0x88, 0, 0x88);
	/**
	 * Column width reserved for the op code; render pads shorter op codes up to it so operands
	 * line up.
	 */
	public static final int MAX_OP_CODE_LENGTH = 7;
	
	/**
	 * This method is responsible for writing a representation of the
	 * instruction to the line.
	 * @param context
	 * @param instruction The Instruction to render
	 */
	@Override
	public void render(LineRendererContext context, Instruction instruction) {
		
		// The indent comes from the context's "tab size" parameter and falls back to zero when it
		// is unset. It is skipped even for a null instruction, so the "?" marker lines up with
		// real instructions.
		int tabSize = 0;
		Integer tabSizeInt = (Integer)context.getParameterValue("tab size");
		if(tabSizeInt != null)
			tabSize = tabSizeInt.intValue();
		context.skipCharacters(tabSize);
		
		if(instruction == null) {
			context.setColor(INVALID_OP_CODE_COLOR);
			context.renderText("?");
			return;
		}
		DisplayInfo dispInfo = instruction.getDisplayInfo();
		int[] fieldTypes = dispInfo.getFieldTypes();
		Object[] fieldValues = dispInfo.getFieldValues();
		
		// -1 means no field has been displayed yet, which makes renderSeparators write nothing
		// before the first field.
		int prevFieldType = -1;
		for(int i = 0; i < fieldTypes.length; ++i) {
			// fields of this type are not displayed
			if(fieldTypes[i] != -2147483647) {
				// Separators are written before the field and are based on the previous displayed
				// field, so a hidden field never produces a stray comma.
				renderSeparators(context, prevFieldType, fieldTypes[i]);

				switch(fieldTypes[i]) {
				case 0:
					{
						String opCode = (String)fieldValues[i];
						context.setColor(OP_CODE_COLOR);
						context.setFontStyle(Font.BOLD);
						context.renderText(opCode);
						context.setFontStyle(Font.PLAIN);
						// Pads with blanks up to MAX_OP_CODE_LENGTH; "add" (3 characters) skips 4,
						// so the first operand starts in the same column on every line.
						context.skipCharacters(MAX_OP_CODE_LENGTH - opCode.length());
					}
					break;
					
				case -2147483648:
					{
						String str = (String)fieldValues[i];
						context.setColor(INVALID_OP_CODE_COLOR);
						context.renderText(str);
					}
					break;
					
				case 1:
					{
						// The start position is taken before rendering, so the hoverable covers
						// exactly the register name.
						int startPos = context.getPosition();
						int regNum = ((Integer)fieldValues[i]).intValue();
						String reg = NInstruction.getRegisterName(regNum);
						int regId = NInstruction.getRegisterId(regNum);
						context.setColor(REGISTER_COLOR);
						context.renderText(reg);
						
						if(context.hasHoverableSupport()) {
							context.addHoverable(startPos, context.getPosition(),
												 new RegisterHoverable(regId));
						}
					}
					break;
					
				case 2:
				case 3:
					{
						// register in the low byte, memory size in the next byte, offset in the upper half
						int value = ((Integer)fieldValues[i]).intValue();
						int regNum = value & 0xff;
						// The cast to short sign-extends the upper half. A value of 0xFFFC0402
						// gives register 2, memory size 4 and offset -4, which is shown as the
						// offset followed by the register in parentheses.
						int offsetVal = (short)((value>>16) & 0xffff);
						String reg = NInstruction.getRegisterName(regNum);
						int regId = NInstruction.getRegisterId(regNum);
						String offset = String.valueOf(offsetVal);
						
						int startPos = context.getPosition();
						context.setColor(OFFSET_COLOR);
						context.renderText(offset);
						context.setColor(Color.BLACK);
						context.renderText("(");
						context.setColor(REGISTER_COLOR);
						context.renderText(reg);
						context.setColor(Color.BLACK);
						context.renderText(")");
						
						// Only type 3 becomes hoverable as an address, using register, offset and
						// the memory size from the second byte. Type 2 is drawn the same way but
						// gets no hoverable.
						if(context.hasHoverableSupport() &&
							fieldTypes[i] == 3) {
							int memSize = (value>>8) & 0xff;
							context.addHoverable(startPos, context.getPosition(),
										new RegisterWithOffsetAsAddressHoverable(regId,
																				 offsetVal,
																				 memSize));
						}
					}
					break;
					
				case 4:
					{
						int startPos = context.getPosition();
						int regNum = ((Integer)fieldValues[i]).intValue();
						String reg = NInstruction.getControlRegisterName(regNum);
						int regId = NInstruction.getControlRegisterId(regNum);
						context.setColor(CONTROL_REGISTER_COLOR);
						context.renderText(reg);
						
						if(context.hasHoverableSupport()) {
							context.addHoverable(startPos, context.getPosition(),
												 new RegisterHoverable(regId));
						}
					}
					break;
					
				case 5:
					{
						// Custom registers are shown as "c" followed by the number, so 3 renders
						// as c3, with no hoverable.
						String reg = "c" + ((Integer)fieldValues[i]).intValue();
						context.setColor(CUSTOM_REGISTER_COLOR);
						context.renderText(reg);
					}
					break;
					
				case 6:
					{
						String num = fieldValues[i].toString();
						context.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
						context.renderText(num);
					}
					break;
					
				case 7:
					{
						BigInteger immedValue = (BigInteger)fieldValues[i];
						// The magnitude is formatted as unsigned hexadecimal and the sign is
						// prefixed by hand, so a negative immediate shows "-" before its hex
						// magnitude rather than a two's-complement pattern. Type 8 does the same
						// with width 4 and the fourth flag set.
						String immed = Util.convertToString(immedValue.abs(), 2,
							NumberFormat.UNSIGNED_HEXADECIMAL, false, true);
						if(immedValue.signum() < 0)
							immed = '-' + immed;
						context.setColor(IMMEDIATE_COLOR);
						context.renderText(immed);
					}
					break;
					
				case 8:
					{
						BigInteger immedValue = (BigInteger)fieldValues[i];
						String immed = Util.convertToString(immedValue.abs(), 4,
							NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
						if(immedValue.signum() < 0)
							immed = '-' + immed;
						context.setColor(IMMEDIATE_COLOR);
						context.renderText(immed);
					}
					break;
					
				case 9:
					{
						BigInteger addressVal = (BigInteger)fieldValues[i];
						// The address is looked up in the symbol table of the current session's
						// debugger; a symbol that is found is appended after a colon inside the
						// parentheses.
						String symbol = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupSymbol(addressVal);
						String addressLink = '(' +
											 Globals.gProject.getArch().convertMemoryAddressValueToString(addressVal, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
						if(symbol != null)
							addressLink += ": " + symbol;
						addressLink += ')';
						
						int startPos = context.getPosition();
						context.setColor(ADDRESS_LINK_COLOR);
						context.renderText(addressLink);
						
						if(context.hasHoverableSupport()) {
							context.addHoverable(startPos, context.getPosition(),
												 new InstructionClickable(context.getInstructionDisplay(), addressVal));
						}
					}
					break;
					
				case 10:
					{
						int offsetValue = ((Integer)fieldValues[i]).intValue();
						// Unlike the immediates, the offset is formatted directly as signed
						// hexadecimal.
						String offset = Util.convertToString(BigInteger.valueOf(offsetValue), 2,
							NumberFormat.SIGNED_HEXADECIMAL, false, true);
						context.setColor(OFFSET_COLOR);
						context.renderText(offset);
					}
					break;
				}
				
				// Updated only for displayed fields, so hidden fields play no part in choosing
				// separators.
				prevFieldType = fieldTypes[i];
			}
		}
	}
	
	/**
	 * Render any field separators that are appropriate
	 * @param context
	 * @param prev Type of the last field that was rendered
	 * @param next Type of the field being rendered
	 */
	protected void renderSeparators(LineRendererContext context, int prev, int next) {
		// No separator before the first field or when the incoming field type is -1.
		if(prev == -1 || next == -1)
			return;
		
		String separator = null;
		
		// a plain space after the op code and around address links
		if(prev == 0 ||
		   prev == 9 ||
		   next == 9)
			separator = " ";
		else
			separator = ", ";
		
		// The colour is reset to black after whatever the previous field used. Op code then
		// register gives "add r2", and two registers give "r2, r3".
		context.setColor(Color.BLACK);
		context.renderText(separator);
	}
};
