/*
 * Draws one disassembled instruction as colored text through a line renderer context. The
 * instruction's display info supplies two parallel arrays, field types and field values; render
 * walks them in order, casts each value according to its type code, picks a color and text for it,
 * and calls renderSeparators for the punctuation between consecutive drawn fields. Register,
 * address-link and type-3 register-with-offset fields also add hoverable regions when the context
 * supports them. The context tracks the text position, so each hoverable's span runs from the
 * position before a field is drawn to the position after it.
 */
package monitor.architecture.arm.ui.instruction;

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
 * An ARM instruction line renderer.
 */
public class ArmInstructionLineRenderer extends InstructionLineRenderer
{
   /**
    * Render the line in the current font.
    */
   public void render(LineRendererContext context, Instruction instruction)
   {
      // A missing "tab size" parameter gives an indent of zero. The indent is skipped even for a
      // null instruction, so "?" lines up with real op codes.
      Integer tabSizeInt = (Integer)context.getParameterValue("tab size");
      int tabSize = (tabSizeInt != null ? tabSizeInt: 0);
      
      context.skipCharacters(tabSize);
      // A null instruction renders as a single red question mark and nothing else.
      if (instruction == null)
      {
         context.setColor(INVALID_OP_CODE_COLOR);
         context.renderText("?");
         return;
      }
      
      DisplayInfo dispInfo = instruction.getDisplayInfo();
      int[] fieldTypes = dispInfo.getFieldTypes();
      Object[] fieldValues = dispInfo.getFieldValues();
      
      // -1 means no field has been drawn yet, which makes renderSeparators emit nothing before the
      // first field.
      int prevFieldType = -1;
      for (int i = 0; i < fieldTypes.length; i++)
      {
         // Fields of this type are not rendered.
         if (fieldTypes[i] == -2147483647)
            continue;
         
         // Runs before the switch, so a field whose type matches no case still gets a separator.
         // Skipped fields never reach this call or the assignment to prevFieldType, so the
         // separator depends on the last field actually drawn.
         renderSeparators(context, prevFieldType, fieldTypes[i]);
      
         switch (fieldTypes[i])
         {
            // Integer.MIN_VALUE marks text that could not be decoded; it is drawn in red exactly
            // as given.
            case -2147483648: // invalid op code text
            {
               String str = (String)fieldValues[i];
               context.setColor(INVALID_OP_CODE_COLOR);
               context.renderText(str);
               break;
            }
            case 0: // op code
            {
               String opCode = (String)fieldValues[i];
               context.setColor(OP_CODE_COLOR);
               context.setFontStyle(Font.BOLD);
               context.renderText(opCode);
               // Restores plain style so that only the op code is bold.
               context.setFontStyle(Font.PLAIN);
               // Pads the op code to MAX_OP_CODE_LENGTH columns so the operands line up. A
               // 3-character op code skips 4 more columns; a longer one (e.g. a whole objdump
               // line) skips none.
               context.skipCharacters(Math.max(0, MAX_OP_CODE_LENGTH-opCode.length()));
               break;
            }
            case 1: // register
            {
               // The position before drawing becomes the hoverable's start and the position after
               // drawing its end, so the hover area covers exactly the register name.
               int startPos = context.getPosition();
               int regNum = (Integer)fieldValues[i];
               // The register number is mapped both to a display name and to an id; the hoverable
               // carries the id, not the number.
               String reg = NInstruction.getRegisterName(regNum);
               int regId = NInstruction.getRegisterId(regNum);
               context.setColor(REGISTER_COLOR);
               context.renderText(reg);
               if (context.hasHoverableSupport())
                  context.addHoverable(startPos, context.getPosition(), new RegisterHoverable(regId));
               break;
            }
            case 4: // control register
            {
               int startPos = context.getPosition();
               int regNum = (Integer)fieldValues[i];
               String reg = NInstruction.getControlRegisterName(regNum);
               int regId = NInstruction.getControlRegisterId(regNum);
               context.setColor(CONTROL_REGISTER_COLOR);
               context.renderText(reg);
               if (context.hasHoverableSupport())
                  context.addHoverable(startPos, context.getPosition(), new RegisterHoverable(regId));
               break;
            }
            case 5: // custom register
            {
               // Custom registers have no name lookup: a value of 5 renders as c5.
               String reg = "c" + (Integer)fieldValues[i];
               context.setColor(CUSTOM_REGISTER_COLOR);
               context.renderText(reg);
               break;
            }
            case 6: // custom instruction number
            {
               // Only toString is used here, so the value's type is not checked.
               String num = fieldValues[i].toString();
               context.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
               context.renderText(num);
               break;
            }
            case 7: // byte immediate
            {
               BigInteger immedValue = (BigInteger)fieldValues[i];
               // The magnitude is formatted and the sign is added in front, so -16 renders as a
               // minus followed by the hexadecimal form of 16 rather than as a two's-complement
               // pattern.
               String immed = Util.convertToString(immedValue.abs(), 2, NumberFormat.UNSIGNED_HEXADECIMAL,
                                                 false, true);
               if (immedValue.signum() < 0)
                  immed = "-" + immed;
               context.setColor(IMMEDIATE_COLOR);
               context.renderText(immed);
               break;
            }
            case 8: // half-word immediate
            {
               BigInteger immedValue = (BigInteger)fieldValues[i];
               // Same sign handling as the byte immediate, but with a size of 4 and a different
               // third flag passed to the formatter.
               String immed = Util.convertToString(immedValue.abs(), 4, NumberFormat.UNSIGNED_HEXADECIMAL,
                                                 true, true);
               if (immedValue.signum() < 0)
                  immed = "-" + immed;
               context.setColor(IMMEDIATE_COLOR);
               context.renderText(immed);
               break;
            }
            case 9: // address link
            {
               BigInteger addressVal = (BigInteger)fieldValues[i];
               // The debugger's symbol table is asked for a name at this exact address. With no
               // match the link shows only the address in parentheses; with one it shows the
               // address, a colon and the name.
               String symbol = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupSymbol(addressVal);
               String addressLink = "(" + Globals.gProject.getArch().convertMemoryAddressValueToString(
                                                addressVal, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
               if (symbol != null)
                  addressLink += ": " + symbol;
               addressLink += ")";
               int startPos = context.getPosition();
               context.setColor(ADDRESS_LINK_COLOR);
               context.renderText(addressLink);
               // The hoverable spans the whole parenthesized text, including the symbol name.
               if (context.hasHoverableSupport())
                  context.addHoverable(startPos, context.getPosition(),
                                       new InstructionClickable(context.getInstructionDisplay(), addressVal));
               break;
            }
            case 10: // branch offset
            {
               // Unlike the immediates, the offset goes to the formatter as a signed value, and
               // the formatter produces the sign itself.
               int offsetValue = (Integer)fieldValues[i];
               String offset = Util.convertToString(BigInteger.valueOf(offsetValue), 2,
                                                 NumberFormat.SIGNED_HEXADECIMAL, false, true);
               context.setColor(OFFSET_COLOR);
               context.renderText(offset);
               break;
            }
            case 2: // register with offset
            case 3: // register with offset as address
            {
               // The int packs three fields: the register number in bits 0-7, the memory size in
               // bits 8-15 and a signed 16-bit offset in bits 16-31. For 0xFFFC0403 this gives
               // register 3, size 4 and offset -4, drawn as "-4(" followed by the register name
               // and ")".
               int value = (Integer)fieldValues[i];
               int regNum = value & 0xFF;
               // The cast to short sign-extends the upper half, so 0xFFFC becomes -4.
               int offsetVal = (short)((value >> 16) & 0xFFFF);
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
               // Only type 3 gets a hoverable; type 2 is drawn the same way but without one.
               if (context.hasHoverableSupport() && fieldTypes[i] == 3)
               {
                  int memSize = (value >> 8) & 0xFF;
                  context.addHoverable(startPos, context.getPosition(), 
                                       new RegisterWithOffsetAsAddressHoverable(regId, offsetVal, memSize));
               }
               break;
            }
         }
         
         // Also set for types that matched no case, since they are counted as drawn.
         prevFieldType = fieldTypes[i];
      }
   
     
   }


   /**
    * Render separators between field values.
    */
   protected void renderSeparators(LineRendererContext context, int prev, int next)
   {
      // Returning when next is -1 as well means a field of type -1 never gets a separator in front
      // of it.
      if (prev == -1 || next == -1)
         return;

      // A space follows the op code and surrounds address links; commas separate other fields.
      String separator = null;
      // For example, op code, register, register renders as the op code, a space, the first
      // register, a comma and space, then the second register; a register followed by an address
      // link gets only a space.
      if (prev == 0 || prev == 9 ||
          next == 9)
         separator = " ";
      else 
         separator = ", ";
      
      context.setColor(Color.BLACK);
      context.renderText(separator);
   }


   /**
    * All register kinds share one color, and immediates, offsets and custom instruction numbers
    * share another.
    */
   public static final Color OP_CODE_COLOR = new Color(0, 128, 0);
   public static final Color INVALID_OP_CODE_COLOR = Color.RED;
   public static final Color REGISTER_COLOR = Color.BLUE;
   public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
   public static final Color CUSTOM_REGISTER_COLOR = REGISTER_COLOR;
   public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(192, 64, 0);
   public static final Color IMMEDIATE_COLOR = new Color(192, 64, 0);
   public static final Color OFFSET_COLOR = IMMEDIATE_COLOR;
   public static final Color ADDRESS_LINK_COLOR = new Color(136, 0, 136);
   /**
    * Column width that render pads op codes to; op codes of 7 or more characters get no padding.
    */
   public static final int MAX_OP_CODE_LENGTH = 7;
}
