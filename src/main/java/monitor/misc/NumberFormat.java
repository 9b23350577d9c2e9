package monitor.misc;

/**
 * The number formats in which values are shown and entered: a radix, whether the value is taken as
 * signed (two's complement), and the prefix written before the digits.
 */
public enum NumberFormat {
	UNSIGNED_BINARY(2, false, "0b"),
	SIGNED_BINARY(2, true, "0b"),
	UNSIGNED_OCTAL(8, false, "0o"),
	SIGNED_OCTAL(8, true, "0o"),
	UNSIGNED_DECIMAL(10, false, ""),
	SIGNED_DECIMAL(10, true, ""),
	UNSIGNED_HEXADECIMAL(16, false, "0x"),
	SIGNED_HEXADECIMAL(16, true, "0x");

	private final int radix;
	private final boolean signed;
	private final String prefix;

	private NumberFormat(int radix, boolean signed, String prefix) {
		this.radix = radix;
		this.signed = signed;
		this.prefix = prefix;
	}

	/**
	 * @return the radix (base) of the format: 2, 8, 10 or 16.
	 */
	public int getRadix() {
		return radix;
	}

	/**
	 * @return whether values are taken as signed two's complement numbers.
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * @return the radix prefix, e.g. "0x"; empty for decimal.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns the format with the given radix and signedness.
	 * @param radix The radix: 2, 8, 10 or 16.
	 * @param signed Whether values are signed.
	 * @return The matching format.
	 * @throws IllegalArgumentException if no format has this radix.
	 */
	public static NumberFormat fromParameters(int radix, boolean signed) {
		for (NumberFormat format : values()) {
			if (format.radix == radix && format.signed == signed) {
				return format;
			}
		}
		throw new IllegalArgumentException("No number format with radix " + radix + ".");
	}
}
