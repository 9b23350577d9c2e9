package monitor.ui.view.terminal;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.systeminfo.SemihostTerminalComponent;

/** Basic terminal emulator.
 *
 * Wish list of terminal features to implement:
 * <UL>
 * <LI> Line size longer than panel width.
 * <LI> Select to copy.
 * </UL>
 */
public class TerminalView extends javax.swing.JPanel implements TerminalListener, SessionListener, KeyListener, FocusListener
{
    //-------------------------------------------------------------------------
    // TERMINAL DATA
    
    /** Maximum number of lines.  Once the maximum is reached, older lines are erased. */
    protected static final int MAX_LINES = 512;
    
    /** Maximum number of columns per line.  When the maximum is reached, the
     * cursor stays at the last column. */
    protected static final int MAX_LINE_LENGTH = 2048;
    
    /** The document associated to the terminal text pane. */
    protected TerminalDocument doc;
    
    /** The caret associated to the terminal text pane. */
    protected Caret caret;
    
    /** Array with information about the lines in the terminal buffer.
     * The array indices represent the lines while each item keeps the length of
     * and the beginning character position of that line.  This array is used
     * for performance reasons.
     */
    protected Vector<LineInfo> lineInfo;
    
    /** The current row (zero-based) position for the text cursor. */
    protected int cursorRow;
    
    /** The current column (zero-based) position for the text cursor. */
    protected int cursorCol;
    
    /** The saved row (zero-based) position for the text cursor. */
    protected int savedCursorRow;
    
    /** The saved column (zero-based) position for the text cursor. */
    protected int savedCursorCol;
    
    /** Flag indicating whether typed characters should be echoed in the terminal or not. */
    protected boolean echoInput;
    
    /** Flag indicating whether the user input is allowed at the moment. */
    protected boolean allowInput;
    
    //-------------------------------------------------------------------------
    // CONSTRUCTION AND INITIALIZATION 
    
    /** Creates a new terminal view. */
    public TerminalView()
    {
        initComponents();

        // associate the document to the terminal text pane
        scrollPane.getViewport().setBackground(getBackground());
        terminalText.setLineWrap(true);
        mnuOpt_LineWrap.setSelected(true);
        echoInput = false;
        mnuOpt_EchoInput.setSelected(false);
        // The blink rate is copied from the text pane's default caret before that caret is
        // replaced.
        caret = new TerminalCaret();
        caret.setBlinkRate(terminalText.getCaret().getBlinkRate());
        doc = new TerminalDocument();
        terminalText.setDocument(doc);
        terminalText.setCaret(caret);
        cursorRow = 0;
        cursorCol = 0;
        lineInfo = new Vector<LineInfo>();
        // lineInfo always holds at least one line; the cursor code reads line 0 and the cursor row
        // without checking.
        lineInfo.add(new LineInfo(0));
        
        terminalText.addKeyListener(this);
        // focusGained passes focus on to the text pane, where the key listener is registered.
        addFocusListener(this);
        
        // add session listener
        Globals.gDebuggingSessionManager.addSessionListener(this);
        // Input stays blocked until a session starts with a terminal.
        allowInput = false;
    }
    
    @Override  
    public void focusGained(FocusEvent e)
    {
        terminalText.requestFocusInWindow();
    }
    
    @Override  
    public void focusLost(FocusEvent e)
    {
    }
    
    //-------------------------------------------------------------------------
    // EVENT HANDLING (from SessionListener)
    
    /** Called when a session is about to start. */
    @Override  
    public void onSessionPreStart()
    {
        clear();
    }

    /** Called when a session has started. */
    @Override
    public void onSessionStart()
    {
        // Check if the debugger has support for terminal.  If not, the request
        // for the terminal reference will return null.
        Terminal terminal = Globals.gDebuggingSessionManager.getDebugger().getTerminal();
        if (terminal != null) {
            terminal.addTerminalListener(this);
            // check if we have a "virtual" terminal (semihosting terminal)
            if ((Globals.gProject.getTerminalConnection() != null) && 
                (Globals.gProject.getTerminalConnection().getSlaveInterface().getComponent() instanceof SemihostTerminalComponent)
                ) {
                // Echo is on only when the slave component is a SemihostTerminalComponent; the
                // menu check box mirrors the flag.
                echoInput = true;
                mnuOpt_EchoInput.setSelected(true);
            } else {
                echoInput = false;
                mnuOpt_EchoInput.setSelected(false);
            }
            // signal that now the user can input text and the terminal can process events
            allowInput = true;
        }
    }

    /** Called when a session is about to end. */
    @Override
    public void onSessionPreEnd()
    {   
    }

    /** Called when a session has ended. */
    @Override
    public void onSessionEnd()
    {   
        // Check if the debugger has support for terminal.  If not, the request
        // for the terminal reference will return null.
        Terminal terminal = Globals.gDebuggingSessionManager.getDebugger().getTerminal();
        if (terminal != null) {
            // When getTerminal() returns null here, allowInput keeps its value.
            terminal.removeTerminalListener(this);
            // signal that the user can no longer input text and the terminal should no longer accept events
            allowInput = false;
        }
    }

    /** Called when a session needs a cleanup. */
    @Override  
    public void onSessionClear()
    {
        clear();
    }
        
    //-------------------------------------------------------------------------
    // EVENT HANDLING (from TerminalListener)
    
    /** Called when a character has been received from the terminal. */
    @Override
    public void onTerminalChar(Terminal terminal, char ch)
    {
        // make sure that the current cursor position lies at the desired position in the buffer
        moveCaretTo(cursorRow, cursorCol);
        
        // process the received character: interpret, if necessary, or write to terminal
        if (ch=='\b')    // Backspace (BS) character is another partial-specification of cursor-left
        {
            // Backspace deletes the character left of the cursor and pulls the rest of the line
            // left; it does not only move the cursor.
            if (cursorCol>0) {
                moveCaretTo(cursorRow, cursorCol-1);
                LineInfo li = lineInfo.get(cursorRow);
                li.changeLength(-1);
                if (cursorCol<li.getRealLength())
                    li.changeRealLength(-1);       // when removing a character from the original line, counteract the line length change
                // Only the offsets of later lines change here, so this line's beginPos is still
                // valid for the removal below.
                updateLinesBeginPos(cursorRow);
                try {
                    doc.remove(li.getBeginPos()+cursorCol, 1);
                }
                catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace character (" + e + ")");
                }
            }
            else if (cursorRow>0) { // when cursorCol=0 and cursorRow>0, we remove the newline
                // At column 0 the '\n' ending the line above is removed and the two lines are
                // joined; padding on the line above is trimmed first so the texts meet at its real
                // end. For example, "ab" padded to length 5 joined with "cd" leaves the caret at
                // column 2 and a line of length 4.
                LineInfo liAbove = lineInfo.get(cursorRow-1);
                LineInfo li = lineInfo.get(cursorRow);
                try {
                    doc.remove(li.getBeginPos()-1, 1);
                    lineInfo.removeElementAt(cursorRow);
                    // we select a character from the end of the line that we need to delete (so that
                    // we process properly long lines spanning several wrapped rows)
                    while (liAbove.getLength()>liAbove.getRealLength()) {
                        doc.remove(liAbove.getBeginPos()+liAbove.getLength()-1, 1);
                        liAbove.changeLength(-1);
                    }
                    // The caret is placed before the lengths are merged, so it lands at the join
                    // point rather than the end of the merged line; this also sets cursorRow to
                    // the line above, which the offset update below starts from.
                    moveCaretTo(cursorRow-1, liAbove.getLength());
                    liAbove.changeLength(li.getLength());
                    liAbove.changeRealLength(li.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - backspace newline (" + e + ")");
                }
            }
        }
        else if (ch=='\u007f') { // Delete character
            // Delete removes the character under the cursor only within the received text; at or
            // past realLength it joins the next line instead, and on the last line it does
            // nothing.
            LineInfo li = lineInfo.get(cursorRow);
            if (cursorCol<li.getRealLength()) {
                // delete character from line
                try {
                    doc.remove(li.getBeginPos()+cursorCol, 1);
                    li.changeLength(-1);
                    li.changeRealLength(-1);
                    updateLinesBeginPos(cursorRow);
                }
                catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            }
            else if (cursorRow<lineInfo.size()-1) { // when cursorCol>=lineLength, and cursorRow<numLines we connect the next line (remove next line's '\n')
                LineInfo liBelow = lineInfo.get(cursorRow+1);
                // The cursor column becomes the end of the received text, so padding up to the
                // cursor is kept and characters past it are trimmed before the join.
                try {
                    // we select a character from the end of the line that we need to delete (so that
                    // we process properly long lines spanning several wrapped rows)
                    li.setRealLength(cursorCol);
                    while (li.getLength()>li.getRealLength()) {
                        doc.remove(li.getBeginPos()+li.getLength()-1, 1);
                        li.changeLength(-1);
                    }
                    doc.remove(liBelow.getBeginPos()-1, 1);
                    lineInfo.removeElementAt(cursorRow+1);
                    li.changeLength(liBelow.getLength());
                    li.changeRealLength(liBelow.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException e) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + e + ")");
                }
            }
        }
        else if (ch=='\n')    // If a newline is printed, move to the next line (without modifying the text)
            moveCaretTo(cursorRow+1, 0);
        else if (ch!='\r') {   // ignore the \r character in terminal view
            // Overwrite the character at the current position in the terminal buffer.
            try {
                // The moveCaretTo at the top of this method padded the line to cursorCol, so
                // curPos lies within the line or exactly at its end.
                int curPos = lineInfo.get(cursorRow).getBeginPos() + cursorCol;
                char chPrev = doc.replaceCharAt(curPos, ch);
                caret.setDot(curPos+1);
                terminalText.repaint();
                
                if (chPrev == '\0') {  // new character has been added (not replaced)
                    // update line information
                    LineInfo curLi = lineInfo.get(cursorRow);
                    curLi.changeLength(1);
                    // A character appended after padding makes everything up to it count as
                    // received text. For example, a line with real length 2 padded to column 5
                    // gets real length 6 after a character is appended at column 5.
                    curLi.setRealLength(Math.max(curLi.getRealLength()+1, cursorCol+1));
                    updateLinesBeginPos(cursorRow);
                }
                cursorCol++;
                // At the last column the cursor stays put, so later characters keep overwriting
                // column MAX_LINE_LENGTH - 1.
                if (cursorCol>=MAX_LINE_LENGTH) {
                    cursorCol--;
                }
            }
            catch (BadLocationException e) {
                Logger.error("ERROR: onTerminalChar - character replacement (" + e + ")");
            }
        }
    }
    
    /** Called when a command (alphanumeric sequence) has been received from the
     * terminal.
     */
    @Override
    public void onTerminalCommand(Terminal terminal, Command cmd)
    {
        String[] params = cmd.getParams();
        
        try
        {
            switch(cmd.getType())
            {
                case ERASE_SCREEN:
                    doc.remove(0, doc.getLength());
                    caret.setDot(0);
                    lineInfo.clear();
                    lineInfo.add(new LineInfo(0));
                    cursorRow = 0;
                    cursorCol = 0;
                    break;

                case ENABLE_LINE_WRAP:
                    terminalText.setLineWrap(true);
                    break;

                case DISABLE_LINE_WRAP:
                    terminalText.setLineWrap(false);
                    break;

                case CURSOR_UP:
                    // Nothing happens on row 0, not even parameter parsing. A missing or empty
                    // parameter means a move of 1.
                    if (cursorRow>0) {
                        int delta = 1;
                        if (params.length>0 && params[0].length()>0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Up command.");
                                // This break leaves the whole switch, so an unparsable count moves
                                // nothing.
                                break;
                            }
                        }
                        if (delta>cursorRow)
                            delta=cursorRow;
                        moveCaretTo(cursorRow-delta, cursorCol);
                    }
                    break;

                case CURSOR_DOWN:
                    {
                        int delta = 1;
                        if (params.length>0 && params[0].length()>0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Down command.");
                                break;
                            }
                        }
                        // Downward moves are not clamped here; moveCaretTo appends the missing
                        // lines and may drop the oldest ones.
                        moveCaretTo(cursorRow+delta, cursorCol);
                    }
                    break;

                case CURSOR_LEFT:
                    if (cursorCol>0) {
                        int delta = 1;
                        if (params.length>0 && params[0].length()>0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Left command.");
                                break;
                            }
                        }
                        if (delta>cursorCol)
                            delta=cursorCol;
                        moveCaretTo(cursorRow, cursorCol-delta);
                    }
                    break;

                case CURSOR_RIGHT:
                    {
                        int delta = 1;
                        if (params.length>0 && params[0].length()>0) {
                            try {
                                delta = Integer.parseInt(params[0]);
                            }
                            catch (NumberFormatException e) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Right command.");
                                break;
                            }
                        }
                        // Clamped to the last column. For example, column 2040 with a count of 10
                        // moves 7, to column 2047.
                        if ((cursorCol+delta)>=MAX_LINE_LENGTH)
                            delta=MAX_LINE_LENGTH-1-cursorCol;
                        moveCaretTo(cursorRow, cursorCol+delta);
                    }
                    break;

                case CURSOR_POSITION:
                    try {
                        // The parameters go unchanged to moveCaretTo, which takes them as
                        // zero-based and clamps them into range.
                        int row = Integer.parseInt(cmd.getParam(0));
                        int col = Integer.parseInt(cmd.getParam(1));
                        moveCaretTo(row, col);
                    }
                    catch (NumberFormatException e) {
                        Logger.error("ERROR: Terminal: received invalid Cursor Position command.");
                        break;
                    }
                    break;
                    
                case CURSOR_HOME:
                    // Declared without a block, so row and col stay in scope for the rest of the
                    // switch.
                    int row = 0, col = 0;           // default home position is the upper-left corner
                    if (cmd.getParams().length>0) { // has parameters
                        try {
                            row = Integer.parseInt(cmd.getParam(0));
                            col = Integer.parseInt(cmd.getParam(1));
                        }
                        catch (NumberFormatException e) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Home command.");
                            break;
                        }
                    }
                    moveCaretTo(row, col);
                    break;
                    
                case SAVE_CURSOR_POS:
                    // The saved row is an index into lineInfo; it is not adjusted when the oldest
                    // lines are dropped, and clear() does not reset it.
                    savedCursorRow = cursorRow;
                    savedCursorCol = cursorCol;
                    break;
                    
                case UNSAVE_CURSOR_POS:
                    // Before any save this goes to row 0, column 0.
                    moveCaretTo(savedCursorRow, savedCursorCol);
                    break;

                case ERASE_TO_LINE_END:
                    {
                        LineInfo li = lineInfo.get(cursorRow);
                        // len is not negative as long as every cursor move went through
                        // moveCaretTo, which pads the line to at least cursorCol. The document
                        // changes before lineInfo, so a BadLocationException leaves lineInfo as it
                        // was.
                        int len = li.getLength()-cursorCol;
                        doc.replace(li.getBeginPos()+cursorCol, len, "", null);
                        li.setLength(cursorCol);
                        li.setRealLength(Math.min(li.getRealLength(), cursorCol));
                        updateLinesBeginPos(cursorRow);
                    }
                    break;

                case ERASE_TO_LINE_START:
                    {
                        LineInfo li = lineInfo.get(cursorRow);
                        StringBuilder strSpaces = new StringBuilder(cursorCol);
                        for (int i=0; i<cursorCol; i++)
                            strSpaces.append(' ');
                        // Only the characters before the cursor become spaces; the line length is
                        // unchanged, so no offsets need updating.
                        doc.replace(li.getBeginPos(), cursorCol, strSpaces.toString(), null);
                    }
                    break;

                case ERASE_LINE:
                    {
                        LineInfo li = lineInfo.get(cursorRow);
                        StringBuilder strSpaces = new StringBuilder(cursorCol);
                        for (int i=0; i<cursorCol; i++)
                            strSpaces.append(' ');
                        doc.replace(li.getBeginPos(), li.getLength(), strSpaces.toString(), null);
                        li.setLength(cursorCol);
                        // The remaining spaces count as padding, so a later join trims them.
                        li.setRealLength(0);
                        updateLinesBeginPos(cursorRow);
                        moveCaretTo(cursorRow, cursorCol);
                    }
                    break;

                case ERASE_TO_SCREEN_BOTTOM:
                    {
                        LineInfo li = lineInfo.get(cursorRow);
                        StringBuilder strSpaces = new StringBuilder(cursorCol);
                        for (int i=0; i<cursorCol; i++)
                            strSpaces.append(' ');
                        // Everything from the start of the cursor line to the end of the document
                        // is replaced; later lineInfo entries are dropped rather than re-offset,
                        // since no lines follow.
                        doc.replace(li.getBeginPos(), doc.getLength()-li.getBeginPos(), strSpaces.toString(), null);
                        li.setLength(cursorCol);
                        li.setRealLength(0);
                        while (lineInfo.size()>cursorRow+1)
                            lineInfo.remove(cursorRow+1);
                        moveCaretTo(cursorRow, cursorCol);
                    }
                    break;

                case ERASE_TO_SCREEN_TOP:
                {
                    LineInfo li = lineInfo.get(cursorRow);
                    // The replacement keeps one '\n' per line above, leaving those lines empty.
                    // For example, cursor at row 2, column 3 replaces lines 0 to 2 with "\n\n"
                    // plus three spaces; updateLinesBeginPos(0) then recomputes every offset.
                    StringBuilder strReplace = new StringBuilder(cursorRow+cursorCol);
                    // first, replace the lines above the cursor line
                    for (int r=0; r<cursorRow; r++) {
                        strReplace.append('\n');
                        lineInfo.get(r).setLength(0);
                        lineInfo.get(r).setRealLength(0);
                    }
                    // then, replace the cursor line up to the cursor position
                    for (int i=0; i<cursorCol; i++)
                        strReplace.append(' ');
                    doc.replace(0, li.getBeginPos()+li.getLength(), strReplace.toString(), null);
                    li.setLength(cursorCol);
                    li.setRealLength(0);
                    updateLinesBeginPos(0);
                    moveCaretTo(cursorRow, cursorCol);
                }
                break;
                    
                case QUERY_CURSOR_POSITION:
                    StringBuilder strResponse = new StringBuilder();
                    // The reply carries the zero-based internal row and column unchanged, for
                    // example ESC [ 4 ; 10 R for row 4, column 10.
                    strResponse.append("\u001b[").append(cursorRow).append(';').append(cursorCol).append('R');
                    terminal.sendText(strResponse.toString());
                    break;
            }
        }
        catch (BadLocationException e) {
            Logger.error("ERROR: onTerminalCommand - BadLocationException (" + e + ")");
        }
    }

    //-------------------------------------------------------------------------
    // EVENT HANDLING (from KeyListener)
    
    @Override
    public void keyPressed(KeyEvent e)
    {        
        // Listeners run before the text pane's key bindings, and a consumed event skips those
        // bindings, so the document changes only through onTerminalChar and onTerminalCommand.
        if (!allowInput) {
            // the user cannot type anything at this moment
            e.consume();
            return;
        }
        
        int keyCode = e.getKeyCode();
        String escapeSeq = KEY_ESCAPE_SEQS.get(keyCode);
        if (escapeSeq!=null) {  // The pressed key has an associated escape sequence
            // allowInput is set only after getTerminal() returned non-null, so the terminal is
            // taken as present here.
            Globals.gDebuggingSessionManager.getDebugger().getTerminal().sendText(escapeSeq);
            e.consume();
            return;
        }
        
        switch(keyCode)
        {
            // These keys are swallowed so the text pane cannot edit or move the caret by itself.
            case KeyEvent.VK_ENTER:    // Generated when the user presses Enter
            case KeyEvent.VK_TAB:      // Generated when the user presses TAB
            case KeyEvent.VK_BACK_SPACE: // Generated when the user presses BackSpace
            case KeyEvent.VK_PAGE_UP:  // Generated when the user presses PageUp
            case KeyEvent.VK_PAGE_DOWN:// Generated when the user presses PageDown
            case KeyEvent.VK_HOME:     // Generated when the user presses Home
            case KeyEvent.VK_END:      // Generated when the user presses End
            case KeyEvent.VK_DELETE:   // Generated when the user presses Delete
            case KeyEvent.VK_INSERT:   // Generated when the user presses Insert
                e.consume();
                break;
        }
    }
    
    @Override
    public void keyTyped(KeyEvent e)
    {
        if (!allowInput) {
            // the user cannot type anything at this moment
            e.consume();
            return;
        }
        
        char ch = e.getKeyChar();
        // The character is only sent; it appears in the view when the other side echoes it or,
        // with echoInput on, through the local call below.
        Globals.gDebuggingSessionManager.getDebugger().getTerminal().sendText(String.valueOf(ch));
        if (echoInput)
            onTerminalChar(Globals.gDebuggingSessionManager.getDebugger().getTerminal(), ch);
        e.consume();
    }
    
    @Override
    public void keyReleased(KeyEvent e)
    {
        e.consume();
    }
    
    //-------------------------------------------------------------------------
    // AUXILIARY METHODS
    
    public void clear()
    {
        cursorRow = 0;
        cursorCol = 0;
        // A fresh vector with one empty line at offset 0 matches the emptied text; the saved
        // cursor position is kept.
        lineInfo = new Vector<LineInfo>();
        lineInfo.add(new LineInfo(0));
        terminalText.setText("");
    }
    
    /** Moves the cursor to the specified position and, if necessary, increases
     * the number of lines until the specified row value.  The cursor position 
     * is specified as a zero-based row and column.  Positions outside the
     * terminal limits are brought to the nearest position within them.
     * @param row zero-based row number
     * @param col zero-based column number
     */
    private void moveCaretTo(int row, int col)
    {
        // keep the position within the terminal limits
        if (row < 0)
            row = 0;
        // The cap is MAX_LINES - 1 rows past the current last line, so at most MAX_LINES - 1 lines
        // are ever created and line 0 always survives the trimming below. For example, with 3
        // lines and MAX_LINES 512, row is capped at 513; 2 lines are dropped, row becomes 511 and
        // 511 lines are appended, giving exactly 512.
        int maxRow = lineInfo.size() + MAX_LINES - 2;
        if (row > maxRow)
            row = maxRow;
        if (col < 0)
            col = 0;
        if (col >= MAX_LINE_LENGTH)
            col = MAX_LINE_LENGTH - 1;
        
        // create any missing rows
        if (row>=lineInfo.size()) {
            // linesToCreate is fixed before trimming; each dropped oldest line lowers row by one,
            // so row still names the same line counted from the end.
            int linesToCreate = (row - lineInfo.size() + 1);
            // check if we exceeded the maximum allowed lines
            while ((linesToCreate+lineInfo.size()) > MAX_LINES) {
                // erase first line until we reach max lines
                try {
                    // The +1 also removes the newline that ends line 0, so the next line then
                    // starts at offset 0.
                    doc.remove(0, lineInfo.get(0).getLength()+1);
                    lineInfo.remove(0);
                    row--;
                } catch (BadLocationException ex) {
                    java.util.logging.Logger.getLogger(TerminalView.class.getName()).log(Level.SEVERE, null, ex);
                    break;
                }
            }
            
            // update positions of line beginnings
            lineInfo.get(0).setBeginPos(0);
            updateLinesBeginPos(0);

            for (int l=0; l<linesToCreate; l++) {
                int endOffset = doc.getLength();
                try
                {
                    // insert newline + empty line
                    doc.insertString(endOffset, "\n", null);
                    // The new line starts just after the newline appended at the end of the
                    // document, which relies on the document ending with the last line's text.
                    lineInfo.add(new LineInfo(endOffset+1));
                }
                catch (BadLocationException e)
                {
                    Logger.error("ERROR: BadLocationException - moveCaretTo (" + e + ")");
                }
            }
        }

        // check if the current line has at least colStart characters and, if not,
        // add sufficient empty space characters to get to the wanted position
        // (required for correct display and functioning of backspace)
        ensureLineHasMinCols(row, col);
        
        // compute the new caret position
        int pos = lineInfo.get(row).getBeginPos() + col;
        
        // update the display
        caret.setDot(pos);
        terminalText.repaint();
        
        // update current caret position
        cursorRow = row;
        cursorCol = col;
    }
    
    /** Ensures that the specified line in the terminal buffer has at least the 
     * given number of columns.  If necessary, the line is filled with space 
     * characters at the end.  This is required for correct behavior of the
     * long-line wrapping, as well as for the proper recovery when erasing
     * characters.
     * @param row the line in the terminal buffer
     * @param cols the minimum number of columns that the line should have
     */
    private void ensureLineHasMinCols(int row, int cols)
    {
        LineInfo li = lineInfo.get(row);
        // Padding counts toward length but not realLength, so backspace and delete can later trim
        // it when lines are joined. For example, length 3 and cols 7 inserts four spaces at
        // beginPos + 3.
        if (li.getLength() < cols) {
            // reached the desired line, but still need to expand it with empty space
            int diff = cols - li.getLength();
            StringBuilder strSpace = new StringBuilder(diff);
            for (int i=0; i<diff; i++)
                strSpace.append(' ');
            try {
                doc.insertString(li.getBeginPos() + li.getLength(), strSpace.toString(), null);
            }
            catch (BadLocationException e) {
                Logger.error("ERROR: BadLocationException - ensureLineHasMinCols (" + e + ")");
            }
            li.changeLength(diff);
            updateLinesBeginPos(row);
        }
    }
    
    /** Updates the beginning character position for the lines after the given
     * row.  This call should be made after each operation that changes the 
     * number of characters on a line.
     * @param row the line in the terminal window
     */
    private void updateLinesBeginPos(int row)
    {
        LineInfo li = lineInfo.get(row);
        // Each line starts one past the end of the previous one, skipping its '\n'. For example,
        // lines of length 3 and 5 starting at 0 put the next two lines at 4 and 10. The given
        // row's own beginPos is taken as correct and left unchanged.
        int pos = li.getBeginPos() + li.getLength() + 1;
        for (int r=row+1; r<lineInfo.size(); r++) {
            li = lineInfo.get(r);
            li.setBeginPos(pos);
            pos += (li.getLength() + 1);
        }
    }
    
    /**
     * Logs every line's offsets and lengths plus the cursor position, for debugging.
     */
    protected void _DBG_LINE_INFO()
    {
        Logger.debug("DBG_LINE_INFO:");
        Iterator<LineInfo> iter = lineInfo.iterator();
        while (iter.hasNext())
            Logger.debug("\t"+iter.next().toString());
        Logger.debug("row="+cursorRow+";col="+cursorCol);
    }
    
    //-------------------------------------------------------------------------
    // LINE INFORMATION CLASS
    /** Simple utility class with information about a line in the terminal buffer. */
    protected static class LineInfo
    {
        /** The beginning character position for this line. */
        private int beginPos;
        
        /** The length of this line. */
        private int length;
        
        /** The length of the "original" line, as received from the terminal. */
        private int realLength;
        
        /** Creates a new instance of the class. */
        public LineInfo(int beginPos)
        {
            // length counts the line's characters in the document without its '\n'; realLength
            // leaves out trailing padding and starts at 0 from its field default.
            this.beginPos = beginPos;
            this.length = 0;
        }
        
        /** Sets the beginning character position for this line. */
        public void setBeginPos(int beginPos) {
            this.beginPos = beginPos; }
        
        /** @return the beginning position for the line */
        public int getBeginPos() {
            return beginPos; }
        
        /** @return the length of this line */
        public int getLength() {
            return length; }
        
        /** Adjusts the length of this line by the given value. */
        public void changeLength(int change) {
            this.length += change; }

        /** Sets the length of this line. */
        public void setLength(int length) {
            this.length = length; }
        
        /** @return the real length of this line (as received from the terminal) */
        public int getRealLength() {
            return realLength; }

        /** Adjusts the real length of this line by the given value. */
        public void changeRealLength(int change) {
            this.realLength += change; }

        /** Sets the real length of this line (as received from the terminal). */
        public void setRealLength(int realLength) {
            this.realLength = realLength; }

        @Override
        public String toString()
        {
            return "begin-offset="+getBeginPos()+";length="+getLength()+";real-length="+getRealLength();
        }
    }
    
    //-------------------------------------------------------------------------
    // TERMINAL CARET CLASS
    /** A terminal caret.  It should not allow the user to position it with clicks in the text window. */
    protected static class TerminalCaret extends BasicTextUI.BasicCaret
    {
        /**
         * Clicks cannot move the caret, so its dot stays tied to cursorRow and cursorCol.
         */
        @Override
        protected void positionCaret(MouseEvent e)
        {
            // do nothing (disable any change in the caret position when the user clicks into the text window)
        }
    }
    
    //-------------------------------------------------------------------------
    // KEYPAD ESCAPE SEQUENCES
    protected static final HashMap<Integer, String> KEY_ESCAPE_SEQS = new HashMap<Integer, String>();
    static {
        // Arrow keys go to the terminal as ANSI cursor sequences instead of moving the local
        // caret.
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_UP, "\u001b[A");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_DOWN, "\u001b[B");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_RIGHT, "\u001b[C");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_LEFT, "\u001b[D");
    }

    // Variables declaration - do not modify
    javax.swing.JMenuItem mnuOpt_Clear;
    javax.swing.JMenuItem mnuOpt_CopyAll;
    javax.swing.JCheckBoxMenuItem mnuOpt_EchoInput;
    javax.swing.JCheckBoxMenuItem mnuOpt_LineWrap;
    javax.swing.JSeparator mnuOpt_Sep1;
    javax.swing.JSeparator mnuOpt_Sep2;
    javax.swing.JPopupMenu mnuPopup;
    javax.swing.JScrollPane scrollPane;
    monitor.ui.components.TextPane terminalText;
    // End of variables declaration

    private void initComponents() {

        mnuPopup = new javax.swing.JPopupMenu();
        mnuOpt_LineWrap = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_EchoInput = new javax.swing.JCheckBoxMenuItem();
        mnuOpt_Sep1 = new javax.swing.JSeparator();
        mnuOpt_CopyAll = new javax.swing.JMenuItem();
        mnuOpt_Sep2 = new javax.swing.JSeparator();
        mnuOpt_Clear = new javax.swing.JMenuItem();
        scrollPane = new javax.swing.JScrollPane();
        terminalText = new monitor.ui.components.TextPane();

        mnuOpt_LineWrap.setMnemonic('W');
        mnuOpt_LineWrap.setText("Line wrap");
        mnuOpt_LineWrap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_LineWrapActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_LineWrap);

        mnuOpt_EchoInput.setMnemonic('E');
        mnuOpt_EchoInput.setText("Echo input");
        mnuOpt_EchoInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_EchoInputActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_EchoInput);

        mnuPopup.add(mnuOpt_Sep1);

        mnuOpt_CopyAll.setMnemonic('a');
        mnuOpt_CopyAll.setText("Copy all");
        mnuOpt_CopyAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_CopyAllActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_CopyAll);

        mnuPopup.add(mnuOpt_Sep2);

        mnuOpt_Clear.setMnemonic('C');
        mnuOpt_Clear.setText("Clear");
        mnuOpt_Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOpt_ClearActionPerformed(evt);
            }
        });
        mnuPopup.add(mnuOpt_Clear);

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", 0, 12));

        scrollPane.setComponentPopupMenu(mnuPopup);

        terminalText.setComponentPopupMenu(mnuPopup);
        terminalText.setFont(new java.awt.Font("Monospaced", 0, 12));
        scrollPane.setViewportView(terminalText);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
        );
    }

    private void mnuOpt_CopyAllActionPerformed(java.awt.event.ActionEvent evt) {
        terminalText.selectAll();
        terminalText.copy();
        // setDot in moveCaretTo also collapses the selection made by selectAll.
        moveCaretTo(cursorRow, cursorCol);      // reset the caret to the current position
    }

    private void mnuOpt_EchoInputActionPerformed(java.awt.event.ActionEvent evt) {
        echoInput = mnuOpt_EchoInput.isSelected();
    }

    private void mnuOpt_ClearActionPerformed(java.awt.event.ActionEvent evt) {
        clear();
    }

    private void mnuOpt_LineWrapActionPerformed(java.awt.event.ActionEvent evt) {
        terminalText.setLineWrap(mnuOpt_LineWrap.isSelected());
    }
    
}
