/*
 * Checks which text a NumericalTextField accepts in hex, signed decimal, binary and character
 * mode.
 */
package monitor.ui.components;

import static org.junit.Assert.assertEquals;

import javax.swing.text.PlainDocument;

import org.junit.Test;

/**
 * The input a NumericalTextField takes for each number format.
 */
public class NumericalTextFieldTest {

	/**
	 * replaceSelection inserts the way typing does, so the field's document filter sees the whole
	 * string as one insert.
	 */
	private static String enter(NumericalTextField field, String text) {
		field.setText("");
		field.replaceSelection(text);
		return field.getText();
	}

	@Test
	public void takesOnlyTheDigitsOfItsFormat() {
		NumericalTextField field = new NumericalTextField(16, false);
		assertEquals("1aF0", enter(field, "1aF0"));
		// The whole insert is refused, not just the invalid character: "1G" gives "" rather than
		// "1".
		assertEquals("", enter(field, "1G"));
		assertEquals("", enter(field, "-1"));

		field.setNumberFormat(10, true);
		assertEquals("-12", enter(field, "-12"));
		assertEquals("", enter(field, "1-2"));
		assertEquals("", enter(field, "A"));

		field.setNumberFormat(2, false);
		assertEquals("", enter(field, "102"));
		assertEquals("101", enter(field, "101"));
	}

	@Test
	public void characterModeTakesAnyTextUntilTheFormatIsSetAgain() {
		NumericalTextField field = new NumericalTextField(0, false);
		assertEquals("xyz", enter(field, "xyz"));

		field.setNumberFormat(16, false);
		// The new plain document has no filter, so any text is taken until setNumberFormat is
		// called again.
		field.setDocument(new PlainDocument());
		assertEquals("x-?", enter(field, "x-?"));

		field.setNumberFormat(16, false);
		assertEquals("", enter(field, "x"));
	}
}
