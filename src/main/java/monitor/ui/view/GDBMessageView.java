/*
 * Message view whose input line sends each typed command to the active GDB debugger connection.
 * Submitting a command echoes it in blue, and a daemon thread does the send so the UI thread does
 * not wait on the connection. If the connection is busy, execution is stopped and the command is
 * retried once after 100 ms. Failures are reported back in the view.
 */
package monitor.ui.view;

import java.awt.Color;

import monitor.Globals;
import monitor.architecture.generic.debugger.gdb.ConnectionBusyException;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;

public class GDBMessageView extends MessageView {

	private class InputHandlerThread extends Thread {
		/**
		 * Copied when the thread is built, so a later submission that replaces the outer field
		 * cannot change what this thread sends.
		 */
		private final String command = GDBMessageView.this.command;
		
		public void run() {
			try {
				((GDBDebugger)Globals.gDebuggingSessionManager.getDebugger()).getConnection().sendCommand(command);
			} catch (ConnectionBusyException e) {
				try {
					//stop the current execution
					Globals.gDebuggingSessionManager.getDebugger().stopExec();
					Thread.sleep(100);
					((GDBDebugger)Globals.gDebuggingSessionManager.getDebugger()).getConnection().sendCommand(command);
				}
				catch(Exception e2) {
					// addMessage can be called from this background thread because it posts its
					// work to the event dispatch thread.
					addMessage("Problem sending command to debugger. You may not have an active session: " + e);
				}
			} catch (Exception e) {
				addMessage("Problem sending command to debugger. You may not have an active session: " + e);
			}
		}
		
	}
	
	private String command;

	public GDBMessageView() {
		// Passing false keeps the input line visible and enabled.
		super(false);
	}

	@Override
	public void txtUserInputAction() {
		
		command = txtUserInput.getText();
		addMessage("-> " + command, Color.BLUE);

		InputHandlerThread inputHandlerThread = new InputHandlerThread();
		inputHandlerThread.setDaemon(true);
		inputHandlerThread.start();

		txtUserInput.setText("");
		scrollToBottom();
	}

}
