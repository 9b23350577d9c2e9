/*
 * Checks that NumberFormat.fromParameters maps each format's radix and signedness back to that
 * same constant and refuses radix 3. It also checks that Util's conversions to and from strings
 * follow the byte size, the sign and the prefix.
 */
package monitor.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigInteger;

import monitor.Util;

import org.junit.Test;

/**
 * The number formats chosen in the register, memory and watch views, and the conversions made
 * with them.
 */
public class NumberFormatTest {

    @Test
    public void fromParametersFindsEachFormat() {
        for (NumberFormat format : NumberFormat.values()) {
            // assertSame, so for every pair the lookup must return the enum constant itself.
            assertSame(format, NumberFormat.fromParameters(format.getRadix(), format.isSigned()));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void fromParametersRefusesOtherRadix() {
        NumberFormat.fromParameters(3, false);
    }

    @Test
    public void conversionsUseRadixSignAndPrefix() {
        BigInteger value = BigInteger.valueOf(200);
        // 200 in one byte is 0xC8. Read as signed, its top bit makes it 200 - 256 = -56, which is
        // why the signed lines give -0x38 and -56.
        assertEquals("0xC8", Util.convertToString(value, 1, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
        assertEquals("-0x38", Util.convertToString(value, 1, NumberFormat.SIGNED_HEXADECIMAL, true, true));
        assertEquals("0b11001000", Util.convertToString(value, 1, NumberFormat.UNSIGNED_BINARY, false, true));
        assertEquals("-56", Util.convertToString(value, 1, NumberFormat.SIGNED_DECIMAL, false, true));
        assertEquals("0o310", Util.convertToString(value, 1, NumberFormat.UNSIGNED_OCTAL, false, true));
        // Going back, "FF" read as a signed byte is -1, and "-1" read as an unsigned byte wraps to
        // 255.
        assertEquals(BigInteger.valueOf(-1), Util.convertFromString("FF", 1, NumberFormat.SIGNED_HEXADECIMAL));
        assertEquals(BigInteger.valueOf(255), Util.convertFromString("-1", 1, NumberFormat.UNSIGNED_DECIMAL));
    }
}
