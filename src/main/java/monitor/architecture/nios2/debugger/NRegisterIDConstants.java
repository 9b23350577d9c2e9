package monitor.architecture.nios2.debugger;

/**
 * The 39 Nios II registers as the debuggers number them: r0 to r31 have IDs 0 to 31, the pc 32 and
 * the control registers status, estatus, bstatus, ienable, ipending and cpuid 33 to 38.
 */
public interface NRegisterIDConstants {

	/**
	 * Register names, indexed by register ID.
	 */
	public static final String[] REGISTER_NAMES = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et", "bt", "gp", "sp", "fp", "ea", "ba", "ra",
		"pc", "status", "estatus", "bstatus", "ienable", "ipending", "cpuid"
	};

	/**
	 * Register IDs in the order the registers are listed (row index -> register ID).
	 */
	public static final int[] REGISTER_ID_MAP = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		32, 33, 34, 35, 36, 37, 38
	};
}
