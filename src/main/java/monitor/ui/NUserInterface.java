package monitor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import monitor.Globals;
import monitor.ui.windows.MainWindow;

/**
 * @brief	User interface that adds system reset handling and host checks at startup
 */
public class NUserInterface extends UserInterface {
	@Override
	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
		if(eventId == EventNames.EVENT_DBG_RESET_SYSTEM) {
			// Runs the reset off the calling thread, with the wait cursor set before it and
			// restored after it.
			Thread resetThread = new Thread() {
				@Override
				public void run() {
					// some setup
					onCompileLoadStart(eventId, event);

					MainWindow mainWindow = uiManager.getMainWindow();
					Cursor cursor = mainWindow.getCursor();
					mainWindow.setCursor(uiManager.getWaitCursor());

					// perform the reset
					boolean success = Globals.gDebuggingSessionManager.resetSystem();

					// teardown
					mainWindow.setCursor(cursor);
					onCompileLoadEnd(eventId, event, success);
				}
			};
			// Daemon thread, so an unfinished reset does not keep the program running on exit.
			resetThread.setDaemon(true);

			resetThread.start();
		}

		// Returns true for any event id. The reset is only started, not awaited.
		return true;
	}

	/**
	 * @brief	Initialize the user interface
	 * @param mainFrame reference to frame object
	 * @return false if the window should be set closed, true otherwise
	 */
	@Override
	public boolean init(JFrame mainFrame) {
		final String errMsg = "Your operating system is currently not supported by the Intel FPGA Monitor Program.";

		// Host checks run before super.init; returning false closes the window.
		if(Globals.gHost == null) {
			JOptionPane.showMessageDialog(mainFrame, errMsg);
			return false;
		}

		if(Globals.gHost.getQuartusRootDir() == null) {
			JOptionPane.showMessageDialog(mainFrame, "Environment variable QUARTUS_ROOTDIR not found. Ensure that Quartus II is installed and has been run at least once.");
			return false;
		}

		return super.init(mainFrame);
	}
}
