package monitor.ui.view.terminal;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Document backing a Terminal component. Terminal documents support some
 * additional operations beyond the standard document model operations.
 */
public class TerminalDocument extends DefaultStyledDocument {
   /**
    * Replaces the character within the document at the given offset with the
    * specified character. A line break at the offset is not replaced; the
    * character is inserted before it instead.
    * @param offset  Offset within the text of the character to change
    * @param ch      Replacement character
    * @return The character previously at the given offset or '\0' if the
    *         specified offset is at or past the end of the document or at a
    *         line break.
    */
   char replaceCharAt(int offset, char ch) throws BadLocationException {
      int len = 0;
      char chPrev = '\0';
      // At offset == length the character is appended. Past the end, insertString throws
      // BadLocationException.
      if (offset < getLength()) {
         chPrev = getText(offset, 1).charAt(0);
         if (chPrev != '\n') {
            len = 1;
         }
         else {
            // The line break is kept so the line structure is unchanged, and no previous character
            // is reported.
            chPrev = '\0';
         }
      }
      if (len > 0) {
         // Exactly one character is swapped, so the document length is unchanged.
         super.replace(offset, len, String.valueOf(ch), null);
      }
      else {
         super.insertString(offset, String.valueOf(ch), null);
      }

      return chPrev;
   }
}
