package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that only takes the digits of a number format: the digits of its radix, and a
 * leading '-' when the format is signed. A radix of 0 means the format is set later; until then
 * any text is taken. Callers that replace the document (e.g. for character input) drop the filter
 * until the next setNumberFormat.
 */
@SuppressWarnings("serial")
public class NumericalTextField extends JTextField {
	protected int radix;
	protected boolean signed;
	
	public NumericalTextField(int radix, boolean signed) {
		setNumberFormat(radix, signed);
	}
	
	/**
	 * Sets the number format that typed or set text must follow, and installs the filter on the
	 * current document.
	 * @param radix The radix (2, 8, 10 or 16), or 0 for no format yet.
	 * @param signed Whether a leading '-' is allowed.
	 */
	public void setNumberFormat(int radix, boolean signed) {
		this.radix = radix;
		this.signed = signed;
		((AbstractDocument)getDocument()).setDocumentFilter(radix == 0 ? null : new NumberFilter());
	}
	
	/**
	 * Checks the whole text that an edit would leave in the field.
	 */
	protected boolean isValidText(String text) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (!(Character.digit(ch, radix) >= 0 || (signed && i == 0 && ch == '-'))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lets an edit through only if the resulting text is valid.
	 */
	protected class NumberFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
			replace(fb, offset, 0, str, attr);
		}
		
		@Override
		public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs) throws BadLocationException {
			String text = fb.getDocument().getText(0, fb.getDocument().getLength());
			String newText = text.substring(0, offset) + (str != null ? str : "") + text.substring(offset + length);
			if (isValidText(newText)) {
				fb.replace(offset, length, str, attrs);
			}
		}
	}
}
