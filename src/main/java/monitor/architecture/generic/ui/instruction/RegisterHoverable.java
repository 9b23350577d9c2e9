/*
 * Tooltip showing the current value of one register as unsigned hexadecimal. The value is read
 * from the active debugger each time the tooltip is requested.
 */
package monitor.architecture.generic.ui.instruction;

import monitor.Globals;
import monitor.misc.NumberFormat;

public class RegisterHoverable extends Hoverable {
	
	public RegisterHoverable(final int regId) {
		this.regId = regId;
	}
	
	@Override
	public String getToolTipText() {
		return Globals.gProject.getArch().convertRegisterValueToString(Globals.gDebuggingSessionManager.getDebugger().getRegisters().getValue(regId), NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}
	
	protected final int regId;

}
