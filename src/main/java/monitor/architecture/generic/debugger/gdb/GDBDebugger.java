package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.debugger.instruction.ArmInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.FileLineNumberPair;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;

/**
 * Facilitates communication with the GDB server. Its purpose is to act as an
 * interface for the debugger to interact with GDB entities (ie. the GDB server,
 * the GDB client) without directly meddling with underlying system-specific details.
 *
 * This class also provides debugger operations via GDB (ie. Registers, Breakpoints,
 * Source Code)
 *
 */
public abstract class GDBDebugger extends Debugger {

	/** Maximum retry attempts for ending debug session. */
	protected static int MAX_END_SESSION_RETRY_COUNT = 20;

	/** The connection to the GDB server. */
	public Connection gdbConn;

	/**
	 * Variable flag set to identify that a debug action was stopped by a user
	 * intervention (ie. Halt/Stop).
	 */
	protected boolean forcedHalt;
	/**
	 * Variable flag set to identify that a debug action was stopped by a user
	 * intervention (ie. End debug session).
	 */
	protected boolean forcedDisconnect;
	/** Retry counter for ending debug sessions. */
	protected int endSessionRetryCount;

	/**
	 * This is the base port that createConnection(int) adds its offset to. A negative configured
	 * value is replaced in the constructor.
	 */
	protected int basePortNumber;

	/**
	 * Creates a Debugger object with the default base port number for the
	 * debugger.
	 */
	public GDBDebugger() {
		basePortNumber = Globals.gHost.getBaseDebuggerPortNumber();

		if (basePortNumber < 0)
			basePortNumber = 2399; // fallback when no base port is configured

    }

    public Connection getConnection() {
        return gdbConn;
    }

	/**
	 * Register to receive and be notified of Debugger output.
	 * 
	 * @param output
	 *            The output destination.
	 */
	public void registerLoggerOutput(Logger.Output output) {
		// register command and response output types
		Logger.registerMessageType(DebuggerOutput.COMMAND, output,
				DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output,
				DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}

	/**
	 * Unregister to no longer receive and be notified of Debugger output.
	 * 
	 * @param output
	 *            The output destination.
	 */
	public void unregisterLoggerOutput(Logger.Output output) {
		// This removes both message types that registerLoggerOutput added for the same output.
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}

	/**
	 * Ends the debugger session. Tells the currently active connection if it
	 * exists, to disconnect to the GDB server. Once a session is ended, it can
	 * only be restarted by creating a new GDB debugger.
	 */
	@Override
	public boolean endSession() {
		// While a debug action is running, each call sends a stop and reports failure so the
		// caller retries. After MAX_END_SESSION_RETRY_COUNT calls, the session is torn down even
		// if actions are still in progress.
		if (areDebugActionsInProgress() &&
				endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT) {
			forcedDisconnect = true;
			try {
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR,
						"GDB ERROR: Could not stop program execution. (" +
								e + ")");
			}
			++endSessionRetryCount;
			return false; // return false to ensure that we do eventually end
							// session
		}

		// The counter is reset here so a later session gets the full retry budget.
		endSessionRetryCount = 0;
		disconnectConnection();
		return super.endSession();
	}

	/**
	 * Writes the given value to the given register number.
	 * 
	 * @param regNum
	 *            The register number.
	 * @param regValue
	 *            The register value.
	 * @throws DebuggerException
	 *             If an error occurred in writing the register value.
	 */
	@Override
	public void writeRegisterValue(int regNum, BigInteger regValue)
			throws DebuggerException {
		// Little-endian targets exchange register bytes in target order, so the value is flipped
		// before it is formatted as hex.
		if (Globals.gProject.getArch().getEndianness() == Endianness.LITTLE) {
			regValue = Globals.gProject.getArch().flipRegisterValueBytes(regValue);
		}

		String regNumStr = Util.intToHex(regNum, 0);
		String regValueStr =
				Globals.gProject.getArch().convertRegisterValueToString(regValue,
						NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		// Example: "P11=..." => write register 0x11

		String response = gdbConn.sendCommand("P" + regNumStr + "=" + regValueStr);
		if (response == null ||
				GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches()) {
			throw new DebuggerException(
					"Could not write register value. See GDB log for more details.");
		}
	}

	/**
	 * Allows derived classes to modify the PC value. Some architectures do not
	 * use exact addresses for instructions and thus some adjustment is
	 * necessary.
	 * 
	 * @param PCValue
	 *            The original PC address value.
	 * @return The modified PC address value.
	 */
	protected BigInteger modifyPCValue(BigInteger PCValue) {
		// by default, do no modification
		return PCValue;
	}

	/**
	 * Reads and returns the current value of the specified register number.
	 * 
	 * @param regNum
	 *            The register number.
	 * @return The register value.
	 * @throws DebuggerException
	 *             If an error occurred in retrieving the register value.
	 */
	@Override
	public BigInteger readRegisterValue(int regNum) throws DebuggerException {
		String regNumStr = Util.intToHex(regNum, 0);
		// Example: "p11" => read register 0x11's value

		// possible errors that can occur => Enn with nn being 0-255
		String response = gdbConn.sendCommand("p" + regNumStr);
		if (response == null ||
				GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches()) {
			throw new DebuggerException(
					"Could not read register value. See GDB log for more details.");
		}

		BigInteger value =
				Globals.gProject.getArch().convertStringToRegisterValue(response,
						NumberFormat.UNSIGNED_HEXADECIMAL);
		if (Globals.gProject.getArch().getEndianness() == Endianness.LITTLE) {
			value = Globals.gProject.getArch().flipRegisterValueBytes(value);
		}

		// The PC adjustment comes after the byte flip, because it works on the numeric address.
		if (regNum == getRegisters().getProgramCounter()) {
			value = modifyPCValue(value);
		}

		return value;
	}

	/**
	 * Reads and returns the values of all registers.
	 * 
	 * @return The values of the registers.
	 * @throws DebuggerException
	 *             If an error occurred in retrieving the register values.
	 */
	public BigInteger[] readAllRegisterValues() throws DebuggerException {
		String response = gdbConn.sendCommand("g");
		if (response == null ||
				GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches()) {
			throw new DebuggerException(
					"Could not read register values. See GDB log for more details.");
		}

		int PCRegID = getRegisters().getProgramCounter();
		int regCount = registers.getCount();
		// Two hex characters per byte. For example, 4-byte registers take 8 characters each, so 16
		// registers need at least 128 characters.
		int charsPerValue = Globals.gProject.getArch().getRegisterSize() * 2;
		boolean flipValueBytes =
				Globals.gProject.getArch().getEndianness() == Endianness.LITTLE;

		// The length is checked before slicing so substring cannot go out of bounds. Characters
		// beyond the expected total are ignored.
		if (response.length() < charsPerValue * regCount) {
			throw new DebuggerException("Read register values response string is too short. See GDB log for more details.");
		}

		BigInteger[] values = new BigInteger[regCount];
		int i = 0, strIndex = 0;
		while (i < regCount) {
			// Values are fixed-width slices taken in register-number order.
			String str = response.substring(strIndex, strIndex + charsPerValue);

			try {
				values[i] =
						Globals.gProject.getArch().convertStringToRegisterValue(str,
								NumberFormat.UNSIGNED_HEXADECIMAL);

				if (flipValueBytes) {
					values[i] = Globals.gProject.getArch().flipRegisterValueBytes(values[i]);
				}

				if (i == PCRegID) {
					values[i] = modifyPCValue(values[i]);
				}
			} catch (NumberFormatException e) {
				throw new DebuggerException(
						"Register value is not a valid hexadecimal number. See GDB log for more details.",
						e);
			}

			++i;
			strIndex += charsPerValue;
		}

		return values;
	}

	/**
	 * Executes a single instruction in the program being debugged. This will
	 * force the debugger to execute a single new instruction as specified in
	 * the Program Counter. Afterwards, it will refresh the values for all
	 * registers.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in debugging the program.
	 */
	@Override
	public void singleStepExec() throws DebuggerException {
		// The start and end notifications bracket the step. Other step modes call singleStepAction
		// directly to avoid nested notifications.
		onSingleStepStart();
		singleStepAction(true);
		onSingleStepEnd();
	}

	/**
	 * Internal utility function with the same functionality as
	 * {@link #singleStepExec()}, except that it does not notify the beginning
	 * and ending of the step action. This function will be used when performing
	 * a step into action.
	 * 
	 * @param updateUI
	 *            Flag to indicate if the UI should be updated with the new
	 *            register values.
	 * @throws DebuggerException
	 *             If an error occurred in performing the single step action.
	 */
	private void singleStepAction(boolean updateUI) throws DebuggerException {
		String response = gdbConn.sendCommand("s");
		// endSession sets this flag while the step command is pending. It is cleared here so it
		// ends only this one action.
		if (forcedDisconnect) { // check for forced disconnect
			forcedDisconnect = false;
			endDebugAction();
			return;
		}
		// A forced halt is only logged here. The reply is still parsed below, and the flag is
		// cleared at the end.
		if (forcedHalt) { // check for forced halt
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		}

		StopReplyPacketType type = parseStopReplyPacketType(response);
		switch (type) {
		case STOP: // example reply: "T0512:5724f4ba;04:0000a0e1;"
			BigInteger[] regValues = extractStopReplyRegisterValues(response);
			// The array has registers.getCount() entries, so writing index 16 needs at least 17
			// registers. Registers missing from the stop reply stay null here.
			if (regValues != null) {
				// register 16 is read directly from the target
				regValues[16] = readRegisterValue(16);
				((GDBRegisters) registers).updateAllValues(regValues, updateUI);
			} else {
				Logger.log(DebuggerOutput.ERROR,
						"GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
			}
			break;
		case EXITED: // responding to 'step instruction' should never result in
						// an exited reply
			Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
			break;
		case TERMINATED: // responding to 'step instruction' should never result
							// in a
							// terminated reply
			Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
			break;
		case UNKNOWN:
			// An interrupt sent by stopExec can produce a reply that is not a stop packet, so this
			// case is only an error without a forced halt.
			if (!forcedHalt) { // if a manual halt was in progress, then it is
								// quite
								// natural for unknown packet type to be
								// received.
				Logger.log(DebuggerOutput.ERROR,
						"GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");

			}
			break;
		}

		// Non-stop replies carry no register data, so the values are fetched again.
		if (type != StopReplyPacketType.STOP) {
			// debuggee has stopped or we could not extract register data, force
			// a refresh
			registers.refreshAllValues(updateUI);
		}

		// The flag is cleared after every step so the next action does not start as halted.
		forcedHalt = false; // restart forceHalt flag
	}

	/**
	 * Executes the debugger in step into mode.
	 * <p>
	 * First, check if any debug source information is available for this
	 * project. If they do not exist, then stepping into
	 * {@link #singleStepExec()} is sufficient.
	 * <p>
	 * Next it will set a temporary debugging environment to prepare for
	 * stepping operations.
	 * <p>
	 * Next enter a loop that will perform the following;
	 * <ol>
	 * <li>Execute a single step based on the instruction at the current PC
	 * position and updating the internal temporary environment,</li>
	 * <li>Get the new current PC value from the register set,</li>
	 * <li>Check the debugging information for the new PC location, if
	 * information does not exist (eg. we are still in the same line), continue
	 * the loop, otherwise break out of loop,</li>
	 * </ol>
	 * <p>
	 * Finally, we complete the operation by swapping back the temporary
	 * environment with the original debugging environment, refresh the value of
	 * all registers to update the UI.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void stepIntoExec() throws DebuggerException {
		onStepIntoStart();
		stepIntoAction(true);
		onStepIntoEnd();
	}

	/**
	 * Internal utility function with the same functionality as
	 * {@link #stepIntoExec()}, except that it does not notify the beginning and
	 * ending of the step action. This function will be used when performing a
	 * step over/out action.
	 * 
	 * @param updateUI
	 *            Flag to indicate if the UI should be updated with the new
	 *            register values.
	 * @throws DebuggerException
	 *             If an error occurred in performing the step into action.
	 */
	protected void stepIntoAction(boolean updateUI) throws DebuggerException {
		if (!sourceCode.debugLineInformationExists()) {
			singleStepAction(updateUI);
		} else {
			// Intermediate steps update a scratch copy, so the UI-facing registers change only at
			// the refresh after the loop.
			Registers origRegisters = registers;
			registers = createRegisters();
			registers.copyRegisters(origRegisters);

			FileLineNumberPair fileLineNumberPair;
			// The loop ends when the new PC maps to a source line or the PC stops changing. No
			// step limit is applied.
			BigInteger prevPC = registers.getValue(registers.getProgramCounter());
			do {
				singleStepAction(false);
				// This is the PC from the scratch registers, which singleStepAction filled from
				// the stop reply.
				BigInteger currPC = registers.getValue(registers.getProgramCounter());
				if (currPC != null && currPC.equals(prevPC)) {
					break;
				}
				prevPC = currPC;
				fileLineNumberPair = sourceCode.getFileAndLineNumber(currPC);
			} while (fileLineNumberPair == null);

			registers = origRegisters; // swap back original registers
			registers.refreshAllValues(true);
		}
	}

	/**
	 * Executes the debugger in step over mode.
	 * <p>
	 * The plan for this step over is to insert temporary breakpoints within the
	 * range of the current function. There is logic being performed for all the
	 * different variants of this instruction set which comprises of the
	 * following;
	 * <ol>
	 * <li>Retrieves the current instruction at the PC position and performs
	 * checks depending on the instruction type.
	 * <ul>
	 * <li>If the instruction was a call, set a temporary breakpoint at the next
	 * instruction.</li>
	 * <li>If an instruction had debugging information, we will set a temporary
	 * breakpoint at the current PC.</li>
	 * </ul>
	 * <li>We also test to ensure we did not enter a different function. If the
	 * call did result in a new function being entered, we will treat this as a
	 * step into.</li>
	 * </ol>
	 * Once we have determined that we have a valid location to set a temporary
	 * breakpoint, we continue the execution. We will also perform a test at the
	 * beginning just in case we happen to already be at the first instruction
	 * of the function (i.e. function has no prologue). Otherwise, there are
	 * code within prologue code that interferes with this instruction set - if
	 * we are in prologue code, we execute a single step first before continuing
	 * any execution.
	 * <p>
	 * Once we have continued execution, we determine the state of the program
	 * execution in GDB. If we did not hit any breakpoint and execution has not
	 * exited or terminated - we can safely assume that execution did enter a
	 * different function (eg. called function) and haven't returned yet. We
	 * then proceed with a step into.
	 * <p>
	 * If no function call happened, the program should have returned into the
	 * caller function (or the caller of the caller, etc.). We remove any and
	 * all temporary breakpoints, and we complete with a refresh of all
	 * registers.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void stepOverExec() throws DebuggerException {
		if (sourceCode == null) {
			Logger.error("Unable to perform step over. Could not find objdump content.");
			return;
		}

		// general rules to step over; perform a 'step over' if;
		// (a) a 'call' instruction has been executed (also for new debug
		// information on the same line)
		// (b) new debug information is encountered
		// else peform a 'step into'

		boolean hitCall = false, hitSource = false, callBreakpointSet = false;
		Architecture arch = Globals.gProject.getArch();
		BigInteger currAddress = registers.getValue(registers.getProgramCounter());
		BigInteger iterAddress = currAddress, nextAddress = null;
		if (iterAddress == null) {
			Logger.error("Unable to perform step over. Could not find current position.");
			return;
		}

		// we only support step over when we are within a function
		String funcName = sourceCode.getFunctionNameFromAddress(iterAddress);
		if (funcName == null || funcName.isEmpty()) {
			Logger.error("Unable to perform step over. Could not find current position.");
			return;
		}
		BigInteger startOfFunc = sourceCode.getStartAddressOfFunction(funcName);
		BigInteger sizeOfFunc = sourceCode.getSizeOfFunction(funcName);
		// endOfFunc is one past the last byte. For example, a start of 0x1000 and a size of 0x20
		// give 0x1020.
		BigInteger endOfFunc = startOfFunc.add(sizeOfFunc);

		List<Breakpoint> debugEventTmpBreakpoints = new ArrayList<Breakpoint>();

		// Start is signalled only after every validation return above, but the breakpoint-failure
		// returns below this point skip onStepOverEnd.
		onStepOverStart();

		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		// create temporary breakpoint for each 'call'
		while (iterAddress != null) {
			// get mnemonic
			String opCode;
			try {
				Instruction currentInstruction = disassembler.disassemble(iterAddress);
				opCode = currentInstruction.getOpCodeAsString();
			} catch (Exception e) {
				Logger.error("Error: Could not disassemble the current instruction. (" +
						e + ")");
				registers = origRegisters;
				onStepOverEnd();
				return;
			}

			// This compares mnemonics case-sensitively, whereas stepOutExec ignores case.
			if (opCode.equals("call") || opCode.equals("bl") || opCode.equals("blx")) {
				hitCall = true; // x86 => 'call', ARM => 'bl' or 'blx'
			}

			// The instruction at the starting PC never counts as new source. Only a later address
			// with a line entry does.
			if (currAddress.compareTo(iterAddress) != 0 &&
					sourceCode.getFileAndLineNumber(iterAddress) != null) {
				hitSource = true;
			}

			// New source reached with no call before it is a plain line step. Scanning past the
			// function end is treated the same way.
			if ((hitSource && !hitCall) || iterAddress.compareTo(endOfFunc) >= 0) {
				// we hit new source code without encountering any call break
				// out and perform step into

				// or we have ended ourself back out of the function - treat as
				// a
				// step into
				stepIntoAction(false);
				// No breakpoint was placed on this path, so the continue phase below is skipped.
				callBreakpointSet = false;
				break;
			}

			if (hitCall || hitSource) {
				// add a breakpoint either for either call/debug info if
				// following the above rule
				try {
					nextAddress =
							iterAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
					// After a call, the breakpoint goes on the following instruction, the return
					// point under a fixed instruction size. For example, a call at 0x1000 with
					// 4-byte instructions gives 0x1004. For new source, it goes on the line's
					// first instruction.
					BigInteger addressToSet = (hitCall ? nextAddress : iterAddress);
					// type 5 => temporary instruction breakpoint
					Breakpoint b =
							breakpoints.addBreakpoint(5,
									addressToSet);
					// A null result leaves callBreakpointSet false, so no continue happens.
					if (b != null) {
						debugEventTmpBreakpoints.add(b);
						callBreakpointSet = true;
					}
				} catch (BreakpointAddressException e) {
					Logger.error("Unable to perform step over. Cannot create temporary breakpoint. (" +
							e + ")");
					return;
				} catch (DebuggerException e) {
					Logger.error("Unable to perform step over. cannot add temporary breakpoint or possibly continue execution. (" +
							e + ")");
					return;
				}
				// At most one temporary breakpoint is set per step over.
				break;
			}

			// The scan advances by a fixed stride and assumes every instruction has
			// getInstructionSize() bytes.
			iterAddress = iterAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
		}

		if (callBreakpointSet) {
			// perform swaps if we are currently at a prologue
			if (currAddress.compareTo(startOfFunc) == 0) {
				// at prologue code => locals have not yet been set up
				singleStepAction(false);
			}

			// The SP is recorded after the optional prologue step so the comparison uses the
			// frame's settled stack pointer.
			BigInteger originalStackPointerValue =
					registers.getValue(registers.getStackPointer());
			boolean continueOk;
			BigInteger newStackPointer;
			do {
				// continueAction returns true on a forced halt or disconnect, so the negation
				// stops the loop in those cases.
				continueOk = !continueAction(false);
				newStackPointer = registers.getValue(registers.getStackPointer());
				// TODO: should use 'innermost' frame code to ensure we are
				// stopped at the same level
			} while (continueOk &&
					newStackPointer.compareTo(originalStackPointerValue) < 0);

			// potential error - the application could have just thrown a
			// signal/exception - need to check user input
			// TODO: any boolean flag indicating the loop exited due to an error
			// or
			// user halted execution?

			FileLineNumberPair tmpPair = (nextAddress != null) ? sourceCode
					.getFileAndLineNumber(nextAddress) : null;
			// nextAddress is set only when the scan reached a breakpoint. With no line entry
			// there, a step into moves on to the next line boundary.
			if (tmpPair == null) { // we are still in the same line, run a step
									// into
				stepIntoAction(false);
			}
		}

		// The try wraps the whole loop, so the first failed removal leaves the remaining temporary
		// breakpoints in place.
		try {
			// remove any remaining breakpoints
			for (Breakpoint b : debugEventTmpBreakpoints) {
				breakpoints.removeBreakpoint(b);
			}
		} catch (DebuggerException ex) {
			Logger.error("Unable to perform step over. Cannot remove temporary breakpoint. (" +
					ex + ")");
		}

		// The original registers are restored before the refresh so the UI shows the final state
		// once.
		registers = origRegisters; // swap back original registers
		registers.refreshAllValues(true);
		onStepOverEnd();
	}

	/**
	 * Executes the debugger in step out mode.
	 * <p>
	 * The plan for this step out is to insert temporary breakpoints within the
	 * range of the current function. There is logic being performed for all the
	 * different variants of this instruction set which comprises of the
	 * following;
	 * <ol>
	 * <li>Retrieves the current function information for the PC - function size
	 * and start location.</li>
	 * <li>Go through the range of the function, disassemble it, and check for
	 * the following underlying assembly instructions;
	 * <ul>
	 * <li>ret (call)</li>
	 * <li>bx (branch from ARM to Thumb, or Thumb to ARM)</li>
	 * <li>pop 'reg' that includes PC</li>
	 * </ul>
	 * </ol>
	 * If we find a match for any of these instructions, we set a temporary
	 * breakpoint.
	 * <p>
	 * Once we have determined at least one address that we can possibly run on,
	 * we continue the execution. We will also perform a test at the beginning
	 * just in case we happen to already be at the first instruction of the
	 * function (i.e. function has no prologue). Otherwise, there are code
	 * within prologue code that interferes with this instruction set - if we
	 * are in prologue code, we execute a single step first (but still within
	 * the same stack frame) before continuing any execution.
	 * <p>
	 * Once we have continued execution, we determine the state of the program
	 * execution in GDB. If we did hit a breakpoint (any of our added one or
	 * otherwise) we need to verify that it is in the same stack frame as when
	 * step out was first called. If it is in the same stack frame, we continue
	 * execution, if not we treat this as a step into.
	 * <p>
	 * So in conclusion - we can safely assume that we have a valid location to
	 * set a temporary breakpoint, we remove any and all temporary breakpoints,
	 * and we complete with a refresh of all registers.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void stepOutExec() throws DebuggerException {
		if (sourceCode == null) {
			Logger.error("Unable to perform step out. Could not find objdump content.");
			return;
		}

		Architecture arch = Globals.gProject.getArch();
		BigInteger currAddress = registers.getValue(registers.getProgramCounter());
		BigInteger iterAddress = currAddress;

		String funcName = sourceCode.getFunctionNameFromAddress(iterAddress);
		if (funcName == null || funcName.isEmpty()) {
			Logger.error("Unable to perform step out. Function information not found.");
			return;
		}

		// Step out is refused in main because there is no caller frame to return to.
		if (funcName.equals("main")) {
			Logger.error("Unable to perform step out. Cannot step out of the main function.");
			return;
		}

		BigInteger startOfFunc = sourceCode.getStartAddressOfFunction(funcName);
		BigInteger sizeOfFunc = sourceCode.getSizeOfFunction(funcName);
		BigInteger endOfFunc = startOfFunc.add(sizeOfFunc);
		List<Breakpoint> returns = new ArrayList<Breakpoint>();

		// Unlike step over, the scan covers the whole function from its start, not from the
		// current PC.
		iterAddress = startOfFunc;

		onStepOutStart();

		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		// The end is exclusive, so the address startOfFunc + size is not disassembled.
		while (iterAddress.compareTo(endOfFunc) < 0) {
			// get mnemonic
			Instruction currentInstruction;
			String opCode;
			try {
				currentInstruction = disassembler.disassemble(iterAddress);
				opCode = currentInstruction.getOpCodeAsString();
			} catch (Exception e) {
				// XXX should we just continue in instead?
				Logger.error("Error: Could not disassemble the current instruction. (" +
						e + ")");
				registers = origRegisters;
				onStepOutEnd();
				return;
			}

			// x86 => 'ret', ARM => 'bx'
			boolean isRet = opCode.equalsIgnoreCase("ret");
			boolean isBx = opCode.equalsIgnoreCase("bx");
			// ARM => 'pop {... PC}' but must check operands
			boolean isPcPop = opCode.equalsIgnoreCase("pop") &&
				(currentInstruction instanceof ArmInstruction) &&
					((ArmInstruction) currentInstruction).isPopWithPC();

			if (isRet || isBx || isPcPop) {
				try {
					// type 5 => temporary instruction breakpoint
					returns.add(breakpoints.addBreakpoint(5,
							iterAddress));
				} catch (BreakpointAddressException ex) {
					ex.printStackTrace(); // TODO: print error
				} catch (DebuggerException ex) {
					ex.printStackTrace();
				}
			}

			iterAddress = iterAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
		}

		// The continue runs only if at least one return breakpoint exists. Otherwise the method
		// falls through to the error below.
		if (!returns.isEmpty()) {
			// perform swaps if we are currently at a prologue
			if (currAddress.compareTo(startOfFunc) == 0) {
				// at prologue code => locals have not yet been set up
				singleStepAction(false);
			}

			BigInteger originalStackPointerValue =
					registers.getValue(registers.getStackPointer());
			boolean continueOk;
			BigInteger newStackPointer;
			do {
				continueOk = !continueAction(false);
				newStackPointer = registers.getValue(registers.getStackPointer());
				// TODO: should use 'innermost' frame code to ensure we are
				// stopped at the same level
				// can also be optimized to allow re-run if higher, but that
				// case
				// can never happen in step out lower will get a true since
				// a) no continue happened yet and
				// b) stack pointer moves down on stack
			} while (continueOk &&
					newStackPointer.compareTo(originalStackPointerValue) <= 0);

			// potential error - the application could have thrown a
			// signal/exception - need to check for it

			// currently just perform a 'step into' if it was a user halt or
			// procedure did not
			// step out because we have never hit any return locations
			// and we are now lower on the stack than before (i.e. since if
			// stack had been popped
			// it should be equal)

			// if no forced halt && procedure did "step out" continue

			// if forced halt || procedure did not step out && execution
			// continued
			// perform a step into

			stepIntoAction(false); // we should be at a valid line for
										// step into at this point since we are
										// attempting to step out to some location

			try {
				// As in step over, the first failed removal stops removal of the rest.
				for (Breakpoint b : returns) {
					breakpoints.removeBreakpoint(b);
				}
			} catch (DebuggerException ex) {
				ex.printStackTrace();
			}

			registers = origRegisters; // swap back original registers
			registers.refreshAllValues(true);
			onStepOutEnd();
			return;
		}
	
		// This is reached only when no return instruction was found in the function.
		Logger.error("Unable to perform step out. Unable to locate any return instructions.");
		registers = origRegisters; // swap back original registers
		onStepOutEnd();
	}

	/**
	 * Executes the debugger in continue mode.
	 * <p>
	 * Execution of the debugger will continue until one of the following
	 * conditions are met;
	 * <ul>
	 * <li>User forced the debugger to halt.</li>
	 * <li>An active breakpoint condition has been met.</li>
	 * <li>The debuggee has exited (or terminated).</li>
	 * </ul>
	 * <p>
	 * Before performing the operation, a set of temporary registers will be
	 * used, as to not affect the value of the "active" registers.
	 * <p>
	 * Finally, we complete the operation by swapping back the temporary
	 * registers with the active registers set and we perform a refresh of all
	 * registers to update the UI.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void continueExec() throws DebuggerException {

		onContinueStart();

		// The result tells onContinueEnd whether the run ended through a user halt or disconnect.
		boolean cachedForcedHalt = continueAction(true);
		onContinueEnd(cachedForcedHalt);
	}

	// returns true if the action ended because of a forced halt or disconnect
	protected boolean continueAction(boolean updateUI) throws DebuggerException {
		// Continuing works on a scratch register set so the UI-facing set is untouched until the
		// refresh below.
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		try {
			// Execution runs on the server until it stops, and breakpoint and watch conditions
			// are tested at every stop.
			boolean done = false; // used to end continue loop
			do {
				// advance execution until a stop
				// condition is met
				String response = gdbConn.sendCommand("c");
				// A return inside the try still runs the finally block, so the original registers
				// come back. The refresh and the forcedHalt reset after the block are skipped on
				// this path.
				if (forcedDisconnect) { // check for forced disconnect
					forcedDisconnect = false;
					return true; // treat session as halted
				}

				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type) {
				case STOP: // example reply: "T0512:5724f4ba;04:0000a0e1;"
					BigInteger[] regValues = extractStopReplyRegisterValues(response);
					if (regValues != null) {
						((GDBRegisters) registers).updateAllValues(regValues,
								updateUI);

						// updateAllValues will check for and handle any changes
						// in register values if needed
						expressionEvaluator.updateRegisterValues(registers);
						// Expressions are re-evaluated against the newly copied registers before
						// the breakpoint conditions are tested below.
						expressionEvaluator.refreshValues();

						BigInteger curPC =
								registers.getValue(registers.getProgramCounter());
						String curPCStr =
								Globals.gProject.getArch().convertMemoryAddressValueToString(curPC,
										NumberFormat.UNSIGNED_HEXADECIMAL, true,
										true);
						// A forced halt stops the loop ahead of any breakpoint test.
						if (forcedHalt) {
							Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " +
									curPCStr);
							done = true;
						} else { // check if debugging could have stopped because
									// of
									// 1) breakpoint condition, or
									// 2) watchpoint disturbance
							// check if any of the breakpoints are hit - check if
							// breakpoint conditions are met
							Breakpoints.BreakpointTestResult breakpointTestResult =
									breakpoints.testBreakpoints();
							// Every stop that tests as NO_HIT ends the loop here, so only a
							// test result other than NO_HIT and HIT_AND_HALT lets the loop
							// continue again.
							if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
								// possible watchpoint interference, stop
								// execution and let user decide what to do
								if (updateUI) {
									Logger.log(DebuggerOutput.BREAKPOINT,
											"BREAK: Program break @ " + curPCStr +
													" (possible watchpoint)");
								}
								done = true;
							} else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
								// one of more breakpoint has been reached
								Expression breakpointCondition =
										breakpointTestResult.breakpoint.getCondition();
								String conditionStr =
										breakpointCondition.getSingleLineExpressionString();
								if (updateUI) {
									Logger.log(DebuggerOutput.BREAKPOINT,
											"BREAK: Program break @ " +
													curPCStr +
													(conditionStr.length() > 0 ? " (Condition '" +
															conditionStr +
															"' met.)"
															: ""));
								}
								done = true;
							}
						}
					} else {
						if (updateUI) {
							Logger.log(DebuggerOutput.ERROR,
									"GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
						}
						// A stop packet that cannot be parsed ends the continue instead of
						// stepping blindly.
						done = true;
					}
					break;
				case EXITED:
					Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
					done = true;
					break;
				case TERMINATED:
					Logger.log(DebuggerOutput.WARNING,
							"WARNING: Program has terminated.");
					done = true;
					break;
				case UNKNOWN:
					if (!forcedHalt) { // if a manual halt was in progress, then
										// it
										// is quite natural for unknown packet
										// type to be received.
						Logger.log(DebuggerOutput.ERROR,
								"GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
					}
					done = true;
					break;
				}
			} while (!done);
		} finally {
			// The finally block restores the original registers even when a command throws.
			registers = origRegisters; // swap back original registers
		}

		registers.refreshAllValues(updateUI);
		// The flag is cached for the return value and cleared so the next action starts fresh.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false; // restart forceHalt flag
		return cachedForcedHalt;
	}

	/**
	 * Executes the debugger in run until mode.
	 * <p>
	 * This is quite similar to {@link #continueExec()}, with the only
	 * difference being that an additional halt condition can be specified here.
	 * <p>
	 * Execution of the debugger will continue until one of the following
	 * conditions are met;
	 * <ul>
	 * <li>User forced the debugger to halt.</li>
	 * <li>An active breakpoint condition has been met.</li>
	 * <li>The specified halt condition has been met.</li>
	 * <li>The debuggee has exited (or terminated).</li>
	 * </ul>
	 * <p>
	 * Before performing the operation, a set of temporary registers will be
	 * used, as to not affect the value of the "active" registers.
	 * <p>
	 * Finally, we complete the operation by swapping back the temporary
	 * registers with the active registers set and we perform a refresh of all
	 * registers to update the UI.
	 * 
	 * @param haltCondition
	 *            The halting condition.
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException {
		onContinueStart();

		// Same scratch-register scheme as continueAction. The halt condition must be non-null.
		Registers origRegisters = registers;
		registers = createRegisters();
		registers.copyRegisters(origRegisters);

		try {
			boolean done = false; // used to end continue loop
			do {
				// advance execution one instruction at a time until a stop
				// condition is met
				String response = gdbConn.sendCommand("s");
				if (forcedDisconnect) { // check for forced disconnect
					forcedDisconnect = false;
					// The finally block restores the registers, but the refresh and the forcedHalt
					// reset below are skipped on this path.
					onContinueEnd(true); // treat session as halted
					return;
				}

				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type) {
				case STOP: // example reply: "T0512:5724f4ba;04:0000a0e1;"
					BigInteger[] regValues = extractStopReplyRegisterValues(response);
					if (regValues != null) {
						((GDBRegisters) registers).updateAllValues(regValues);

						// updateAllValues will check for and handle any changes
						// in register values if needed
						expressionEvaluator.updateRegisterValues(registers);
						expressionEvaluator.refreshValues();

						BigInteger curPC =
								registers.getValue(registers.getProgramCounter());
						String curPCStr =
								Globals.gProject.getArch().convertMemoryAddressValueToString(curPC,
										NumberFormat.UNSIGNED_HEXADECIMAL, true,
										true);
						if (forcedHalt) {
							Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " +
									curPCStr);
							done = true;
						} else {
							// check if debugging could have stopped because of
							// 1) run until condition, or
							// 2) breakpoint condition
							if (haltCondition.evaluateCondition()) {
								Logger.log(DebuggerOutput.BREAKPOINT,
										"BREAK: Program break @ " +
												curPCStr +
												" (Run until condition '" +
												haltCondition.getSingleLineExpressionString() +
												"' met.)");
								done = true;
							} else {
								// This is reached only when the halt condition is false. Unlike
								// continueAction, a NO_HIT result here keeps stepping, so the loop
								// ends only on a halt-and-stop hit, a halt condition, a forced
								// halt or a non-STOP reply.
								Breakpoints.BreakpointTestResult breakpointTestResult =
										breakpoints.testBreakpoints();

								if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
									// one of more breakpoint has been reached
									Expression breakpointCondition =
											breakpointTestResult.breakpoint.getCondition();
									String conditionStr =
											breakpointCondition.getSingleLineExpressionString();
									Logger.log(DebuggerOutput.BREAKPOINT,
											"BREAK: Program break @ " +
													curPCStr +
													(conditionStr.length() > 0 ? " (Condition '" +
															conditionStr +
															"' met.)"
															: ""));
									done = true;
								}
							}
						}
					} else {
						Logger.log(DebuggerOutput.ERROR,
								"GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
						done = true;
					}
					break;
				case EXITED:
					Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
					done = true;
					break;
				case TERMINATED:
					Logger.log(DebuggerOutput.WARNING,
							"WARNING: Program has terminated.");
					done = true;
					break;
				case UNKNOWN:
					if (!forcedHalt) { // if a manual halt was in progress, then
										// it
										// is quite natural for unknown packet
										// type to be received.
						Logger.log(DebuggerOutput.ERROR,
								"GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
					}
					done = true;
					break;
				}
			} while (!done);
		} finally {
			registers = origRegisters; // swap back original registers
		}

		// This refresh always updates the UI, unlike continueAction's refresh, which depends on
		// updateUI.
		registers.refreshAllValues();
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false; // restart forceHalt flag

		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * Stops the program execution by flagging a forced halt and sending an
	 * interrupt to the GDB server.
	 * 
	 * @throws DebuggerException
	 *             If an error occurred in performing the operation.
	 */
	@Override
	public void stopExec() throws DebuggerException {
		// The flag is set before the interrupt, so a step or continue loop waiting on the server
		// sees it when the resulting reply arrives.
		forcedHalt = true;
		gdbConn.sendCtrlC();
	}

	/**
	 * Utility function to create and connect the client to the GDB
	 * server through a TCP socket.
	 * 
	 * @param tcpOffset Offset value to add to the default (or user-entered)
	 * 		base port number <code>basePortNumber</code> to get to the actual
	 * 		TCP port number used for the local port.
	 * @return boolean true if connection was successful, false otherwise
	 */
	protected boolean createConnection(int tcpOffset) {
		if (gdbConn != null) {
			throw new IllegalStateException("GDB connection already exists.");
		}

		// gdbConn is assigned before connecting, so after a failed connect it stays non-null.
		// Another createConnection then throws until disconnectConnection is called.
		gdbConn = new Connection();
		return gdbConn.connect(tcpOffset);
	}

	/**
	 * Utility function to create and connect the client to GDB
	 * server through a TCP socket.
	 *
	 * @param hostName The hostname or IP address of the GDB server.
	 * @param tcpPortNum The port number of the GDB server used for connection.
     *
	 * @return boolean true if connection was successful, false otherwise
	 */
	protected boolean createConnection(String hostName, int tcpPortNum) {
		if (gdbConn != null) {
			throw new IllegalStateException("GDB connection already exists.");
		}

		gdbConn = new Connection();
		return gdbConn.connect(hostName, tcpPortNum);
	}

	protected void disconnectConnection() {
		// This requires an existing connection. Clearing the field lets createConnection run again
		// and makes readMemoryValues return unmapped values.
		gdbConn.disconnect();
		gdbConn = null;
	}

	/**
	 * Enumeration used to represent the types of stop reply packets that GDB
	 * can respond to the client with.
	 * 
	 */
	protected enum StopReplyPacketType { // we only support a few packet types
		/**
		 * These are the only types distinguished, by the reply's first character: 'T', 'W', 'X',
		 * or anything else.
		 */
		STOP, EXITED, TERMINATED, UNKNOWN
	};

	/**
	 * <p>
	 * Parses and returns the StopReplyPacketType enumeration if the given
	 * response String is a valid stop reply packet, or UNKNOWN otherwise.
	 * <p>
	 * Note that this function does NOT perform any parsing of sub-fields (i.e.
	 * does not extract the register hex value for a reg:value pair)
	 * 
	 * @param response
	 *            The response string to parse.
	 * @return The StopReplyPacketType enumeration representing the type of stop
	 *         reply packet.
	 */
	protected StopReplyPacketType parseStopReplyPacketType(String response) {
		// Only the first character decides the type. Null, empty and any other leading character
		// all give UNKNOWN.
		StopReplyPacketType type = StopReplyPacketType.UNKNOWN;
		if (response != null && response.length() > 0) {
			switch (response.charAt(0)) {
			case 'T':
				type = StopReplyPacketType.STOP;
				break;
			case 'W':
				type = StopReplyPacketType.EXITED;
				break;
			case 'X':
				type = StopReplyPacketType.TERMINATED;
				break;
			}
		}

		return type;
	}

	/**
	 * Parses the given response to return the values contained within the stop
	 * reply packet.
	 * <p>
	 * Reply format part should be
	 * ['T'(forStopPacket),('SS')(SignalToHexValue),((regNumInHex):(regValInHexBigEndian);)*]
	 * <p>
	 * Example reply string: "T0512:5724f4ba;04:0000a0e1;"
	 * <p>
	 * NOTE: that the stop reply packet should always have the signal string
	 * 'SS' but this function ignores it.
	 * 
	 * @param response
	 *            The response string to parse.
	 * @return The array of register values, possible null if error occurs. The
	 *         array length is equivalent to the number of registers available.
	 */
	protected BigInteger[] extractStopReplyRegisterValues(String response) {
		// parse beginning 'TSS' part of packet
		if (response.length() < 3) {
			Logger.log(DebuggerOutput.ERROR,
					"GDB ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
			return null;
		}

		// The header is 'T' plus the two-hex-digit signal. For "T0512:5724f4ba;04:0000a0e1;", the
		// head is "T05" and the pairs are (0x12, 5724f4ba) and (0x04, 0000a0e1). The shown callers
		// reach this method only after parseStopReplyPacketType returned STOP, so response is
		// non-null.
		String head = response.substring(0, 3);
		if (head.charAt(0) != 'T') {
			Logger.log(DebuggerOutput.ERROR,
					"GDB ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
			return null;
		}

		BigInteger regValues[] = new BigInteger[registers.getCount()];
		boolean flipValueBytes =
				Globals.gProject.getArch().getEndianness() == Endianness.LITTLE;
		int PCRegID = getRegisters().getProgramCounter();

		// tokenize by ':' and ;' delimeters, tokens should come in reg-val
		// hex pairs but in case it doesn't we need to watch for this
		StringTokenizer tokens =
				new StringTokenizer(response.substring(3), ":;");
		// StringTokenizer skips empty tokens between delimiters, so an odd number of remaining
		// tokens is the only way the pairing can fail. That failure discards the whole packet.
		while (tokens.hasMoreTokens()) {
			String n, r; // reg name and hex value pair
			try {
				n = tokens.nextToken();
				r = tokens.nextToken();
			} catch (NoSuchElementException e) {
				Logger.log(DebuggerOutput.ERROR,
						"GDB ERROR: Mismatched name-value pairs in stop reply register response string. See GDB log for more details. (" +
								e + ")");
				return null;
			}

			int regNum;
			try {
				// Pairs whose name does not parse as hex are skipped rather than rejected.
				regNum = Util.hexToInt(n);
			} catch (NumberFormatException e) {
				continue; // skip pairs whose name is not a register number
			}
			// Pairs with out-of-range numbers are skipped. Registers absent from the packet keep a
			// null entry in the result.
			if (regNum >= registers.getCount()) {
				continue; // skip registers beyond the known register count
			}

			try {
				regValues[regNum] =
						Globals.gProject.getArch().convertStringToRegisterValue(r,
								NumberFormat.UNSIGNED_HEXADECIMAL);

				if (flipValueBytes) {
					regValues[regNum] = Globals.gProject.getArch().flipRegisterValueBytes(regValues[regNum]);
				}

				// Here, as in readRegisterValue and readAllRegisterValues, the PC adjustment comes
				// after the byte flip, because modifyPCValue works on the numeric address.
				if (regNum == PCRegID) {
					regValues[regNum] = modifyPCValue(regValues[regNum]);
				}
			} catch (NumberFormatException e) {
				Logger.log(DebuggerOutput.ERROR,
						"GDB ERROR: Stop reply packet has malformed register value. See GDB log for more details. (" +
								e + ")");
				// One malformed value discards every value already parsed.
				return null;
			}
		}

		return regValues;
	}

	/**
	 * Utility function that performs a write of the given values starting at
	 * startAddress. Should only be called from its associated data model.
	 *
	 * @param startAddress
	 * 			The starting address, represented as a BigInteger.
	 * @param values
	 * 			The memory values to write starting from startAddress. The length of this array
	 * 			must not exceed some debugger implementation specific maximum.
	 * @param valueByteSize
	 * 			Byte size of each value in values
	 * @throws DebuggerException
	 * 			if an error occurred while writing
	 */
	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values,
			int valueByteSize) throws DebuggerException {
		// M address, length:XX...
		StringBuilder cmdString = new StringBuilder("M");
		String addrStr =
				Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress,
						NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		// The length field counts bytes, not values. For example, four 2-byte values give a length
		// of 8.
		cmdString.append(Util.intToHex(values.length * valueByteSize, 0));
		cmdString.append(":");

		boolean littleEndian =
				Globals.gProject.getArch().getEndianness() == Endianness.LITTLE;
		for (int i = 0; i < values.length; i++) {
			BigInteger value = values[i];
			// Each value is flipped on its own within valueByteSize bytes, so values are sent in
			// memory byte order.
			if (littleEndian) {
				// flip since endianness is set to little
				value = Util.flipBytes(value, valueByteSize);
			}

			cmdString.append(Util.convertToString(value, valueByteSize,
					NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
		}

		// Unlike readMemoryValues, this requires an open connection.
		String response = gdbConn.sendCommand(cmdString.toString());
		if (response == null || !response.equals("OK")) {
			throw new DebuggerException(
					"Could not write memory values starting @ " + addrStr +
							". See GDB log for more details.");
		}
	}

	/**
	 * Utility function that performs a read of numValues values starting at
	 * startAddress. Should only be called from its associated data model.
	 * 
	 * @param startAddress
	 *            The start address.
	 * @param numValues
	 *            Number of values to retrieve
	 * @param valueByteSize
	 *            Byte size of each value to retrieve
	 * @return The memory values, starting from startAddress.
	 * @throws DebuggerException
	 *             If an error occurred in readding the memory values.
	 */
	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues,
			int valueByteSize) throws DebuggerException {
		StringBuilder cmdString = new StringBuilder("m");
		String addrStr =
				Globals.gProject.getArch().convertMemoryAddressValueToString(startAddress,
						NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		cmdString.append(addrStr);
		cmdString.append(",");
		// The length field counts bytes. For example, 4 values of 2 bytes request 8 bytes, which
		// come back as 16 hex characters.
		cmdString.append(Util.intToHex(numValues * valueByteSize, 0));

		BigInteger[] values = new BigInteger[numValues];

		// Without a connection, no command is sent and every value is reported as unmapped.
		if (gdbConn != null) {
			String response = gdbConn.sendCommand(cmdString.toString());
			if (response == null ||
					GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches()) {
				throw new DebuggerException(
						"Could not read memory values starting @ " + addrStr +
								". See GDB log for more details.");
			}

			boolean littleEndian =
					Globals.gProject.getArch().getEndianness() == Endianness.LITTLE;
			int i = 0, responseIndex = 0;
			while (i < values.length) {
				int endResponseIndex = responseIndex + (valueByteSize * 2);
				// If the reply is short, only the values it fully covers are parsed. For example,
				// a 12-character reply for 4 two-byte values fills the first three, and the fourth
				// becomes INVALID_VALUE.
				if (endResponseIndex <= response.length()) {
					values[i] =
							Util.convertFromString(response.substring(responseIndex,
									endResponseIndex), valueByteSize,
									NumberFormat.UNSIGNED_HEXADECIMAL);

					if (littleEndian) {
						// flip since we read as big endian
						values[i] = Util.flipBytes(values[i], valueByteSize);
					}
				} else {
					values[i] = Memory.INVALID_VALUE;
				}

				++i;
				responseIndex += valueByteSize * 2;
			}
		} else {
			// if session has not started, then all memory will return unmapped
			// error values
			for (int i = 0; i < values.length; i++) {
				values[i] = Memory.UNMAPPED_VALUE;
			}
		}

		return values;
	}

	/**
	 * Enables or disables the given breakpoint on the GDB server.
	 * 
	 * @param breakpoint
	 *            The breakpoint.
	 * @param enableState
	 *            True to set the breakpoint, false to remove it.
	 * @return True if the GDB server acknowledged the command, false otherwise.
	 * @throws DebuggerException
	 *             If an error occurred in adding a breakpoint.
	 */
	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint,
			boolean enableState) throws DebuggerException {
		String cmd;
		// source breakpoints use instruction type (in GDB/GDBDebugger only)

		String addressStr =
				Globals.gProject.getArch().convertMemoryAddressValueToString(breakpoint.getAddress(),
						NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		// The breakpoint type numbers index BREAKPOINT_TYPES and map to Z/z packet types. Source
		// and temporary breakpoints are sent as instruction breakpoints.
		switch (breakpoint.getType()) {
		case 0: // instruction breakpoint
		case 4: // source breakpoint
		case 5: // temporary instruction breakpoint
			// Packet type 1 is a hardware breakpoint. Its length field is the instruction size.
			cmd =
					(enableState ? "Z" : "z") + "1," + addressStr + "," +
							Globals.gProject.getArch().getInstructionSize();
			break;
		// Packet type 3 is a read watchpoint covering one memory word.
		case 1: // read watchpoint
			cmd =
					(enableState ? "Z" : "z") + "3," + addressStr + "," +
							Globals.gProject.getArch().getMemoryWordSize();
			break;
		// Packet type 2 is a write watchpoint covering one memory word.
		case 2: // write watchpoint
			cmd =
					(enableState ? "Z" : "z") + "2," + addressStr + "," +
							Globals.gProject.getArch().getMemoryWordSize();
			break;
		// Packet type 4 is an access watchpoint covering one memory word.
		case 3: // access watchpoint
			cmd =
					(enableState ? "Z" : "z") + "4," + addressStr + "," +
							Globals.gProject.getArch().getMemoryWordSize();
			break;
		default:
			throw new UnsupportedOperationException("Unrecognized breakpoint type.");
		}

		String response = gdbConn.sendCommand(cmd);
		// Only an exact "OK" counts as success. A null or empty reply means the command was not
		// acknowledged.
		return response != null && response.equals("OK");
	}

	@Override
	public int[] getBreakpointTypes() {
		return BREAKPOINT_TYPES;
	}

	@Override
	public String getBreakpointTypeName(int type) {
		int BpIndex;
		// BREAKPOINT_TYPES and BREAKPOINT_TYPE_NAMES are parallel arrays, so both must keep the
		// same order and length.
		for (BpIndex = 0; BpIndex < BREAKPOINT_TYPES.length &&
				BREAKPOINT_TYPES[BpIndex] != type; ++BpIndex)
			; // simple linear search

		// throw invalid type if out of range
		if (BpIndex >= BREAKPOINT_TYPES.length) {
			throw new IllegalArgumentException("Invalid breakpoint type.");
		}

		return BREAKPOINT_TYPE_NAMES[BpIndex];
	}

	/**
	 * The alternation has an empty right branch, so with matches() both "Enn" (two hex digits) and
	 * an empty response count as an error reply.
	 */
	public static final Pattern GDB_RESPONSE_ERROR_PATTERN = Pattern
			.compile("(?:E[0-9A-Fa-f]{2})|");

	// { instruction bp, read wp, write wp, access wp, source, temporary
	// instruction bp}
	public static final int[] BREAKPOINT_TYPES = { 0, 1, 2, 3, 4, 5 };
	/**
	 * Each name sits at the index of its type in BREAKPOINT_TYPES.
	 */
	public static final String[] BREAKPOINT_TYPE_NAMES = {
			"instruction breakpoint", "read watchpoint", "write watchpoint",
			"access watchpoint", "source breakpoint",
			"temporary instruction breakpoint" };
}
