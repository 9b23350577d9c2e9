/*
 * Clicking this item makes the instruction display show the given address. Its tooltip names the
 * symbol found at that address, or the bare hexadecimal address when the debugger's symbols return
 * null.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.misc.NumberFormat;

public class InstructionClickable extends Clickable {
	
	public InstructionClickable(final InstructionDisplay instrDisplay, final BigInteger address) {
		this.instrDisplay = instrDisplay;
		this.address = address;
	}
	
	@Override
	public void clicked() {
		instrDisplay.displayInstruction(address);
	}
	
	@Override
	public String getToolTipText() {
		// The text is built on the first request and then cached, so later changes to symbols are
		// not reflected in it.
		if (toolTipText == null) {
			final String symbol = Globals.gDebuggingSessionManager.getDebugger().getSymbols().lookupSymbol(address);
			final String addressStr = Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			if (symbol != null) {
				toolTipText = "Goto instruction label '" + symbol + "' (" + addressStr + ")";
			}
			else {
				toolTipText = "Goto instruction address " + addressStr;
			}
		}
		
		return toolTipText;
	}
	
	@Override
	public BigInteger getAddress() {
		return address;
	}
	
	protected final InstructionDisplay instrDisplay;
	protected String toolTipText;

}
