/*
 * Immutable pairing of a source file and line number, which removeBreakpoint(BigInteger) gets from
 * an address lookup.
 */
package monitor.architecture.generic.debugger.breakpoint;

public class FileLineNumberPair {
	public final String file;
	public final Integer lineNumber;
	
	public FileLineNumberPair(String file, int lineNumber) {
		this.file = file;
		this.lineNumber = Integer.valueOf(lineNumber);
	}
}
