package monitor.architecture.arm.debugger;

/**
 * The 17 ARM registers as the debugger numbers them: r0 to r15 have IDs 0 to 15 (r13 the SP, r14
 * the LR, r15 the PC) and the CPSR 16.
 */
public interface ArmRegisterIDConstants {

	/**
	 * Register names, indexed by register ID.
	 */
	public static final String[] REGISTER_NAMES = {
		"r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "sp", "lr", "pc",
		"cpsr"
	};

	/**
	 * Register IDs in the order the registers are listed (row index -> register ID).
	 */
	public static final int[] REGISTER_ID_MAP = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
	};
}
