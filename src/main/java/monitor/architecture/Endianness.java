package monitor.architecture;

/**
 * Defines the endianness of an Architecture.
 * <p>
 * Endianness defines the byte order referred to when bytes or words are specified but not explicit.
 * It may be big or little.
 */
public enum Endianness {
	/**
	 * Only these two byte orders exist; there is no mixed or unknown value.
	 */
	LITTLE, BIG
}
