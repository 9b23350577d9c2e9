/*
 * Scrolling, read-only panel of coloured text messages with an optional input line below it.
 * addMessage posts each message to the event dispatch thread. There, the first path:row:column
 * link in the message is drawn in the link style and tagged with a FileLinkListener, which a left
 * click on that text runs. Once the text passes about a million characters it is trimmed from the
 * front a line at a time. The view follows new output only if it was already at the bottom, and
 * arrow and page keys on the message pane move the viewport directly.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;

import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import monitor.Logger;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MessageView extends javax.swing.JPanel implements KeyListener {
    
    /**
     * Character limit of the message document, 1,048,576. addMessage removes leading lines until
     * the length is at or below it.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    javax.swing.JTextField jTextField1;
    javax.swing.JMenuItem mnuClear;
    javax.swing.JMenuItem mnuCopy;
    javax.swing.JMenuItem mnuCopyAll;
    javax.swing.JMenuItem mnuScroll;
    javax.swing.JSeparator mnuSep;
    javax.swing.JPopupMenu popupMenu;
    javax.swing.JScrollPane scrollPane;
    javax.swing.JTextField txtUserInput;
    monitor.ui.components.TextPane txtMessages;
    
    private JScrollBar vertScrollBar;
    private Document docMessages;
    
    /** Creates new form MessageView */
    public MessageView(boolean outputOnly) {
        // Must run first, because every component used below is created there.
        initComponents();
        vertScrollBar = scrollPane.getVerticalScrollBar();
        docMessages = txtMessages.getDocument();
        txtMessages.addKeyListener(this);
        // Paints the viewport in the text pane's colour, so the space below short content matches
        // the text area.
        scrollPane.getViewport().setBackground(txtMessages.getBackground());
        // An output-only view hides and disables the input line.
        txtUserInput.setVisible(!outputOnly);
        txtUserInput.setEnabled(!outputOnly);
        
        txtMessages.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON1) {
					// viewToModel turns the click point into a document offset. The character
					// element at that offset is the run of text inserted with one attribute set.
					Element ele = txtMessages.getStyledDocument().getCharacterElement(txtMessages.viewToModel(e.getPoint()));
					
					AttributeSet as = ele.getAttributes();
					// Runs inserted with the link style carry this attribute. For plain message
					// text the lookup finds nothing, and the click does nothing.
					FileLinkListener linkListener = (FileLinkListener) as.getAttribute(FileLinkListener.FILE_LINK_ACTION_KEY);
					
					if(linkListener != null) {
						linkListener.execute();
					}
				}
				
			}
        });
    }
    
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        
        if (src == txtMessages) {
            // Page keys move by the text pane's block increment and arrow keys by its unit
            // increment, both computed for the current viewport bounds. Consuming the event keeps
            // the pane's own key bindings from also acting on it.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_PAGE_UP:
                    scrollViewport(0, -txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    e.consume();
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    scrollViewport(0, txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    e.consume();
                    break;
                case KeyEvent.VK_UP:
                    scrollViewport(0, -txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    e.consume();
                    break;
                case KeyEvent.VK_DOWN:
                    scrollViewport(0, txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                    e.consume();
                    break;
                case KeyEvent.VK_LEFT:
                    scrollViewport(-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                    e.consume();
                    break;
                case KeyEvent.VK_RIGHT:
                    scrollViewport(txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                    e.consume();
                    break;
            }
        }
    }
    
    /**
     * Called by addMessage right after an insert and by the Scroll to Bottom menu item, so the new
     * view height is known before scrolling.
     */
    public void trackScrollToBottom() {

        //this simply forces an update to the layout before scrolling
        //to the bottom
        txtMessages.invalidate();
        txtMessages.validate();
        txtMessages.doLayout();
        vertScrollBar.invalidate();
        vertScrollBar.validate();
        vertScrollBar.doLayout();
        invalidate();
        validate();
        doLayout();
        scrollToBottom();
    }
    
    public void scrollToBottom() {
        // Deferred to a later turn of the event dispatch thread so pending layout finishes before
        // the view height is read. scrollViewport then clamps the requested offset.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JViewport viewport = scrollPane.getViewport();
                scrollViewport(0, viewport.getView().getHeight() - viewport.getHeight());
            }
        });
    }
    
    /**
     * Moves the view by the given deltas and clamps each coordinate between 0 and the view size
     * minus the viewport size minus one. Example: with view height 1000 and viewport height 300,
     * the limit is 699, so y at 650 plus a delta of 100 ends at 699.
     */
    private void scrollViewport(int horzScroll, int vertScroll) {
        JViewport viewport = scrollPane.getViewport();
        Point viewPos = viewport.getViewPosition();
        // Math.max keeps the limit at 0 when the view is smaller than the viewport, so short
        // content stays at the origin.
        int maxHorzValue = Math.max(0, (viewport.getView().getWidth() - viewport.getWidth() - 1));
        int maxVertValue = Math.max(0, (viewport.getView().getHeight() - viewport.getHeight() - 1));

        viewPos.x = Math.max(0, Math.min(maxHorzValue, (viewPos.x + horzScroll)));
        viewPos.y = Math.max(0, Math.min(maxVertValue, (viewPos.y + vertScroll)));
        viewport.setViewPosition(viewPos);
    }
    
    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    public void addMessage(final String msg) {
        // Plain messages use the panel's foreground colour.
        addMessage(msg, getForeground());
    }
    
    public void addMessage(final String msg, final Color cl) {
        
        //always add the text on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Measured before the insert, so only a view already at the bottom keeps following
                // new output. A user who scrolled up stays where they are.
                boolean vertAtMax = vertScrollBar.getValue() + vertScrollBar.getVisibleAmount() == vertScrollBar.getMaximum();
                
                try {
                	// Text before and after a link, and messages with no link, use only this
                	// foreground colour.
                	SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setForeground(attrs, cl);
                    
                    /*
                     * A message may contain more than one file link;
                     * only the first one is made clickable.
                     */
                    Matcher m = FileLinkListener.FileLinkPattern.matcher(msg);
                    if(m.find()) {
                    	// Example: "at /a/b.c:3:4 here" splits into "at ", "/a/b.c:3:4" and "
                    	// here". Only the middle part gets the link style.
                    	String before = msg.substring(0,m.start());
                    	String fileLink = msg.substring(m.start(),m.end());
                    	String after = msg.substring(m.end(),msg.length());
                    	
                    	Style linkStyle = FileLinkListener.GetFileLinkStyle(txtMessages.getStyledDocument());
                    	// Stores the action under the key that the mouse listener looks up for a
                    	// clicked run.
                    	linkStyle.addAttribute(FileLinkListener.FILE_LINK_ACTION_KEY, new FileLinkListener(fileLink));
                    	
                    	// Each insert appends at the current end, so the pieces stay in order and
                    	// the message ends with one newline.
                    	docMessages.insertString(docMessages.getLength(), before, attrs);
                    	docMessages.insertString(docMessages.getLength(), fileLink, linkStyle);
                    	docMessages.insertString(docMessages.getLength(), after + "\n",	attrs);
                    }
                    else {
                    	docMessages.insertString(docMessages.getLength(), msg + "\n", attrs);
                    }
                    
                    // The first 1024 characters can always be read here because the length exceeds
                    // BUFFER_SIZE. Removal runs through the first newline in them, so whole lines
                    // are removed.
                    while(docMessages.getLength() > BUFFER_SIZE) {
                        String contentBuffer = docMessages.getText(0, 1024);
                        int indexOfFirstNewline = contentBuffer.indexOf('\n');
                        // With no newline in those 1024 characters, the removal length falls back
                        // to this message's length plus one.
                        if(indexOfFirstNewline >= 0)
                            docMessages.remove(0, indexOfFirstNewline + 1);
                        else
                            docMessages.remove(0, msg.length() + 1);
                    }
                } catch (BadLocationException e) {
                    // A bad offset is logged rather than thrown, and the scroll check below still
                    // runs.
                    Logger.error("ERROR: BadLocationException in MessageView. (" + e + ")");
                }
                
                // Uses the layout-forcing scroll because the text has only just been inserted.
                if (vertAtMax) {
                    trackScrollToBottom();
                }
            }
        });
    }
    
    /**
     * Default input handling echoes the typed text as a message, clears the field and scrolls
     * down. GDBMessageView overrides this to send the text to the debugger.
     */
    protected void txtUserInputAction() {
        addMessage(txtUserInput.getText());
        txtUserInput.setText("");
        scrollToBottom();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        popupMenu = new javax.swing.JPopupMenu();
        mnuCopy = new javax.swing.JMenuItem();
        mnuCopyAll = new javax.swing.JMenuItem();
        mnuSep = new javax.swing.JSeparator();
        mnuScroll = new javax.swing.JMenuItem();
        mnuClear = new javax.swing.JMenuItem();
        jTextField1 = new javax.swing.JTextField();
        scrollPane = new javax.swing.JScrollPane();
        txtMessages = new monitor.ui.components.TextPane();
        txtUserInput = new javax.swing.JTextField();

        mnuCopy.setMnemonic('C');
        mnuCopy.setText("Copy selection");
        mnuCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuCopyActionPerformed(evt);
            }
        });

        popupMenu.add(mnuCopy);

        mnuCopyAll.setMnemonic('a');
        mnuCopyAll.setText("Copy all");
        mnuCopyAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuCopyAllActionPerformed(evt);
            }
        });

        popupMenu.add(mnuCopyAll);

        popupMenu.add(mnuSep);

        mnuScroll.setText("Scroll to Bottom");
        mnuScroll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuScrollActionPerformed(evt);
            }
        });

        popupMenu.add(mnuScroll);

        mnuClear.setMnemonic('l');
        mnuClear.setText("Clear");
        mnuClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuClearActionPerformed(evt);
            }
        });

        popupMenu.add(mnuClear);

        jTextField1.setText("jTextField1");

        setBackground(new java.awt.Color(255, 255, 255));
        // The same popup menu is attached to the scroll pane and to the text pane, so a right
        // click over either one opens it.
        scrollPane.setComponentPopupMenu(popupMenu);

        txtMessages.setEditable(false);
        txtMessages.setFont(new java.awt.Font("Monospaced", 0, 12));
        txtMessages.setComponentPopupMenu(popupMenu);
        scrollPane.setViewportView(txtMessages);

        txtUserInput.setFont(new java.awt.Font("Tahoma", 0, 12));
        txtUserInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtUserInputActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(2, scrollPane, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
            .add(txtUserInput, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(2, layout.createSequentialGroup()
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtUserInput, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
        );
    }
    
    private void txtUserInputActionPerformed(ActionEvent evt) {
        txtUserInputAction();
    }
    
    private void mnuCopyActionPerformed(ActionEvent evt) {
        txtMessages.copy();
    }
    
    private void mnuClearActionPerformed(ActionEvent evt) {
        // Empties the whole document, including link runs and the actions attached to them.
        txtMessages.setText("");
    }
    
    private void mnuCopyAllActionPerformed(ActionEvent evt) {
        // The selection is saved and restored around select-all, so copying everything leaves the
        // user's selection unchanged.
        int selStart = txtMessages.getSelectionStart();
        int selEnd = txtMessages.getSelectionEnd();
        txtMessages.selectAll();
        txtMessages.copy();
        txtMessages.select(selStart, selEnd);
    }
    
    private void mnuScrollActionPerformed(ActionEvent evt) {
        // Runs the same layout-forcing scroll that addMessage uses.
        trackScrollToBottom();
    }
    
}
