/*
 * Dockable window that serves as a Logger output, forwarding each message and its colour to a
 * MessageView; the tab text follows the window title.
 */
package monitor.ui.windows;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.MessageView;

public class MessageWindow extends DockableWindow implements Logger.Output {
	
	private MessageView msgView;
	
	public MessageWindow(String id, String title) {
		this(id, title, new MessageView(true));
	}
	
	public MessageWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
		
		// Keeps the panel typed for logging; the cast means any content panel other than a
		// MessageView fails here, at construction.
		this.msgView = (MessageView) pnlContent;
	}

	@Override
	public void log(Object msgType, String msg, Color msgCl) {
		// The message type is ignored here; subclasses such as ErrorLogWindow react to it after
		// calling this.
		msgView.addMessage(msg, msgCl);
	}

	public String getTabText() {
		return getTitle();
	}
	
	public void scrollToBottom() {
		msgView.scrollToBottom();
	}
}
