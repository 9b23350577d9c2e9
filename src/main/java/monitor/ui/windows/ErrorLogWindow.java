/*
 * Message window that adds every logged message like its parent, and also brings itself forward
 * when an error is logged.
 */
package monitor.ui.windows;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;

public class ErrorLogWindow extends MessageWindow {
	
	public ErrorLogWindow(String id, String title) {
		super(id, title);
	}

	public ErrorLogWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
	}

	@Override
	public void log(Object msgType, String msg, Color msgCl) {
		super.log(msgType, msg, msgCl);
		
		// Reference comparison: only the exact Logger.MSG_ERROR object triggers display() and
		// scrolling to the newest line; other types are just added.
		if(msgType == Logger.MSG_ERROR) {
			display();
			scrollToBottom();
		}
	}
	
	
}
